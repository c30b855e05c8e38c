/*
 * Runs a local HTTP server and points the JVM's HTTP proxy at it, so the game's upload request
 * arrives there with its full URL. Answering YES must post the score without holding the menu back
 * while the server waits on the latch. Answering NO after a second game must send nothing, which
 * is checked once the server has stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** YES on UPLOAD SCORE? posts the score, NO sends nothing. */
public class UploadTest {
  @Test
  public void yesPostsTheScoreAndNoSendsNothing() throws Exception {
    final BlockingQueue<String> posts = new LinkedBlockingQueue<String>();
    final CountDownLatch answer = new CountDownLatch(1);
    // Port 0 lets the system pick a free port, read back below for the proxy setting.
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/upload.php", exchange -> {
      final ByteArrayOutputStream body = new ByteArrayOutputStream();
      final InputStream in = exchange.getRequestBody();
      // The body is read byte by byte up to end of stream.
      for (int b = in.read(); b != -1; b = in.read()) {
        body.write(b);
      }
      // Through a proxy the request line carries the absolute URL, which is why the expected
      // string holds it.
      posts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
      try {
        // The reply waits until the test has seen the menu, up to 10 seconds.
        answer.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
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
    // * answers YES.
    Phone.press(Canvas.KEY_STAR);
    // The menu is back while the server has yet to answer.
    assertTrue(Phone.shown().contains("START GAME"));
    assertEquals("POST http://scores.example/upload.php score=321", posts.poll(5, TimeUnit.SECONDS));
    answer.countDown();

    Phone.loseGame(456);
    // # answers NO.
    Phone.press(Canvas.KEY_POUND);
    assertTrue(Phone.shown().contains("START GAME"));
    // stop(1) waits up to a second for open exchanges before posts is checked.
    server.stop(1);
    assertTrue(posts.isEmpty());
  }
}
