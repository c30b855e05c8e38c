/*
 * Drives the MIDlet through Phone to check the password form. A wrong entry leaves the same form
 * up and writes no record. The right one opens the game screen and stores a first byte of 1 in the
 * "activate" record store. A start after that skips the form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The activation form and the remembered activation. */
public class ActivationTest {
  @Before
  public void freshRecordStore() throws Exception {
    // Deletes the store only when a host is already running, which it is not before the first
    // start, and when the store holds a record.
    if (MIDletBridge.getMicroEmulator() != null && Phone.record("activate") != null) {
      RecordStore.deleteRecordStore("activate");
    }
  }

  @Test
  public void onlyThePasswordOpensTheGame() throws Exception {
    final Main main = Phone.start();
    final Form form = (Form) Phone.current();
    assertEquals("Paccyman", form.getTitle());
    assertTrue(((StringItem) form.get(0)).getText().contains("FREE survey"));
    assertEquals("Enter Password:", form.get(1).getLabel());

    // Ok is pressed with the field as it is, then with a wrong password; neither may activate.
    Phone.command("Ok");
    Main.getPasswordField(main).setString("wrong");
    Phone.command("Ok");
    // The form itself stays current and no record is written after either refusal.
    assertSame(form, Phone.current());
    assertNull(Phone.record("activate"));

    Main.getPasswordField(main).setString("playnow");
    Phone.command("Ok");
    assertSame(Main.getGameScreen(main), Phone.current());
    // The stored first byte 1 is what a later start finds to skip the form.
    assertEquals(1, Phone.record("activate")[0]);
  }

  @Test
  public void exitClosesTheMidlet() throws Exception {
    final Main main = Phone.start();
    Phone.command("Exit");
    assertFalse(MIDletBridge.getCurrentMIDlet() == main);
  }

  @Test
  public void aLaterStartRemembersTheActivation() throws Exception {
    // startActivated enters the password, so this second start must go straight to the game
    // screen.
    Phone.startActivated();
    final Main main = Phone.start();
    assertSame(Main.getGameScreen(main), Phone.current());
  }
}
