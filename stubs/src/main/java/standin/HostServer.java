/*
 * Stand-in host: the one process that holds the host's H2 file open and serves it to every JVM
 * on this machine (localhost only), so that programs started at once, or ending while others run,
 * all keep their connections. The first connection to a host starts it (Host.open); it writes its
 * port to server.port under pmi.standin.home and ends once the file has been closed (no sessions)
 * for five seconds: H2 keeps host.lock.db while the file is open (FILE_LOCK=FILE in Host.open's
 * URL). A second one started for the same home finds server.lock taken and ends.
 */
package standin;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import org.h2.tools.Server;

public final class HostServer {
    private HostServer() { }

    public static void main(String[] args) throws Exception {
        Path home = Host.home();
        try (FileChannel channel = FileChannel.open(home.resolve("server.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = channel.tryLock()) {
            if (lock == null) return;
            Server server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
            Path port = home.resolve("server.port");
            published(port, server.getPort());
            Path open = home.resolve("host.lock.db");
            for (long idle = 0; ; Thread.sleep(250)) {
                idle = Files.exists(open) ? 0 : idle + 250;
                if (idle < 5000) continue;
                Files.deleteIfExists(port);
                Thread.sleep(500);
                if (!Files.exists(open)) break;
                published(port, server.getPort());
                idle = 0;
            }
            server.stop();
        }
    }

    private static void published(Path port, int number) throws Exception {
        Path next = port.resolveSibling("server.port.new");
        Files.writeString(next, Integer.toString(number));
        Files.move(next, port, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
