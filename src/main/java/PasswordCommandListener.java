/*
 * Handles the activation form's commands: Ok with the right password activates, saves and shows
 * the game; Exit ends the MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class PasswordCommandListener implements CommandListener {
  private final Main main;
  
  PasswordCommandListener(Main main) {
    this.main = main;
  }
  
  public final void commandAction(Command c, Displayable d) {
    // When Ok is clicked...
    if (c.getCommandType() == Command.OK) {
      // The match is exact and case-sensitive; any other text leaves the form up without a
      // message.
      if (Main.getPasswordField(main).getString().equals("playnow")) {
        Main.activate(main, true);
        // Must follow activate, since saving writes the current activated flag.
        main.saveActivation();
        Main.getDisplay(main).setCurrent(Main.getGameScreen(main));
      }
    }
    // When Exit is clicked...
    else if (c.getCommandType() == Command.EXIT) {
      main.notifyDestroyed();
    }
  }
}
