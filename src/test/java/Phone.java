import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MIDlet in MicroEmulator's headless host (in-memory RMS, running paint loop)
 * and does what a player does: starts it, presses keys, uses the form's commands, looks at the screen.
 */
final class Phone {
  private Phone() {
  }

  /**
   * Starts Paccyman as the phone's launcher would and returns the new MIDlet. A phone ends the
   * VM of a MIDlet that it leaves, so the game loop of one started before is stopped.
   */
  static Main start() throws Exception {
    final Object before = MIDletBridge.getCurrentMIDlet();
    if (before instanceof Main) {
      ((Thread) field("gameThread").get(Main.getGameScreen((Main) before))).stop();
    }
    if (before == null) {
      // Only the first start creates the headless host. Later starts reuse it, so the in-memory
      // RMS keeps its records.
      Headless.main(new String[] {"--usesystemclassloader", "Main"});
    } else {
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }
    // Waits up to 100 × 50 ms = 5 s for a new MIDlet that has a screen.
    for (int c = 0; c < 100 && (MIDletBridge.getCurrentMIDlet() == before || current() == null); c++) {
      Thread.sleep(50);
    }
    return (Main) MIDletBridge.getCurrentMIDlet();
  }

  /** Starts the game past the activation form, then waits out the splash. */
  static Main startActivated() throws Exception {
    final Main main = start();
    // With a stored activation the game screen comes up at once and the form is skipped.
    if (current() != Main.getGameScreen(main)) {
      Main.getPasswordField(main).setString("playnow");
      command("Ok");
    }
    Thread.sleep(2500);
    return main;
  }

  static Displayable current() {
    return display().getCurrent();
  }

  private static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Presses and releases a phone key. */
  static void press(final int keyCode) throws InterruptedException {
    display().keyPressed(keyCode);
    // The pauses let the game loop see the key down before the release.
    Thread.sleep(120);
    display().keyReleased(keyCode);
    Thread.sleep(120);
  }

  static void press(final int... keyCodes) throws InterruptedException {
    for (int c = 0; c < keyCodes.length; c++) {
      press(keyCodes[c]);
    }
  }

  /** Chooses the command with this label on the current screen, as its soft key does. */
  static void command(final String label) throws Exception {
    final Displayable screen = current();
    // Displayable gives no public way to list its commands.
    final Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
    getCommands.setAccessible(true);
    final Vector commands = (Vector) getCommands.invoke(screen);
    for (int c = 0; c < commands.size(); c++) {
      final Command command = (Command) commands.elementAt(c);
      if (command.getLabel().equals(label)) {
        display().commandAction(command, screen);
        Thread.sleep(200);
        return;
      }
    }
    // An unknown label fails the test instead of doing nothing.
    throw new AssertionError("no command " + label);
  }

  /** What the canvas draws in its next frame, in order: each string, and "image WxH" for each image. */
  static List<String> shown() throws InterruptedException {
    final List<String> drawn = new ArrayList<String>();
    // 240 × 320 is the size of the off-screen frame the canvas paints into.
    final J2SEMutableImage screen = new J2SEMutableImage(240, 320);
    final Graphics2D awt = (Graphics2D) screen.getImage().getGraphics();
    awt.setClip(0, 0, 240, 320);
    final J2SEDisplayGraphics graphics = new J2SEDisplayGraphics(awt, screen) {
      // Records instead of drawing, so the list holds text in paint order.
      public void drawString(final String text, final int x, final int y, final int anchor) {
        drawn.add(text);
      }

      public void drawImage(final Image image, final int x, final int y, final int anchor) {
        drawn.add("image " + image.getWidth() + "x" + image.getHeight());
      }
    };
    // Painting on the event thread keeps the frame from racing the game loop.
    serially(new Step() {
      public void run() {
        display().paint(graphics);
      }
    });
    return drawn;
  }

  /** A step that reaches into the game. */
  interface Step {
    void run() throws Exception;
  }

  /** Runs a step on the host's event thread, between two frames of the game. */
  static void serially(final Step step) throws InterruptedException {
    final Object done = new Object();
    // The lock is taken before the step is queued, so its notify cannot come before the wait.
    synchronized (done) {
      display().getDisplay().callSerially(new Runnable() {
        public void run() {
          try {
            step.run();
          } catch (Exception e) {
            // A failing step never reaches notify. The caller then waits out the full 5 s and
            // carries on without seeing the error.
            throw new AssertionError(e);
          }
          synchronized (done) {
            done.notify();
          }
        }
      });
      // Returns after 5 s even if the step never ran.
      done.wait(5000);
    }
  }

  /** Puts monster 0 on the hero and lets a frame pass. */
  static void monsterTouchesHero() throws Exception {
    // Parking first keeps the other three monsters from touching the hero as well.
    parkMonsters();
    serially(new Step() {
      public void run() throws Exception {
        ((int[]) field("monsterX").get(screen()))[0] = field("heroX").getInt(screen());
        ((int[]) field("monsterY").get(screen()))[0] = field("heroY").getInt(screen());
      }
    });
    Thread.sleep(200);
  }

  /** From the menu, starts a game and loses its three lives, the score being this before the last. */
  static void loseGame(final int score) throws Exception {
    press(Canvas.KEY_NUM5);
    monsterTouchesHero();
    monsterTouchesHero();
    serially(new Step() {
      public void run() throws Exception {
        // The score is set before the last hit, so game over files this value.
        field("score").setInt(screen(), score);
      }
    });
    monsterTouchesHero();
  }

  /** Moves the monsters far off, to the top row. */
  static void parkMonsters() throws Exception {
    serially(new Step() {
      public void run() throws Exception {
        for (int c = 0; c < 4; c++) {
          ((int[]) field("monsterX").get(screen()))[c] = (c + 1) << 5;
          ((int[]) field("monsterY").get(screen()))[c] = 1 << 4;
        }
      }
    });
  }

  static PaccymanCanvas screen() {
    return Main.getGameScreen((Main) MIDletBridge.getCurrentMIDlet());
  }

  /** The first record of an RMS record store, or null when it has none. */
  static byte[] record(final String name) throws RecordStoreException {
    final RecordStore store = RecordStore.openRecordStore(name, true);
    try {
      // RMS record ids start at 1.
      return store.getNumRecords() > 0 ? store.getRecord(1) : null;
    } finally {
      store.closeRecordStore();
    }
  }

  /** Reads or sets a private field of the game screen where nothing on screen shows it. */
  static Field field(final String name) throws NoSuchFieldException {
    final Field field = PaccymanCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }
}
