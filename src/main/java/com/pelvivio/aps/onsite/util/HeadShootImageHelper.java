package com.pelvivio.aps.onsite.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Helper to decode images to bitmap.
 */
public class HeadShootImageHelper {

	/**
	 * Decode image file into a bitmap, downsampled to fit the given size.
	 */
	private static Bitmap decodeImageFile(String filePath, int maxWidth, int maxHeight) {
		// First pass only reads the image size into outWidth/outHeight; no pixels are allocated.
		BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
		bmpOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, bmpOptions);

		final int imageHeight = bmpOptions.outHeight;
		final int imageWidth = bmpOptions.outWidth;
		// maxWidth and maxHeight must be non-zero, or this integer division throws. Example:
		// 4000x3000 into 800x600 gives min(5, 5) = 5. The decoder rounds inSampleSize down to a
		// power of two, so 5 becomes 4. An image smaller than the bounds gives 0, which decodes at
		// full size.
		final int scaleFactor = Math.min(imageWidth / maxWidth, imageHeight
				/ maxHeight);
		// Must be cleared, or the second decode returns only bounds again and no bitmap.
		bmpOptions.inJustDecodeBounds = false;
		bmpOptions.inSampleSize = scaleFactor;
		bmpOptions.inPurgeable = true;

		return BitmapFactory.decodeFile(filePath, bmpOptions);
	}
	

	/**
	 * Rotate and flip the photo bitmap based on orientation information.
	 * @param photoBitmap
	 * @param orientation
	 */
	private static Bitmap fixedPhotoOrientation(Bitmap photoBitmap, int orientation){
		// 0 means there is nothing to do, and the same bitmap instance is returned. Only positive
		// degrees build a new bitmap.
		if (0 < orientation){
			// Flip it horizontally, then rotate back by the orientation
			Matrix matrixFlip = new Matrix();
			
			// The mirror is applied first, then the rotation, because postRotate runs after
			// postScale in the matrix.
			matrixFlip.postScale(-1, 1);
			matrixFlip.postRotate(-orientation);
	
			photoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, 
					photoBitmap.getWidth(), photoBitmap.getHeight(),
					matrixFlip, true);		
		}
		
		return photoBitmap;
	}
	
	/**
	 * Get the orientation information of the Camera photo.
	 * @param photoPath The file path of the photo.
	 * @return The photo orientation in degree.
	 */
	private static int getCameraPhotoOrientation(String photoPath){
	    // Falls back to 0 degrees when the EXIF data cannot be read.
	    int orientation = 0;
	    final File imageFile = new File(photoPath); 
	    ExifInterface imageExif;
	    try {
	        imageExif = new ExifInterface(imageFile.getAbsolutePath());
	    } catch (IOException e) {
	        return orientation;
	    }
	    // A missing tag defaults to 1. Only values 3, 6 and 8 map to degrees. Every other value,
	    // including the mirrored ones, stays 0.
	    final int orientationInt = imageExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
	    switch(orientationInt) { 
		    case 3:
		        orientation = 180;
		        break;
		    case 6:
		        orientation = 90;
		        break;
		    case 8:
		        orientation = 270;
		        break;
	    }
	    return orientation;
	}


    /**
     * Decode jpg file with orientation information into a bitmap.
     * 
     * @param photoPath
     *            is the photo's URL path.
     * @param maxWidth
     *            is the photo view's maximum width.
     * @param maxHeight
     *            is the photo view's maximum height.
     * @return the photo bitmap
     */
	public Bitmap decodeImageFileWithOrientation(String photoPath, int maxWidth,
			int maxHeight) {

		// Orientation comes from the file's EXIF, so a file without EXIF is returned unrotated.
		int photoRotateOrientation = getCameraPhotoOrientation(photoPath);
		Bitmap photoBitmap = decodeImageFile(photoPath, maxWidth, maxHeight);
		return fixedPhotoOrientation(photoBitmap, photoRotateOrientation);
	}

	
	/**
	 * Decode photo file with a known orientation value into a bitmap.
	 * 
	 * @param photoPath
	 *            is the photo's URL path.
	 * @param maxWidth
	 *            is the photo view's maximum width.
	 * @param maxHeight
	 *            is the photo view's maximum height.
	 * @param orientationHint The orientation value of the photo
	 */
	public Bitmap decodeImageFileWithOrientation(String photoPath, int maxWidth,
			int maxHeight, int orientationHint) {

		Bitmap photoBitmap = decodeImageFile(photoPath, maxWidth, maxHeight);
		return fixedPhotoOrientation(photoBitmap, orientationHint);
	}


}
