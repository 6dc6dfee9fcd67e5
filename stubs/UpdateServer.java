// A stand-in for the update download server, which cannot be had here.
// Serves the files under FOLDER by the request's path on 127.0.0.1:PORT, 404 for anything else.
// The updater reaches it as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT),
// so the request line carries the full URL; only its path is used.
// Run with the JDK alone: java stubs/UpdateServer.java FOLDER PORT

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer
{

    public static void main(String[] args) throws Exception
    {
        final Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange ->
        {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file) || !exchange.getRequestMethod().equals("GET"))
            {
                System.out.println("404 " + exchange.getRequestURI());
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            System.out.println("200 " + exchange.getRequestURI() + " <- " + file);
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody())
            {
                Files.copy(file, out);
            }
        });
        server.start();
        System.out.println("Update server stand-in serving " + folder + " on 127.0.0.1:" + args[1]);
    }
}
