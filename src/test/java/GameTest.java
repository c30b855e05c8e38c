/*
 * Plays the game through Phone's key presses and reads the screen from the strings and image sizes
 * the canvas draws. It reaches into PaccymanCanvas fields by reflection to place the hero and
 * monsters or to set counters. Each test starts from an activated game at the menu. Writes to game
 * state go through Phone.serially so they land between frames, and sleeps let the game loop run
 * before the screen is read. Vibration is seen by wrapping the emulator's Device in a proxy that
 * records each vibrate argument.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The menu, play and its rules, the options, help, about and exit. */
public class GameTest {
  /**
   * Filled by the proxy that vibrateIntoList installs, one entry per vibrate call.
   */
  private final List<Object> vibrations = new ArrayList<Object>();

  private PaccymanCanvas screen;

  @Before
  public void startAtTheMenu() throws Exception {
    // startActivated waits out the splash, so the menu is drawn when a test begins.
    screen = Main.getGameScreen(Phone.startActivated());
  }

  @Test
  public void splashThenTheMenuMovesAndChooses() throws Exception {
    // A fresh start replaces the game from setup, so the splash image shows again.
    screen = Main.getGameScreen(Phone.start());
    assertEquals("[image 176x88]", Phone.shown().toString());
    Thread.sleep(2500);
    assertTrue(Phone.shown().containsAll(Arrays.asList(
        "START GAME", "BEST SCORES", "OPTIONS", "HELP", "ABOUT", "EXIT")));

    // Key 8 and the -2 code each move down and 5 chooses: two steps down from START GAME is
    // OPTIONS.
    Phone.press(Canvas.KEY_NUM8, -2, Canvas.KEY_NUM5);
    assertTrue(Phone.shown().contains("[ OPTIONS ]"));
    // After # the cursor is back on START GAME; two steps up wrap past EXIT to ABOUT, and * also
    // chooses.
    Phone.press(Canvas.KEY_POUND, Canvas.KEY_NUM2, -1, Canvas.KEY_STAR);
    assertTrue(Phone.shown().contains("[ ABOUT ]"));
    // From START GAME, one step down is BEST SCORES, and the -5 code chooses it.
    Phone.press(Canvas.KEY_POUND, Canvas.KEY_NUM8, -5);
    assertTrue(Phone.shown().contains("[ BEST SCORES ]"));
    // The test expects the scores screen still showing after # and the -6 code.
    Phone.press(Canvas.KEY_POUND, -6);
    assertTrue(Phone.shown().contains("[ BEST SCORES ]"));
  }

  @Test
  public void startGameResetsAndTheHeroEatsDotsWhereItIsSteered() throws Exception {
    // 5 chooses START GAME, the top item.
    Phone.press(Canvas.KEY_NUM5);
    Phone.parkMonsters();
    final List<String> shown = Phone.shown();
    assertTrue(shown.containsAll(Arrays.asList("Life: 03", "Lv: 01", "READY!!!",
        "image 128x32", "image 32x80", "image 64x48", "image 4x4")));
    // Four dots eaten at 8 points each give 4 × 8 = 32.
    Thread.sleep(2000);
    // Four dots to the left of the start, then a wall.
    assertTrue(Phone.shown().contains("00032"));
    // Steering down adds three dots: 32 + 3 × 8 = 56.
    Phone.press(Canvas.KEY_NUM8);
    Thread.sleep(400);
    // Three dots below.
    assertTrue(Phone.shown().contains("00056"));
  }

  @Test
  public void aPowerPillLetsTheHeroEatMonstersForACombo() throws Exception {
    Phone.press(Canvas.KEY_NUM5);
    // Tile 2 of row 24, heading left (2).
    putHero(2, 24, 2); // The pill at the left end of row 24 is next.
    Thread.sleep(300);
    // Two monsters eaten while powered score 100 then 200, and no life is lost; 00308 is that 300
    // plus 8.
    Phone.monsterTouchesHero();
    Phone.monsterTouchesHero();
    final List<String> shown = Phone.shown();
    assertTrue(shown.containsAll(Arrays.asList("Life: 03", "100", "200", "00308")));
  }

  @Test
  public void aMonsterCostsALifeAndResetsTheActors() throws Exception {
    vibrateIntoList();
    Phone.press(Canvas.KEY_NUM5);
    Thread.sleep(2000); // The hero stops at the wall four tiles to the left.
    Phone.monsterTouchesHero();
    assertTrue(Phone.shown().contains("Life: 02"));
    // Positions are in sixteenths of a tile, so 10 << 4 = 160 is tile 10; after the hit the hero
    // is back right of it, away from the wall it had reached.
    assertTrue(Phone.field("heroX").getInt(screen) > 10 << 4);
    // Vibrate starts off, so the hit asks for no vibration.
    assertTrue(vibrations.isEmpty());
  }

  @Test
  public void eatingEveryPillLoadsTheNextLevel() throws Exception {
    Phone.press(Canvas.KEY_NUM5);
    Phone.serially(new Phone.Step() {
      public void run() throws Exception {
        // With one pill left, the next one eaten must finish the level.
        Phone.field("pillsLeft").setInt(screen, 1);
      }
    });
    Thread.sleep(1500);
    assertTrue(Phone.shown().contains("Lv: 02"));
  }

