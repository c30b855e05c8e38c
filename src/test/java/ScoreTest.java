/*
 * Plays several lost games and checks the best-five table both on screen and in the "Score" record
 * store, then restarts to see the table read back. bestScores skips an int, a boolean and an int
 * that come before the five scores in that record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Game over puts the score into the best five, kept in RMS across starts. */
public class ScoreTest {
  @Test
  public void gameOverKeepsTheBestFiveAcrossStarts() throws Exception {
    Phone.startActivated();
    // 8 then 5 opens BEST SCORES; a new table lists 1000 in every place.
    Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
    assertTrue(Phone.shown().containsAll(Arrays.asList("1. 00001000", "5. 00001000")));
    Phone.press(Canvas.KEY_POUND, Canvas.KEY_NUM2);

    // loseGame sets the score to 1500 before the third life is lost, so 1500 goes first.
    Phone.loseGame(1500);
    assertTrue(Phone.shown().contains("UPLOAD SCORE?"));
    assertArrayEquals(new int[] {1500, 1000, 1000, 1000, 1000}, bestScores());
    Phone.press(Canvas.KEY_POUND);
    Phone.loseGame(1200);
    Phone.press(Canvas.KEY_POUND);
    Phone.loseGame(1300);
    Phone.press(Canvas.KEY_POUND);
    // 900 is below every kept score, so the table stays as it was.
    Phone.loseGame(900);
    assertArrayEquals(new int[] {1500, 1300, 1200, 1000, 1000}, bestScores());

    // A new start must read the table back from RMS.
    Phone.startActivated();
    Phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
    assertTrue(Phone.shown().containsAll(Arrays.asList("1. 00001500", "2. 00001300", "3. 00001200", "5. 00001000")));
  }

  private static int[] bestScores() throws Exception {
    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("Score")));
    // The fields before the scores are read and dropped.
    in.readInt();
    in.readBoolean();
    in.readInt();
    final int[] scores = new int[5];
    for (int c = 0; c < scores.length; c++) {
      scores[c] = in.readInt();
    }
    return scores;
  }
}
