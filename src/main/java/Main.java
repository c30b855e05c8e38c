import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MIDlet that shows the game only after a password is accepted. The accepted state is kept in the
 * "activate" record store, so it is asked for only once.
 */
public class Main extends MIDlet {
  /** Whether the password has been validated. */
  private boolean activated = false;
  
  /** Activation screen that's shown to the user to obtain their password. */
  private Form form = new Form("Paccyman");
  
  /** Password text field on the activation screen. */
  private TextField passwordField =
      new TextField("Enter Password:", "", 20, TextField.ANY);
  
  /** The game's display. */
  private Display display= Display.getDisplay(this);
  
  /** The game screen. */
  private PaccymanCanvas gameScreen = new PaccymanCanvas(this);
  
  /* (non-Javadoc)
   * @see javax.microedition.midlet.MIDlet#startApp()
   */
  public void startApp(){
    try {
      // Restore activation status from RMS storage.
      final RecordStore recordStore = RecordStore.openRecordStore("activate",
          true);
      // Record 1 exists only after saveActivation has run. An empty store leaves the game locked.
      if (recordStore.getNumRecords() > 0) {
        final byte[] rmsData = recordStore.getRecord(1);
        final ByteArrayInputStream inputStream =
            new ByteArrayInputStream(rmsData);
        final DataInputStream dataStream = new DataInputStream(inputStream);
        
        // Read saved activation status.
        activated = dataStream.readBoolean();
        
        dataStream.close();
        inputStream.close();
      }
      
      // Storage errors are only logged. If reading fails, the flag stays false and the form is
      // shown.
      recordStore.closeRecordStore();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    // Show the activating screen if the password hasn't been validated.
    if (activated) {
      display.setCurrent(gameScreen);
    } else {
      form.append("To get your password, simply visit WWW.SURVEY-CODES.EXAMPLE online " +
          "and fill out a FREE survey and you'll be given your password. " +
              "This is the only way we can keep these games alive.");
      form.append(passwordField);
      form.addCommand(new Command("Ok", Command.OK, 1));
      form.addCommand(new Command("Exit", Command.EXIT, 2));
      form.setCommandListener(new PasswordCommandListener(this));
      display.setCurrent(form);
    }
  }

  /* (non-Javadoc)
   * @see javax.microedition.midlet.MIDlet#pauseApp()
   */
  public void pauseApp() {
  }

  /* (non-Javadoc)
   * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
   */
  public void destroyApp(final boolean unconditional) {
  }

  /**
   * Make the phone vibrate for length ms.
   */
  public final void vibrate(final int length) {
    display.vibrate(length);
  }
  
  /**
   * Save the activation status to RMS to avoid further activations.
   */
  public final void saveActivation() {
    try {
      final ByteArrayOutputStream outputStream =
          new ByteArrayOutputStream();
      final DataOutputStream dataStream = new DataOutputStream(outputStream);
      final RecordStore recordStore = RecordStore.openRecordStore("activate",
          true);
      
      // Save activation status.
      dataStream.writeBoolean(activated);
      
      // Only one boolean is written, so the record is a single byte.
      final byte[] rmsData = outputStream.toByteArray();
      
      // Save the saved activation status into the record store.
      if (recordStore.getNumRecords() > 0) {
        recordStore.setRecord(1, rmsData, 0, rmsData.length);
      } else {
        recordStore.addRecord(rmsData, 0, rmsData.length);
      }
      
      recordStore.closeRecordStore();
      
      dataStream.close();
      outputStream.close();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * @return the Password text field of the activate screen.
   */
  static TextField getPasswordField(final Main instance) {
    // Lets the command listener read this private field.
    return instance.passwordField;
  }

  /**
   * Activates the game.
   */
  static boolean activate(final Main instance, final boolean b) {
    // Sets the flag in memory only. Call saveActivation afterwards so it survives a restart.
    return instance.activated = true;
  }

  /**
   * Accesses the game screen.
   * 
   * @return the game screen.
   */
  static PaccymanCanvas getGameScreen(final Main instance) {
    return instance.gameScreen;
  }

  /**
   * Accesses the display.
   * 
   * @return the display.
   */
  static Display getDisplay(final Main instance) {
    return instance.display;
  }
}
