/*
 * Part of the stand-in server (see StandIn): the SFTP server that diagnostics upload the log and database zips to
 * (Apache MINA SSHD, org.apache.sshd:sshd-sftp), on 127.0.0.1 at the port the app's code uses (22). It lets in the
 * account of the data set's "sftp" key, the one getSecurityInfo hands out, and keeps what is put in a folder of its
 * own, deleted when the stand-in stops.
 */
package standin;

import com.google.gson.JsonObject;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class SftpStandIn {

    /** The port the app's SftpHelper connects to. */
    public static final int PORT = 22;

    private final SshServer server;
    /** The folder the SFTP account sees as "/". */
    public final Path root;

    private SftpStandIn(SshServer server, Path root) {
        this.server = server;
        this.root = root;
    }

    /** Starts the SFTP server for the data set's "sftp" account; null (with a note) if the port can't be had. */
    static SftpStandIn start(DataSet data) throws IOException {
        JsonObject account = data.root.getAsJsonObject("sftp");
        String user = account.get("username").getAsString();
        String password = account.get("password").getAsString();
        Path root = Files.createTempDirectory("standin-sftp");
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(PORT);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        keys.setAlgorithm("EC");
        keys.setKeySize(256);
        server.setKeyPairProvider(keys);
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        try {
            server.start();
        } catch (IOException e) {
            System.err.println("stand-in SFTP server not started on 127.0.0.1:" + PORT + ": " + e);
            delete(root);
            return null;
        }
        return new SftpStandIn(server, root);
    }

    /** The files uploaded so far, as paths relative to the account's root, in name order. */
    public List<Path> files() throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).map(root::relativize).sorted().collect(Collectors.toList());
        }
    }

    void stop() {
        try {
            server.stop(true);
        } catch (IOException ignored) {
        }
        delete(root);
    }

    private static void delete(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }
}
