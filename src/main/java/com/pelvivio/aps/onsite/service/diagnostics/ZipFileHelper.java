/*
 * Packs files into zip archives on disk. zipFile and zipFileAtPath each stream one file into one
 * entry named after the last path segment, and zipFileAtPath also accepts a directory, which it
 * hands to zipSubFolder so that each regular file below it becomes an entry named by its path
 * under the directory's parent. Data is copied in 2048-byte chunks through buffered streams, and
 * every stream is closed in a finally block through safeClose. Failures are logged: zipFile
 * returns nothing, while zipFileAtPath returns false.
 */
package com.pelvivio.aps.onsite.service.diagnostics;

import android.util.Log;

import app.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ZipFileHelper
{
    /**
     * Chunk size shared by the read buffer and the BufferedInputStream wrapped around each source
     * file.
     */
    private static final int BUFFER = 2048;

    /**
     * Accepts null for streams that were never opened, and prints an IOException instead of
     * rethrowing it, so a finally block can go on closing the remaining streams when one close
     * fails.
     */
    private static void safeClose(final Closeable closeable)
    {
        try
        {
            if (closeable != null)
            {
                closeable.close();
            }
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
    }

    static void zipFile(String src, String dst)
    {
        BufferedInputStream mOrigin = null;
        FileInputStream fi = null;
        FileOutputStream fosDest = null;
        BufferedOutputStream mBufferedOutputStream = null;
        ZipOutputStream mOut = null;
        try
        {
            fosDest = new FileOutputStream(dst);
            mBufferedOutputStream = new BufferedOutputStream(fosDest);
            mOut = new ZipOutputStream(mBufferedOutputStream);
            final byte data[] = new byte[BUFFER];

            fi = new FileInputStream(src);
            mOrigin = new BufferedInputStream(fi, BUFFER);

            // Entry name is everything after the last '/', e.g. "/sdcard/logs/app.txt" gives
            // "app.txt"; with no '/' lastIndexOf is -1, so the whole string is used.
            final ZipEntry entry = new ZipEntry(src.substring(src.lastIndexOf("/") + 1));
            mOut.putNextEntry(entry);
            int count;

            // read returns -1 at end of file, and may fill less than BUFFER bytes, so only the
            // first count bytes are written.
            while ((count = mOrigin.read(data, 0, BUFFER)) != -1)
            {
                mOut.write(data, 0, count);
            }
        }
        catch (Exception e)
        {
            // Any failure, including a missing source, is only logged; the caller gets no signal,
            // and dst may already exist with partial content.
            Log.e("ZipFileHelper", "zipFile caught exception: " + e.getMessage());
        }
        finally
        {
            // The zip stream is closed first so the archive is finished before the streams it
            // wraps; the later calls on those wrapped streams go through safeClose, which catches
            // any error.
            safeClose(mOut);
            safeClose(mBufferedOutputStream);
            safeClose(fosDest);
            safeClose(mOrigin);
            safeClose(fi);
        }
    }

    private static String getLastPathComponent(String filePath)
    {
        return filePath.substring(filePath.lastIndexOf("/") + 1);
    }

    /**
     * Returns true once the archive has been written and closed, and false on any exception.
     */
    public static boolean zipFileAtPath(String sourcePath, String toLocation)
    {
        final int BUFFER = 2048;

        File sourceFile = new File(sourcePath);
        BufferedInputStream origin = null;
        FileInputStream fi = null;
        ZipOutputStream out = null;
        FileOutputStream dest = null;
        try
        {
            dest = new FileOutputStream(toLocation);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            if (sourceFile.isDirectory())
            {
                // Cutting the parent's path length keeps the folder's own name in each entry, e.g.
                // source "/data/logs" has parent "/data" (length 5), so "/data/logs/a.txt" becomes
                // "/logs/a.txt". If the path has no parent, getParent returns null and the
                // resulting exception makes the method return false.
                zipSubFolder(out, sourceFile, sourceFile.getParent().length());
            }
            else
            {
                byte data[] = new byte[BUFFER];
                fi = new FileInputStream(sourcePath);
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1)
                {
                    out.write(data, 0, count);
                }
            }
            // Closing inside the try means an error while finishing the archive reaches the catch
            // and yields false; the later safeClose(out) in finally gets the same stream again.
            out.close();
        }
        catch (Exception e)
        {
            Log.e("ZipFileHelper", "zipFileAtPath caught exception: " + e.getMessage());
            return false;
        }
        finally
        {
            safeClose(origin);
            safeClose(fi);
            safeClose(out);
            safeClose(dest);
        }
        return true;
    }

    // Entry names are the file paths with the first basePathLength characters cut off.
    private static void zipSubFolder(ZipOutputStream out, File folder, int basePathLength)
    {
        final int BUFFER = 2048;

        // Entries are added in whatever order listFiles returns.
        File[] fileList = folder.listFiles();
        for (File file : fileList)
        {
            if (file.isDirectory())
            {
                // The same basePathLength is passed down, so nested files are still named relative
                // to the top folder's parent. Directories get no entries of their own, so an empty
                // directory leaves nothing in the archive.
                zipSubFolder(out, file, basePathLength);
            }
            else
            {
                byte data[] = new byte[BUFFER];
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath
                        .substring(basePathLength);
                BufferedInputStream origin = null;
                FileInputStream fi = null;
                try
                {
                    fi = new FileInputStream(unmodifiedFilePath);
                    origin = new BufferedInputStream(fi, BUFFER);

                    ZipEntry entry = new ZipEntry(relativePath);
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1)
                    {
                        out.write(data, 0, count);
                    }
                }
                catch (IOException ioe)
                {
                    // An IOException on one file is logged and the loop moves on to the next file,
                    // so the archive can lack that file.
                    Logger.debugFormat(ZipFileHelper.class, "ZipSubFolderIOException", ioe);
                }
                finally
                {
                    // Only this file's input streams are closed here; out stays open for the
                    // caller to finish.
                    safeClose(origin);
                    safeClose(fi);
                }
            }
        }
    }
}
