import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Job 8: YES on UPLOAD SCORE? posts the score, NO sends nothing. */
public class UploadTest {
  @Test
  public void yesPostsTheScoreAndNoSendsNothing() throws Exception {
    final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/upload.php", exchange -> {
      final ByteArrayOutputStream body = new ByteArrayOutputStream();
      final InputStream in = exchange.getRequestBody();
      for (int b = in.read(); b != -1; b = in.read()) {
        body.write(b);
      }
      posts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    // The game's URL stays http://scores.example/upload.php; the JVM's proxy brings it here.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

    Phone.startActivated();
    Phone.loseGame(321);
    assertTrue(Phone.shown().contains("UPLOAD SCORE?"));
    Phone.press(Canvas.KEY_STAR);
    assertEquals("[POST http://scores.example/upload.php score=321]", posts.toString());
    assertTrue(Phone.shown().contains("START GAME"));

    Phone.loseGame(456);
    Phone.press(Canvas.KEY_POUND);
    assertTrue(Phone.shown().contains("START GAME"));
    server.stop(1);
    assertEquals(1, posts.size());
  }
}
