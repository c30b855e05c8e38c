// Stand-in for the score server behind http://scores.example/upload.php, which cannot be had here.
// Listens on a port of this machine, takes POST /upload.php, prints each posted score=N and answers 200.
// Start: java stubs/ScoreServer.java [port]  (8080 by default); the game reaches it through the
// JVM's proxy settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;

public class ScoreServer {
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/upload.php", exchange -> {
      int status = 405;
      if (exchange.getRequestMethod().equals("POST")) {
        try (InputStream body = exchange.getRequestBody()) {
          System.out.println(new String(body.readAllBytes(), "UTF-8"));
        }
        status = 200;
      }
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    System.out.println("score server on 127.0.0.1:" + port);
  }
}
