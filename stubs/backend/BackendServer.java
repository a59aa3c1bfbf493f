// Stand-in for the app's backend, which can't be had here: serves the files of a folder by GET (404 when
// missing) and stores the database that dbUpload POSTs to /api/v2/applicationdatabase/upload in that folder.
// Start: java stubs/backend/BackendServer.java PORT FOLDER
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class BackendServer {
    public static final String UPLOADED_DATABASE = "applicationdatabase";

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path);
            if (exchange.getRequestMethod().equals("POST") && path.equals("/api/v2/applicationdatabase/upload")) {
                System.out.println("upload " + exchange.getRequestURI().getRawQuery());
                Files.copy(exchange.getRequestBody(), new File(folder, UPLOADED_DATABASE).toPath(), StandardCopyOption.REPLACE_EXISTING);
                exchange.sendResponseHeaders(200, -1);
            } else if (exchange.getRequestMethod().equals("GET") && file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("backend on 127.0.0.1:" + args[0] + ", folder " + args[1]);
    }
}