  @Test
  public void theSideTunnelWraps() throws Exception {
    Phone.press(Canvas.KEY_NUM5);
    // Row 15 holds the tunnel: heading left from tile 1, the hero reappears on the right, past 25
    // << 4 = 400.
    putHero(1, 15, 2);
    Thread.sleep(200);
    assertTrue(Phone.field("heroX").getInt(screen) > 400);
    // Heading right from tile 26 it wraps to the left side, below 3 << 4 = 48.
    putHero(26, 15, 0);
    Thread.sleep(300);
    assertTrue(Phone.field("heroX").getInt(screen) < 48);
  }

  @Test
  public void aMonsterStopsAtTheRightWallOutsideTheTunnel() throws Exception {
    Phone.press(Canvas.KEY_NUM5);
    // The array is shared with the game, so the later read sees the monster's current x.
    final int[] monsterX = (int[]) Phone.field("monsterX").get(screen);
    Phone.serially(new Phone.Step() {
      public void run() throws Exception {
        // Every monster keeps heading right.
        Phone.field("random").set(screen, new Random() {
          public int nextInt() {
            return 0;
          }
        });
        // Monster 0 goes to tile 26 of row 1 heading right (0); row 1 has no tunnel, so it must
        // stay at 26 << 4 = 416.
        monsterX[0] = 26 << 4;
        ((int[]) Phone.field("monsterY").get(screen))[0] = 1 << 4;
        ((int[]) Phone.field("monsterDir").get(screen))[0] = 0;
      }
    });
    Thread.sleep(300);
    assertEquals(26 << 4, monsterX[0]);
  }

  @Test
  public void inGameOptionsPauseAndQuitToTheMenu() throws Exception {
    // 5 starts a game and * opens the in-game options.
    Phone.press(Canvas.KEY_NUM5, Canvas.KEY_STAR);
    assertTrue(Phone.shown().containsAll(Arrays.asList("VIBRATE: OFF", "QUIT GAME")));
    // # resumes play.
    Phone.press(Canvas.KEY_POUND);
    assertTrue(Phone.shown().contains("Life: 03"));
    // *, 8 and 5 reopen the options, move to QUIT GAME and choose it.
    Phone.press(Canvas.KEY_STAR, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
    assertTrue(Phone.shown().contains("REALLY QUIT?"));
    // # declines the question and leaves the options showing.
    Phone.press(Canvas.KEY_POUND);
    assertTrue(Phone.shown().contains("QUIT GAME"));
    // 5 asks again and * confirms, back to the menu.
    Phone.press(Canvas.KEY_NUM5, Canvas.KEY_STAR);
    assertTrue(Phone.shown().contains("START GAME"));
  }

  @Test
  public void withVibrateOnAHitShakesThePhone() throws Exception {
    vibrateIntoList();
    // Two steps down reach OPTIONS; 5 then toggles vibrate.
    Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
    assertTrue(Phone.shown().contains("VIBRATE: OFF"));
    Phone.press(Canvas.KEY_NUM5);
    assertTrue(Phone.shown().contains("VIBRATE: ON"));
    // # goes back to the menu, where 5 starts a game.
    Phone.press(Canvas.KEY_POUND, Canvas.KEY_NUM5);
    Phone.monsterTouchesHero();
    // One hit makes one vibrate call with 100.
    assertEquals("[100]", vibrations.toString());
  }

  @Test
  public void helpAndAboutScrollTheirTextAndGoBack() throws Exception {
    // Three steps down reach HELP.
    Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
    assertTrue(Phone.shown().containsAll(Arrays.asList("[ HELP ]", "2: Turn Up\n")));
    // From START GAME, two steps up wrap to ABOUT.
    Phone.press(Canvas.KEY_POUND, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM5);
    assertTrue(Phone.shown().containsAll(Arrays.asList("[ ABOUT ]", "Program: ")));
    // 8 scrolls the about text so its first line leaves the box, and 2 brings it back.
    Phone.press(Canvas.KEY_NUM8);
    assertFalse(Phone.shown().contains("Program: "));
    Phone.press(Canvas.KEY_NUM2);
    assertTrue(Phone.shown().contains("Program: "));
    Phone.press(Canvas.KEY_POUND);
    assertTrue(Phone.shown().contains("START GAME"));
    // A larger font, where help's box holds its four lines and one more: nothing to scroll.
    Phone.serially(() -> Phone.field("lineHeight").setInt(screen, 20));
    Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
    assertTrue(Phone.shown().contains("BACK #"));
  }

  @Test
  public void exitFromTheMenuClosesTheMidlet() throws Exception {
    Phone.press(Canvas.KEY_NUM2, Canvas.KEY_NUM5);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Main);
  }

  /** Places the hero on a tile heading one way (0 right, 1 down, 2 left, 3 up), monsters far off. */
  private void putHero(final int x, final int y, final int direction) throws Exception {
    // Parking comes first, in its own step, so no monster is near where the hero lands.
    Phone.parkMonsters();
    Phone.serially(new Phone.Step() {
      public void run() throws Exception {
        // Tiles are shifted by 4 into sixteenths: tile 24 is 384.
        Phone.field("heroX").setInt(screen, x << 4);
        Phone.field("heroY").setInt(screen, y << 4);
        Phone.field("heroDir").setInt(screen, direction);
      }
    });
  }

  /** Records what the game asks the phone's vibrator for. */
  private void vibrateIntoList() {
    final Device device = DeviceFactory.getDevice();
    // The proxy hands every call to the original device, so the game behaves the same; only
    // vibrate's first argument is kept.
    DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
        new Class[] {Device.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("vibrate")) {
              vibrations.add(args[0]);
            }
            return method.invoke(device, args);
          }
        }));
  }
}
