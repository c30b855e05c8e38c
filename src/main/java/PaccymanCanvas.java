/*
 * A maze-chase game canvas for MIDP. run() requests a repaint about every 30 ms, and paint() both
 * draws the current screen and advances its state, choosing the screen from screenState: splash,
 * menus, the game itself, help, about, scores, quit confirmation and score upload. keyPressed only
 * records the newest key in lastKey; each screen reads lastKey during paint and most clear it
 * afterwards. The maze is an int array copied from a 28-column tile string; hero and monster
 * positions are pixels at 16 per tile, and the camera keeps the hero at screen centre. High scores
 * and a few settings persist in one record-store record, and a final score can be posted over HTTP
 * on its own thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so that run() becomes the frame loop; the constructor starts it as its last
 * step.
 */
public final class PaccymanCanvas extends Canvas implements Runnable {
	// Maze layout, 28 tiles per row.
	private static final String maze_data = "\u00da\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00bf\u00da\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00bf\u00b3100000000000\u00b3\u00b3000000000001\u00b3\u00b30\u00da\u00c4\u00c4\u00bf0\u00da\u00c4\u00c4\u00c4\u00bf0\u00b3\u00b30\u00da\u00c4\u00c4\u00c4\u00bf0\u00da\u00c4\u00c4\u00bf0\u00b3\u00b30\u00b3  \u00b30\u00b3   \u00b30\u00b3\u00b30\u00b3   \u00b30\u00b3  \u00b30\u00b3\u00b30\u00b3  \u00b30\u00b3   \u00b30\u00b3\u00b30\u00b3   \u00b30\u00b3  \u00b30\u00b3\u00b30\u00c0\u00c4\u00c4\u00d90\u00c0\u00c4\u00c4\u00c4\u00d90\u00c0\u00d90\u00c0\u00c4\u00c4\u00c4\u00d90\u00c0\u00c4\u00c4\u00d90\u00b3\u00b300000000000000000000000000\u00b3\u00b30\u00da\u00c4\u00c4\u00bf0\u00da\u00bf \u00da\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00bf \u00da\u00bf0\u00da\u00c4\u00c4\u00bf \u00b3\u00b30\u00c0\u00c4\u00c4\u00d90\u00b3\u00b3 \u00c0\u00c4\u00c4\u00bf\u00da\u00c4\u00c4\u00d9 \u00b3\u00b30\u00c0\u00c4\u00c4\u00d9 \u00b3\u00b3000000\u00b3\u00b3    \u00b3\u00b3    \u00b3\u00b30     \u00b3\u00c0\u00c4\u00c4\u00c4\u00c4\u00bf0\u00b3\u00c0\u00c4\u00c4\u00bf \u00b3\u00b3 \u00da\u00c4\u00c4\u00d9\u00b30\u00da\u00c4\u00c4\u00c4\u00c4\u00d9     \u00b30\u00b3\u00da\u00c4\u00c4\u00d9 \u00c0\u00d9 \u00c0\u00c4\u00c4\u00bf\u00b30\u00b3          \u00b30\u00b3\u00b3          \u00b3\u00b30\u00b3          \u00b30\u00b3\u00b3 \u00da\u00c4\u00c4++\u00c4\u00c4\u00bf \u00b3\u00b30\u00b3     \u00c4\u00c4\u00c4\u00c4\u00c4\u00d90\u00c0\u00d9 \u00b3      \u00b3 \u00c0\u00d90\u00c0\u00c4\u00c4\u00c4\u00c4\u00c4      0   \u00b3      \u00b3   0      \u00c4\u00c4\u00c4\u00c4\u00c4\u00bf0\u00da\u00bf \u00b3      \u00b3 \u00da\u00bf0\u00da\u00c4\u00c4\u00c4\u00c4\u00c4     \u00b30\u00b3\u00b3 \u00c0\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00d9 \u00b3\u00b30\u00b3          \u00b30\u00b3\u00b3          \u00b3\u00b30\u00b3          \u00b30\u00b3\u00b3 \u00da\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00bf \u00b3\u00b30\u00b3     \u00da\u00c4\u00c4\u00c4\u00c4\u00d90\u00c0\u00d9 \u00c0\u00c4\u00c4\u00bf\u00da\u00c4\u00c4\u00d9 \u00c0\u00d90\u00c0\u00c4\u00c4\u00c4\u00c4\u00bf\u00b3000000000000\u00b3\u00b3000000000000\u00b3\u00b30\u00da\u00c4\u00c4\u00bf0\u00da\u00c4\u00c4\u00c4\u00bf0\u00b3\u00b30\u00da\u00c4\u00c4\u00c4\u00bf0\u00da\u00c4\u00c4\u00bf0\u00b3\u00b30\u00c0\u00c4\u00bf\u00b30\u00c0\u00c4\u00c4\u00c4\u00d90\u00c0\u00d90\u00c0\u00c4\u00c4\u00c4\u00d90\u00b3\u00da\u00c4\u00d90\u00b3\u00b3100\u00b3\u00b30000        0000\u00b3\u00b3001\u00b3\u00c0\u00c4\u00bf0\u00b3\u00b30\u00da\u00bf0\u00da\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00bf0\u00da\u00bf0\u00b3\u00b30\u00da\u00c4\u00d9\u00da\u00c4\u00d90\u00c0\u00d90\u00b3\u00b30\u00c0\u00c4\u00c4\u00bf\u00da\u00c4\u00c4\u00d90\u00b3\u00b30\u00c0\u00d90\u00c0\u00c4\u00bf\u00b3000000\u00b3\u00b30000\u00b3\u00b30000\u00b3\u00b3000000\u00b3\u00b30\u00da\u00c4\u00c4\u00c4\u00c4\u00d9\u00c0\u00c4\u00c4\u00bf0\u00b3\u00b30\u00da\u00c4\u00c4\u00d9\u00c0\u00c4\u00c4\u00c4\u00c4\u00bf0\u00b3\u00b30\u00c0\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00d90\u00c0\u00d90\u00c0\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00d90\u00b3\u00b300000000000000000000000000\u00b3\u00c0\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00d9";

	/**
	 * Seeded with the clock, so monster directions differ from run to run.
	 */
	private Random random = new Random(System.currentTimeMillis());

	private Main midlet;

	private Thread gameThread = null;

	/**
	 * Seven entries filled by mapKeys: 0 left soft key, 1 right soft key, 2 up, 3 down, 4 left, 5
	 * right, 6 select/fire.
	 */
	private int[] keyCodes;

	/**
	 * menuIndex is shared by the menus as the highlighted row and by the help and about screens as
	 * the first visible line. lineHeight stays -1 until the first paint reads the font height.
	 */
	private int screenState, lastKey, screenWidth, screenHeight, centerX,
			centerY, spare, menuIndex, lineHeight, savedLevel, highestLevel,
			level, comboCount;

	private int[] maze;
	/**
	 * Clock time in milliseconds after which the splash screen moves on.
	 */
	public long splashEnd;
	private int cameraX, cameraY, pillsLeft;

	/**
	 * run() sets now once per frame, and the power timer and message expiries are measured against
	 * it. frameCount counts game frames and drives the blinking in the last part of power mode.
	 */
	private long frameCount, powerUntil, now;

	/**
	 * Slots used: 1 font, 2 hero sheet, 3 monster sheet, 4 dot, 5 pill, 6 wall sheet, 7 the
	 * screen-width splash picture, and 8 to 25 spinner frames. Slot 0 is only tested and nulled.
	 */
	private Image[] images;

	/**
	 * vibrate is switched in the options screens; modeFlag is only saved and loaded with the
	 * scores.
	 */
	private boolean vibrate, modeFlag;

	// Player state.
	private int lives, heroDir, heroFrame, heroX, heroY, heroSpeed,
			monsterSpeed, score, highScores[];

	/**
	 * Four monsters and four on-screen message slots; each array is indexed by the same slot
	 * number.
	 */
	private int monsterFrame[], monsterDir[], monsterAnim[], monsterX[],
			monsterY[], messageX[], messageY[];
	private long messageExpiry[];
	private String messages[];

	public boolean ready = false;

	// HTTP connection fields.
	public HttpConnection connection = null;
	public InputStream input = null;
	public OutputStream output = null;
	public DataInputStream dataInput = null;

	/**
	 * Returns 0 to number-1. The remainder keeps the sign of nextInt, so it lies between
	 * -(number-1) and number-1, and abs folds it: -7 % 4 = -3 becomes 3.
	 */
	private int nextRandom(int number) {
		return Math.abs(random.nextInt() % number);
	}

	/**
	 * Clips to the destination rectangle, then draws the whole sheet shifted so that only the
	 * sub-rectangle at (sourceX, sourceY) shows through. For example, sourceX 48 drawn at centerX
	 * puts the sheet at centerX-48. The full-screen clip is restored afterwards.
	 */
	private void drawSprite(Graphics graphics, Image image, int sourceX,
			int sourceY, int width, int height, int destX, int destY,
			int doNotUseHere) {
		graphics.setClip(destX, destY, width, height);
		graphics.drawImage(image, destX - sourceX, destY - sourceY, 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Left-pads with zeros: padNumber(7, 2) gives "07". Longer numbers are returned unchanged, so
	 * padNumber(123456, 5) stays six digits.
	 */
	private static String padNumber(int number, int places) {
		String value = Integer.toString(number);
		while (value.length() < places) {
			value = "0" + value;
		}

		return value;
	}

	/**
	 * Draws a paragraph to the screen with line wrapping and returns the
	 * number of the last line.
	 */
	private int drawWrappedText(Graphics graphics, String text, int scroll,
			int left, int top, int width, int height) {
		// text is consumed from the front one word at a time. line holds the row being built, and
		// line_number is the index of that row.
		String line = "", word;
		// lines is how many rows fit in height, so lineHeight must already be set; paint sets it
		// before any screen calls this method.
		int newline, first = 0, last_word = 0, lines = height / lineHeight, line_number = 0;

		while (last_word == 0) {
			// Get the next word in the paragraph.
			newline = text.indexOf("\n");
			// The word ends at whichever comes first, a space or a newline.
			first = text.indexOf(" ");
			if (newline > -1 && (first == -1 || newline < first)) {
				first = newline;
			}

			if (first > -1) {
				// The word keeps its delimiter, so spaces stay between words and width checks
				// include them.
				word = text.substring(0, first + 1);

				// Handle really wide words.
				while (graphics.getFont().stringWidth(word) > width) {
					first--;
					word = text.substring(0, first + 1);
				}

				// Remove the substring from the text.
				text = text.substring(first + 1);
			} else {
				// No delimiter is left, so the remainder is the final word and this pass ends the
				// loop.
				word = text;
				last_word = 1;
			}

			// If line plus word is too wide, the finished line is drawn and the word starts a new
			// line.
			if (graphics.getFont().stringWidth(line + word) <= width) {
				// Sufficient room. Append the word to the current line.
				line = line + word;
			} else {
				// Draw the existing line.
				if (line_number >= scroll
						&& line_number <= scroll + lines) {
					graphics.drawString(line, left, top
							+ (line_number - scroll) * lineHeight,
							Graphics.TOP | Graphics.LEFT);
				}
				line_number++;


				// Start a new line.
				line = word;
			}

			// A word that ended at a newline closes its row at once, after being added to it.
			if (first > -1 && first == newline) // We also need to make new
			// line.
			{
				if (line_number >= scroll
						&& line_number <= scroll + lines) {
					graphics.drawString(line, left, top
							+ (line_number - scroll) * lineHeight,
							Graphics.TOP | Graphics.LEFT);
				}
				line = "";
				line_number++;
			} else if (last_word == 1) {
				// Muster the last of the characters.
				if (line_number >= scroll
						&& line_number <= scroll + lines) {
					graphics.drawString(line, left, top
							+ (line_number - scroll) * lineHeight,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		// The result is the index of the last row. The four-line help text, each line ending in a
		// newline, leaves an empty final word and returns 4.
		return line_number;
	}

	private void clearScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * level is zeroed before loadMaze, which increments it, so a new game starts on level 1. The
	 * maze is loaded before the actors are placed.
	 */
	private void resetGame() {
		menuIndex = 0;
		frameCount = 0;
		level = 0;
		score = 0;
		comboCount = 0;
		lives = 3;
		cameraX = 0;
		cameraY = 0;

		addMessage("READY!!!", 3000, centerX - 32, centerY - 16);

		loadMaze();
		resetActors();
	}

	/**
	 * Each call copies the whole layout again, which restores every eaten pill, and recounts the
	 * '0' and '1' cells into pillsLeft.
	 */
	private void loadMaze() {
		// Initialize the map matrix.
		level++;
		pillsLeft = 0;
		for (int c = 0; c < maze.length; c++) {
			maze[c] = maze_data.charAt(c);

			// Initialize the pill counter.
			if (maze[c] == '0' || maze[c] == '1') {
				pillsLeft++;
			}
		}

	}

	/**
	 * Shifting by 4 multiplies by 16 pixels per tile: the hero starts at tile (13, 24) heading in
	 * direction 2 (left in the game switch), and the monsters start at tiles 12 to 15 of row 15,
	 * each with a random direction.
	 */
	private void resetActors() {
		heroDir = 2;
		heroFrame = 0;
		heroX = 13 << 4;
		heroY = 24 << 4;

		for (int c = 0; c < 4; c++) {
			monsterFrame[c] = 0;
			monsterDir[c] = nextRandom(4);
			monsterAnim[c] = 0;
			monsterX[c] = (c + 12) << 4;
			monsterY[c] = 15 << 4;
		}
	}

	/**
	 * Rows start two line heights down, below the title. lastKey is cleared so the same press is
	 * not handled again on the next frame.
	 */
	private void drawHighScores(Graphics graphics) {
		graphics.setColor(0xffffff);
		graphics.drawString("[ BEST SCORES ]", centerX, 0, Graphics.TOP
				| Graphics.HCENTER);

		for (int c = 0; c < highScores.length; c++) {
			graphics.drawString((c + 1) + ". " + padNumber(highScores[c], 8),
					centerX - 64, c * lineHeight + (lineHeight << 1),
					Graphics.TOP | Graphics.LEFT);
		}

		// Draw softkeys and select any choices.
		drawSoftKeys(graphics, "", "BACK #");
		if (lastKey == KEY_POUND || lastKey == keyCodes[1]) {
			// Back to main menu.
			screenState = 2;
		}
		lastKey = 0;
	}

	/**
	 * The thumb starts at top+2+(height-4)*current_value/possible_values and is
	 * (height-4)/possible_values tall. With height 100, 3 possible values and current 1, it sits
	 * 34 px down and is 32 px tall.
	 */
	private static void drawScrollBar(Graphics graphics, int left, int top,
			int width, int height, int current_value, int possible_values) {

		int old_color = graphics.getColor();
		graphics.setColor(192, 192, 192);
		graphics.fillRect(left, top, width, height);
		graphics.setColor(0);
		graphics.fillRect(left + 1, top + 1, 6, height - 2);
		graphics.setColor(128, 128, 128);
		graphics.drawRect(left + 1, top + 1, 6, height - 2);
		graphics.setColor(0xfafafa);
		graphics.drawRect(left, top, width, height);

		graphics.setColor(192, 192, 192);
		possible_values = Math.max(possible_values, 1); // Text that fits: one.
		graphics.fillRect(left + 2, top + 2 + (height - 4) * current_value
				/ possible_values, 4, (height - 4) / possible_values);

		graphics.setColor(old_color);
	}

	/**
	 * Labels sit in the bottom-left and bottom-right corners, beside the soft keys.
	 */
	private void drawSoftKeys(Graphics graphics, String softkey1,
			String softkey2) {
		graphics.drawString(softkey1, 0, screenHeight, Graphics.BOTTOM
				| Graphics.LEFT);
		graphics.drawString(softkey2, screenWidth, screenHeight,
				Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Left soft key or star posts the score on a background thread and returns to the main menu;
	 * right soft key or pound returns to the menu without sending.
	 */
	private void drawUploadScreen(Graphics graphics) {
		graphics.setColor(0xffffff);
		graphics.drawString("UPLOAD SCORE?", centerX, centerY - 8,
				Graphics.TOP | Graphics.HCENTER);
		drawSoftKeys(graphics, "YES", "NO");
		if (lastKey == KEY_STAR || lastKey == keyCodes[0]) {
			final String data = "score=" + score; // Read now: a new game resets it.
			new Thread() { // Network I/O waits, so it runs outside paint.
				public void run() {
					String httpUrl = "http://scores.example/upload.php";
					HttpConnection connection = null;
					OutputStream outputStream = null;

					try {
						try {
							// A connection that is not HTTP fails the cast below, and the failure
							// is turned into IllegalArgumentException. The outer catches do not
							// handle it, so it ends the upload thread.
							connection = (HttpConnection) Connector.open(httpUrl);

							// Set-up the request properties
							connection.setRequestMethod(HttpConnection.POST);
							connection.setRequestProperty("User-Agent",
									"Profile/MIDP-1.0 Configuration/CLDC-1.0");
							connection.setRequestProperty("Content-Language", "en-US");
							connection.setRequestProperty("Content-Type",
									"application/x-www-form-urlencoded");

							// Write data
							outputStream = connection.openOutputStream();
							outputStream.write(data.getBytes());

							outputStream.close();
							connection.getResponseCode(); // Sends the request.
						} catch (ClassCastException e) {
							throw new IllegalArgumentException("Not an HTTP URL");
						} finally {
							if (outputStream != null) {
								outputStream.close();
							}
							if (connection != null) {
								connection.close();
							}
						}
					} catch (IOException error) {
						error.printStackTrace();
					} catch (SecurityException error) {
						error.printStackTrace();
					}
				}
			}.start();

			// Go back.
			screenState = 2;
		}

		// Go back with no action.
		if (lastKey == KEY_POUND || lastKey == keyCodes[1]) {
			// Back to main menu.
			screenState = 2;
		}
		lastKey = 0;
	}

	/**
	 * Rows are centred around centerY, shifted up by half the option count. With one option the
	 * shift is 0, so the selector sits at centerY. Up and down wrap around the list.
	 */
	private void drawOptions(Graphics graphics) {
		String[] options = { "VIBRATE: " };
		options[0] = options[0] + (vibrate ? "ON" : "OFF");

		// Draw selector rectangle.
		graphics.setColor(0xff0000);
		graphics.fillRect(centerX - 30, centerY + menuIndex * lineHeight
				- (options.length >> 1) * lineHeight, graphics.getFont()
				.stringWidth(options[menuIndex]), lineHeight);

		graphics.setColor(0xffffff);
		graphics.drawString("[ OPTIONS ]", centerX, 0, Graphics.TOP
				| Graphics.HCENTER);

		for (int c = 0; c < options.length; c++) {
			graphics.drawString(options[c], centerX - 30, centerY + c
					* lineHeight - (options.length >> 1) * lineHeight,
					Graphics.TOP | Graphics.LEFT);
		}

		// Draw softkeys and select any choices.
		drawSoftKeys(graphics, "* TOGGLE", "BACK #");
		if (lastKey == KEY_NUM2 || lastKey == keyCodes[2]) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = options.length - 1;
			}
		} else if (lastKey == KEY_NUM8 || lastKey == keyCodes[3]) {
			menuIndex++;
			if (menuIndex >= options.length) {
				menuIndex = 0;
			}
		}

		// Back to main menu.
		if (lastKey == KEY_POUND || lastKey == keyCodes[1]) {
			menuIndex = 0;
			screenState = 2;
		}

		// Process toggling of options.
		if (lastKey == KEY_NUM5 || lastKey == keyCodes[6]
				|| lastKey == keyCodes[0] || lastKey == KEY_STAR) {
			switch (menuIndex) {
			case 0:
				vibrate = !vibrate;
				break;
			}
		}

		lastKey = 0;
	}

	/**
	 * The same layout as drawOptions, but with two rows the list starts one line above centerY.
	 * Back resumes the game (state 3), and QUIT GAME opens the quit confirmation (state 6).
	 */
	private void drawOptionsWithQuit(Graphics graphics) {
		String[] options = { "VIBRATE: ", "QUIT GAME" };
		options[0] = options[0] + (vibrate ? "ON" : "OFF");

		// Draw selector rectangle.
		graphics.setColor(0xff0000);
		graphics.fillRect(centerX - 30, centerY + menuIndex * lineHeight
				- (options.length >> 1) * lineHeight, graphics.getFont()
				.stringWidth(options[menuIndex]), lineHeight);

		graphics.setColor(0xffffff);
		graphics.drawString("[ OPTIONS ]", centerX, 0, Graphics.TOP
				| Graphics.HCENTER);

		for (int c = 0; c < options.length; c++) {
			graphics.drawString(options[c], centerX - 30, centerY + c
					* lineHeight - (options.length >> 1) * lineHeight,
					Graphics.TOP | Graphics.LEFT);
		}

		// Draw softkeys and select any choices.
		drawSoftKeys(graphics, "* TOGGLE", "BACK #");
		if (lastKey == KEY_NUM2 || lastKey == keyCodes[2]) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = options.length - 1;
			}
		} else if (lastKey == KEY_NUM8 || lastKey == keyCodes[3]) {
			menuIndex++;
			if (menuIndex >= options.length) {
				menuIndex = 0;
			}
		}

		// Back to the game.
		if (lastKey == KEY_POUND || lastKey == keyCodes[1]) {
			menuIndex = 0;
			screenState = 3;
		}

		// Process toggling of options.
		if (lastKey == KEY_NUM5 || lastKey == keyCodes[6]
				|| lastKey == keyCodes[0] || lastKey == KEY_STAR) {
			switch (menuIndex) {
			case 0:
				vibrate = !vibrate;
				break;
			case 1:
				screenState = 6;
				break;
			}
		}

		lastKey = 0;
	}

	/**
	 * The record layout is highestLevel, modeFlag, savedLevel, then every high score as an int;
	 * loadScores reads the fields back in this same order.
	 */
	private void saveScores() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);

			RecordStore recordStore = RecordStore.openRecordStore("Score", true);

			out.writeInt(highestLevel);
			out.writeBoolean(modeFlag);
			out.writeInt(savedLevel);

			// Save the old scores first.
			int old_scores[] = new int[highScores.length];
			for (int c = 0; c < highScores.length; c++) {
				old_scores[c] = highScores[c];
			}

			// Load the new score...
			for (int c = 0; c < highScores.length; c++) {
				if (score > highScores[c]) {
					for (int c2 = c; c2 < highScores.length - 1; c2++) {
						highScores[c2 + 1] = old_scores[c2];
					}

					// Insert the current score in its proper position.
					highScores[c] = score;
					break;
				}
			}

			for (int c = 0; c < highScores.length; c++) {
				out.writeInt(highScores[c]);
			}

			byte[] data = baos.toByteArray();
			// Only record 1 is used: it is overwritten when it exists and created on first save.
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
			recordStore.closeRecordStore();

			out.close();
			baos.close();
		}

		catch (RecordStoreException error) {
			error.printStackTrace();
		} catch (IOException error) {
			error.printStackTrace();
		}
	}

	private void loadScores() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("Score", true);

			// An empty store means no earlier save, so every slot defaults to 1000.
			if (recordStore.getNumRecords() > 0) {
				byte[] data = recordStore.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(bais);

				highestLevel = in.readInt();
				modeFlag = in.readBoolean();
				savedLevel = in.readInt();

				for (int c = 0; c < highScores.length; c++) {
					highScores[c] = in.readInt();
				}

				in.close();
				bais.close();
			} else {
				for (int c = 0; c < highScores.length; c++) {
					highScores[c] = 1000;
				}
			}
			recordStore.closeRecordStore();
		}

		// Handle the exceptions thrown by the methods:
		catch (RecordStoreException error) {
			error.printStackTrace();
		} catch (IOException error) {
			error.printStackTrace();
		}
	}

	/**
	 * Asks the platform for the name of each code from -127 to 126 and matches substrings. A code
	 * whose name matches several rules fills several entries, and for each entry the last matching
	 * code scanned wins. Codes without a name throw IllegalArgumentException and are skipped.
	 */
	private void mapKeys() {
		keyCodes = new int[7];

		for (int c = 0; c < keyCodes.length; c++) {
			keyCodes[c] = 0;
		}

		for (int c = -127; c < 127; c++) {
			try {
				String key = getKeyName(c).toUpperCase();

				// Map left and right softkeys to appropriate index.
				if (key.indexOf("SOFT") > -1 || key.indexOf("SELECTION") > -1) {
					if (key.indexOf("1") > -1 || key.indexOf("LEFT") > -1) {
						keyCodes[0] = c;
					}
					if (key.indexOf("2") > -1 || key.indexOf("RIGHT") > -1) {
						keyCodes[1] = c;
					}
				}

				// Map UP directional key.
				if (key.indexOf("UP") > -1) {
					keyCodes[2] = c;
				}

				// Map DOWN directional key.
				if (key.indexOf("DOWN") > -1) {
					keyCodes[3] = c;
				}

				// Map LEFT directional key.
				if (key.indexOf("LEFT") > -1) {
					keyCodes[4] = c;
				}

				// Map RIGHT directional key.
				if (key.indexOf("RIGHT") > -1) {
					keyCodes[5] = c;
				}

				// Map SELECT/FIRE key.
				if (key.indexOf("SELECT") > -1 || key.indexOf("FIRE") > -1) {
					keyCodes[6] = c;
				}
			} catch (IllegalArgumentException error) {
			}
		}

		// Fix common buttons.
		if (keyCodes[0] == 0)
			keyCodes[0] = KEY_STAR;
		if (keyCodes[1] == 0)
			keyCodes[1] = KEY_POUND;
		if (keyCodes[2] == 0)
			keyCodes[2] = -1;
		if (keyCodes[3] == 0)
			keyCodes[3] = -2;
		if (keyCodes[4] == 0)
			keyCodes[4] = -3;
		if (keyCodes[5] == 0)
			keyCodes[5] = -4;
		if (keyCodes[6] == 0)
			keyCodes[6] = -5;
	}

	/**
	 * Order matters: the screen size is read before scaleImage uses screenWidth, the maze, monster
	 * and message arrays exist before resetGame writes them, highScores exists before loadScores,
	 * and keyCodes is filled before the game thread starts painting.
	 */
	public PaccymanCanvas(Main midlet) {
		// This thread is created but never started.
		new Thread(new KeepAliveRunnable(this));

		this.midlet = midlet;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;

		gameThread = new Thread(this);

		// The font height needs a Graphics, so it is read on the first paint.
		lineHeight = -1;

		System.out.println("Initializing variables...");

		images = new Image[26];
		// If one image fails to load, the remaining loads in this block are skipped and those
		// slots stay null.
		try {
			for (int c = 0; c < 18; c++) {
				images[c + 8] = Image.createImage("/anim/MobileSpinner" + c
						+ ".png");
			}
			images[7] = Image.createImage("/thumbdoctor.png");
			images[7] = scaleImage(images[7], screenWidth);
			images[1] = Image.createImage("/font5.png");
			images[2] = Image.createImage("/hero.png");
			images[3] = Image.createImage("/monster.png");
			images[4] = Image.createImage("/dot.png");
			images[5] = Image.createImage("/pill.png");
			images[6] = Image.createImage("/wall.png");
		} catch (IOException error) {
			error.printStackTrace();
		}

		maze = new int[maze_data.length()];

		messageExpiry = new long[4];
		messages = new String[4];
		messageX = new int[4];
		messageY = new int[4];
		monsterFrame = new int[4];
		monsterDir = new int[4];
		monsterAnim = new int[4];
		monsterX = new int[4];
		monsterY = new int[4];

		for (int c = 0; c < 4; c++) {
			messageExpiry[c] = 0;
			messages[c] = "";
			monsterFrame[c] = 0;
			monsterDir[c] = 0;
			monsterAnim[c] = 0;
			monsterX[c] = 0;
			monsterY[c] = 0;
		}

		screenState = 0;
		vibrate = false;
		modeFlag = false;

		highScores = new int[5];

		resetGame();
		loadScores();

		mapKeys();

		splashEnd = System.currentTimeMillis() + 2000;

		gameThread.start();
	}

	/**
	 * Every frame clears to black and then draws and updates one screen, so input handling and
	 * game logic run inside paint.
	 */
	public final void paint(Graphics graphics) {
		if (lineHeight == -1) {
			lineHeight = graphics.getFont().getHeight();
		}

		clearScreen(graphics, 0x000000);
		switch (screenState) {
		case 0: // Splashscreen
			clearScreen(graphics, 0xffffff);

			graphics.drawImage(images[7], (screenWidth - images[7]
					.getWidth()) >> 1, (screenHeight - images[7]
					.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
			// After splashEnd the splash gives way to the main menu.
			if (System.currentTimeMillis() > splashEnd) {
				images[0] = null;
				screenState = 2;
			}

			break;
		case 1:
			// Runs for exactly one frame: it starts a fresh game and then switches to play.
			resetGame();
			screenState = 3;
			break;
		case 2:
			String[] options = { "START GAME", "BEST SCORES", "OPTIONS",
					"HELP", "ABOUT", "EXIT" };

			// Draw selector rectangle.
			graphics.setColor(0xff0000);
			// The highlight is as wide as the selected text and sits on its row: y = centerY +
			// (menuIndex - 3) * lineHeight for the six options.
			graphics.fillRect(centerX - 30, centerY + menuIndex * lineHeight
					- (options.length >> 1) * lineHeight, graphics.getFont()
					.stringWidth(options[menuIndex]), lineHeight);

			graphics.setColor(0xffffff);
			graphics.drawString("Paccyman", centerX, 0, Graphics.TOP
					| Graphics.HCENTER);

			for (int c = 0; c < options.length; c++) {
				graphics.drawString(options[c], centerX - 30, centerY + c
						* lineHeight - (options.length >> 1) * lineHeight,
						Graphics.TOP | Graphics.LEFT);
			}

			// Draw softkeys and select any choices.
			drawSoftKeys(graphics, "* OK", "");
			if (lastKey == KEY_NUM2 || lastKey == keyCodes[2]) {
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = options.length - 1;
				}
			} else if (lastKey == KEY_NUM8 || lastKey == keyCodes[3]) {
				menuIndex++;
				if (menuIndex >= options.length) {
					menuIndex = 0;
				}
			}

			if (lastKey == KEY_NUM5 || lastKey == keyCodes[6]
					|| lastKey == keyCodes[0] || lastKey == KEY_STAR) {
				// 0 starts a game (state 1), 1 shows scores (10), 2 options (5), 3 help (8), 4
				// about (7), and 5 exits the MIDlet. menuIndex is zeroed for most targets so they
				// open on their first row or at scroll 0.
				switch (menuIndex) {
				case 0:
					menuIndex = 0;
					screenState = 1;
					break;
				case 1:
					screenState = 10;
					break;
				case 2:
					menuIndex = 0;
					screenState = 5;
					break;
				case 3:
					menuIndex = 0;
					screenState = 8;
					break;
				case 4:
					menuIndex = 0;
					screenState = 7;
					break;
				case 5:
					midlet.notifyDestroyed();
					break;
				}
			}
			lastKey = 0;
			break;
		case 3: // Draw the game.
			frameCount++;

			// Star or the left soft key opens the in-game options; the rest of this frame still
			// runs.
			if (lastKey == KEY_STAR || lastKey == keyCodes[0]) {
				screenState = 9;
				lastKey = 0;
			}

			// lastKey is not cleared during play, so a held direction is retried every frame until
			// keyReleased clears it. A turn pressed early therefore happens once the side tile
			// opens. Only tiles 32, 48 and 49 (space, '0', '1') allow the turn, and the other axis
			// snaps to its tile: heroX 213 becomes 208.
			if (lastKey == KEY_NUM2 || lastKey == keyCodes[2]) { // UP
				if ((getTile(heroX / 16, (heroY - 16) / 16) == 32)
						|| (getTile(heroX / 16, (heroY - 16) / 16) == 48)
						|| (getTile(heroX / 16, (heroY - 16) / 16) == 49)) {
					heroDir = 3;
					heroX = (heroX / 16) << 4;
				}
			} else if (lastKey == KEY_NUM8 || lastKey == keyCodes[3]) { // DOWN
				if ((getTile(heroX / 16, (heroY + 24) / 16) == 32)
						|| (getTile(heroX / 16, (heroY + 24) / 16) == 48)
						|| (getTile(heroX / 16, (heroY + 24) / 16) == 49)) {
					heroDir = 1;
					heroX = (heroX / 16) << 4;
				}
			}
			if (lastKey == KEY_NUM4 || lastKey == keyCodes[4]) { // LEFT
				if ((getTile((heroX - 16) / 16, heroY / 16) == 32)
						|| (getTile((heroX - 16) / 16, heroY / 16) == 48)
						|| (getTile((heroX - 16) / 16, heroY / 16) == 49)) {
					heroDir = 2;
					heroY = (heroY / 16) << 4;
				}
			} else if (lastKey == KEY_NUM6 || lastKey == keyCodes[5]) { // RIGHT
				if ((getTile((heroX + 24) / 16, heroY / 16) == 32)
						|| (getTile((heroX + 24) / 16, heroY / 16) == 48)
						|| (getTile((heroX + 24) / 16, heroY / 16) == 49)) {
					heroDir = 0;
					heroY = (heroY / 16) << 4;
				}
			}

			// Three copies of the splash picture are laid side by side, ending at the maze's top
			// edge, and scroll with the camera.
			for (int c = 0; c < 3; c++) {
				graphics.drawImage(images[7], c * images[7].getWidth()
						- cameraX, -images[7].getHeight() - cameraY, 0);
			}

			// A tile is drawn only if its point 6 px in lies within 8 px of the screen. Dots (4x4)
			// are offset 6 px and pills (8x8) 4 px, which centres them in the 16 px tile; wall
			// pieces take 16x16 cells from the wall sheet.
			for (int c = 0; c < maze_data.length(); c++) {
				if ((((c % 28) << 4) + 6 - cameraX) > -8
						&& (((c % 28) << 4) + 6 - cameraX) < screenWidth + 8
						&& (((c / 28) << 4) + 6 - cameraY) > -8
						&& (((c / 28) << 4) + 6 - cameraY) < screenHeight + 8) {
					switch (maze[c]) {
					case '0':
						drawSprite(graphics, images[4], 0, 0, 4, 4,
								((c % 28) << 4) + 6 - cameraX, ((c / 28) << 4)
										+ 6 - cameraY, 0);
						break;
					case '1':
						drawSprite(graphics, images[5], 0, 0, 8, 8,
								((c % 28) << 4) + 4 - cameraX, ((c / 28) << 4)
										+ 4 - cameraY, 0);
						break;
					case '+':
						drawSprite(graphics, images[6], 16, 16, 16, 16,
								((c % 28) << 4) - cameraX, ((c / 28) << 4)
										- cameraY, 0);
						break;
					case '\u00b3':
						drawSprite(graphics, images[6], 32, 32, 16, 16,
								((c % 28) << 4) - cameraX, ((c / 28) << 4)
										- cameraY, 0);
						break;
					case '\u00bf':
						drawSprite(graphics, images[6], 48, 0, 16, 16,
								((c % 28) << 4) - cameraX, ((c / 28) << 4)
										- cameraY, 0);
						break;
					case '\u00c0':
						drawSprite(graphics, images[6], 0, 32, 16, 16,
								((c % 28) << 4) - cameraX, ((c / 28) << 4)
										- cameraY, 0);
						break;
					case '\u00c4':
						drawSprite(graphics, images[6], 32, 0, 16, 16,
								((c % 28) << 4) - cameraX, ((c / 28) << 4)
										- cameraY, 0);
						break;
					case '\u00d9':
						drawSprite(graphics, images[6], 48, 32, 16, 16,
								((c % 28) << 4) - cameraX, ((c / 28) << 4)
										- cameraY, 0);
						break;
					case '\u00da':
						drawSprite(graphics, images[6], 0, 0, 16, 16,
								((c % 28) << 4) - cameraX, ((c / 28) << 4)
										- cameraY, 0);
						break;
					}
				}
			}

			// Draw the hero, and camera follows.
			cameraX = heroX - centerX;
			cameraY = heroY - centerY;

			// Normal speeds are hero 2 and monsters 3 pixels per frame; power mode swaps them to 3
			// and 2.
			heroSpeed = 2;
			monsterSpeed = 3;

			if (powerUntil > now) {
				heroSpeed = 3;
				monsterSpeed = 2;
				// In the last 1500 ms of power, sprites appear only on even frames and so blink.
				// The hero frame is taken at x = heroDir*32 + 16*heroFrame, from row 16 when
				// powered and row 0 otherwise.
				if (powerUntil - now > 1500 || frameCount % 2 == 0) {
					drawSprite(graphics, images[2], heroDir * (16 << 1)
							+ 16 * heroFrame, 16, 16, 16, centerX, centerY, 0);
				}
			} else {
				// The combo multiplier resets whenever power is not active.
				comboCount = 0;
				drawSprite(graphics, images[2], heroDir * (16 << 1)
						+ 16 * heroFrame, 0, 16, 16, centerX, centerY, 0);
			}
			switch (heroDir) {
			case 0: // RIGHT
				heroX += heroSpeed;
				// Each dot or power pill scores 8, and a power pill also starts 8 seconds of
				// power. The tile becomes 32 so it is eaten only once and no longer blocks the
				// wall test that follows.
				if (getTile((heroX + 12) / 16, heroY / 16) == 48
						|| getTile((heroX + 12) / 16, heroY / 16) == 49) { // Food
					score += 8;
					pillsLeft--;
					if (getTile((heroX + 12) / 16, heroY / 16) == 49)
						powerUntil = now + 8000; // millis (8 seconds)

					setTile((heroX + 12) / 16, heroY / 16, 32);
				}
				// If the next tile to the right is not passable, the hero snaps back to the start
				// of its current tile.
				if ((getTile(heroX / 16 + 1, heroY / 16) != 32)
						&& (getTile(heroX / 16 + 1, heroY / 16) != 48)
						&& (getTile(heroX / 16 + 1, heroY / 16) != 49)) {
					heroX = (heroX / 16) << 4;
				}
				// Past 424 px the hero wraps to tile 1 (16 px); the left case wraps below 8 px to
				// tile 27 (432 px).
				if (heroX > 424) {
					heroX = 1 << 4;
				}
				break;
			case 1: // DOWN
				heroY += heroSpeed;
				if (getTile(heroX / 16, (heroY + 16) / 16) == 48
						|| getTile(heroX / 16, (heroY + 16) / 16) == 49) {
					score += 8;
					pillsLeft--;
					if (getTile(heroX / 16, (heroY + 16) / 16) == 49)
						powerUntil = now + 8000;
					setTile(heroX / 16, (heroY + 16) / 16, 32);
				}
				// This test accepts only 32, so it relies on the pill just eaten having been
				// cleared. Moving from 384 to 386 checks row (386+16)/16 = 25; if that row is
				// blocked, heroY returns to (25-1)*16 = 384.
				if (getTile(heroX / 16, (heroY + 16) / 16) != 32) {
					heroY = (((heroY + 16) / 16) - 1) << 4;
				}
				break;
			case 2: // LEFT
				heroX -= heroSpeed;
				if (getTile(heroX / 16, heroY / 16) == 48
						|| getTile(heroX / 16, heroY / 16) == 49) {
					score += 8;
					pillsLeft--;
					if (getTile(heroX / 16, heroY / 16) == 49)
						powerUntil = now + 8000;
					setTile(heroX / 16, heroY / 16, 32);
				}
				// heroX 206 lands in tile 12; if tile 12 is blocked, heroX goes back to (12+1)*16
				// = 208.
				if (getTile(heroX / 16, heroY / 16) != 32) {
					heroX = ((heroX / 16) + 1) << 4;
				}
				if (heroX < 8) {
					heroX = 27 << 4;
				}
				break;
			case 3: // UP
				heroY -= heroSpeed;
				if (getTile(heroX / 16, heroY / 16) == 48
						|| getTile(heroX / 16, heroY / 16) == 49) {
					score += 8;
					pillsLeft--;
					if (getTile(heroX / 16, heroY / 16) == 49)
						powerUntil = now + 8000;
					setTile(heroX / 16, heroY / 16, 32);
				}
				if (getTile(heroX / 16, heroY / 16) != 32) {
					heroY = ((heroY / 16) + 1) << 4;
				}
				break;
			}
			// Animation alternates frames 0 and 1 each game frame.
			heroFrame++;
			if (heroFrame > 1) {
				heroFrame = 0;
			}

			// Clearing every pill reloads the maze one level higher and resets positions, while
			// score and lives carry over.
			if (pillsLeft <= 0) {
				loadMaze();
				resetActors();
			}

			for (int c = 0; c < 4; c++) {
				if (powerUntil > now) {
					if (powerUntil - now > 1500 || frameCount % 2 == 0) {
						// Frightened monsters use sheet row 64; otherwise monster c uses row 16*c.
						drawSprite(graphics, images[3], 16 * monsterAnim[c],
								64, 16, 16, monsterX[c] - cameraX, monsterY[c]
										- cameraY, 0);
					}
				} else {
					drawSprite(graphics, images[3], 16 * monsterAnim[c], 16 * c,
							16, 16, monsterX[c] - cameraX, monsterY[c]
									- cameraY, 0);
				}
				switch (monsterDir[c]) {
				case 0: // RIGHT
					monsterX[c] += monsterSpeed;
					// Monsters may also pass '+' (43), unlike the hero. When blocked, a monster
					// snaps to its tile and picks a random direction, which can be the same
					// direction it hit.
					if ((getTile((monsterX[c] + 12) / 16, monsterY[c] / 16) != 48)
							&& (getTile((monsterX[c] + 12) / 16,
									monsterY[c] / 16) != 49)
							&& (getTile((monsterX[c] + 12) / 16,
									monsterY[c] / 16) != 32)
							&& (getTile((monsterX[c] + 12) / 16,
									monsterY[c] / 16) != 43)) {
						monsterX[c] = (((monsterX[c] + 12) / 16) - 1) << 4;
						monsterDir[c] = nextRandom(4);
					}
					// Monsters wrap from past 424 px to 0 on the right, and from below 8 px to 432
					// px on the left.
					if (monsterX[c] > 424) {
						monsterX[c] = 0;
					}
					break;
				case 1: // DOWN
					monsterY[c] += monsterSpeed;
					if ((getTile(monsterX[c] / 16, (monsterY[c] + 16) / 16) != 48)
							&& (getTile(monsterX[c] / 16, (monsterY[c] + 16) / 16) != 49)
							&& (getTile(monsterX[c] / 16, (monsterY[c] + 16) / 16) != 32)
							&& (getTile(monsterX[c] / 16, (monsterY[c] + 16) / 16) != 43)) {
						monsterY[c] = (((monsterY[c] + 16) / 16) - 1) << 4;
						monsterDir[c] = nextRandom(4);
					}
					break;
				case 2: // LEFT
					monsterX[c] -= monsterSpeed;
					if ((getTile(monsterX[c] / 16, monsterY[c] / 16) != 48)
							&& (getTile(monsterX[c] / 16, monsterY[c] / 16) != 49)
							&& (getTile(monsterX[c] / 16, monsterY[c] / 16) != 32)
							&& (getTile(monsterX[c] / 16, monsterY[c] / 16) != 43)) {
						monsterX[c] = ((monsterX[c] / 16) + 1) << 4;
						monsterDir[c] = nextRandom(4);
					}
					if (monsterX[c] < 8) {
						monsterX[c] = 27 << 4;
					}
					break;
				case 3: // UP
					monsterY[c] -= monsterSpeed;
					if ((getTile(monsterX[c] / 16, monsterY[c] / 16) != 48)
							&& (getTile(monsterX[c] / 16, monsterY[c] / 16) != 49)
							&& (getTile(monsterX[c] / 16, monsterY[c] / 16) != 32)
							&& (getTile(monsterX[c] / 16, monsterY[c] / 16) != 43)) {
						monsterY[c] = ((monsterY[c] / 16) + 1) << 4;
						monsterDir[c] = nextRandom(4);
					}
					break;
				}
				monsterAnim[c]++;
				if (monsterAnim[c] > 1) {
					monsterAnim[c] = 0;
				}
				// nextRandom(100) above 90 means 91 to 99, a 9-in-100 chance per monster per frame
				// to change direction and snap to the tile grid.
				if (nextRandom(100) > 90) {
					monsterDir[c] = nextRandom(4);
					monsterX[c] = (monsterX[c] / 16) << 4;
					monsterY[c] = (monsterY[c] / 16) << 4;
				}

				// With power active, each catch raises the combo: 100, 200, 300 points and so on,
				// shown as a popup at the monster, which then returns to its start. Without power
				// the player loses a life; at zero lives the scores are saved and the upload
				// prompt opens.
				if (checkHit(heroX, heroY, 16, 16, monsterX[c], monsterY[c],
						16, 16)) {
					if (powerUntil > now) {
						comboCount++;
						score += 100 * comboCount;
						addMessage((100 * comboCount) + "", 1500, monsterX[c],
								monsterY[c]);

						// Respawn monster.
						monsterDir[c] = nextRandom(4);
						monsterAnim[c] = 0;
						monsterX[c] = (c + 12) << 4;
						monsterY[c] = 15 << 4;
					} else {
						lives--;
						if (lives <= 0) {
							saveScores();
							screenState = 14;
						} else {
							resetActors();
						}
					}
					if (vibrate) {
						midlet.vibrate(100);
					}
				}
			}

			// Lives and level are padded to two digits and the score to five, drawn right-aligned
			// at the top right.
			graphics.setColor(0x00ffff);
			graphics
					.drawString("Life: " + padNumber(lives, 2), 2, 2, 0);
			graphics.drawString("Lv: " + padNumber(level, 2), 2, 16, 0);
			graphics.drawString(padNumber(score, 5), screenWidth, 2,
					Graphics.TOP | Graphics.RIGHT);

			// Messages are drawn last so they appear on top of the sprites.
			drawMessages(graphics);
			break;
		case 4:
			graphics.setColor(0xffffff);
			graphics.drawString("GAME OVER", centerX, centerY - 8,
					Graphics.TOP | Graphics.HCENTER);

			// Right soft key or pound returns to the main menu.
			drawSoftKeys(graphics, "", "QUIT #");
			if (lastKey == KEY_POUND || lastKey == keyCodes[1]) {
				// Back to main menu.
				screenState = 2;
			}
			lastKey = 0;
			break;
		case 5: // Options screen
			drawOptions(graphics);
			break;
		case 6:
			graphics.setColor(0xffffff);
			graphics.drawString("REALLY QUIT?", centerX, centerY - 8,
					Graphics.TOP | Graphics.HCENTER);

			drawSoftKeys(graphics, "* YES", "NO #");
			// Yes leaves for the main menu; the game state is only rebuilt when START GAME goes
			// through state 1.
			if (lastKey == KEY_STAR || lastKey == keyCodes[0]) {
				// Back to main menu.
				screenState = 2;
			}

			// Cancel and go back to the in-game options.
			if (lastKey == KEY_POUND || lastKey == keyCodes[1]) {
				screenState = 9;
			}
			lastKey = 0;
			break;
		case 7:
			graphics.setColor(0xffffff);
			graphics.drawString("[ ABOUT ]", centerX, 0, Graphics.TOP
					| Graphics.HCENTER);

			// The text box uses a 20% margin and 60% of each screen dimension; on a 320 px tall
			// screen that is 192 px.
			int about_left = screenWidth * 20 / 100;
			int about_top = screenHeight * 20 / 100;
			int about_width = screenWidth * 60 / 100;
			int about_height = screenHeight * 60 / 100;

			graphics.drawRect(about_left, about_top, about_width, about_height);

			String about_text = "Program: Paccyman\n";
			about_text = about_text + "Version: vx.x\n";
			about_text = about_text + "Coded by: Alex Doe\n";
			about_text = about_text + "Started: mm-dd-yyyy\n";
			about_text = about_text + "Updated: mm-dd-yyyy\n";
			about_text = about_text + "\u00a9 2008 Example Studio";

			// menuIndex is the first visible line. The scroll bar has max_lines - shown_lines + 1
			// positions, and scrolling down stops at max_lines - shown_lines.
			int max_lines = drawWrappedText(graphics, about_text, menuIndex,
					about_left + 3, about_top, about_width - 12, about_height
							- 16);
			// With a 192 px box and a 16 px font, (192-16)/16 = 11 lines fit.
			int shown_lines = (about_height - 16) / lineHeight;
			drawScrollBar(graphics, about_left + about_width - 8, about_top, 8,
					about_height, menuIndex, max_lines - shown_lines + 1);

			drawSoftKeys(graphics, "", "BACK #");

			if (lastKey == KEY_NUM2 || lastKey == keyCodes[2]) {
				if (menuIndex > 0) {
					menuIndex--;
				}
			} else if (lastKey == KEY_NUM8 || lastKey == keyCodes[3]) {
				if (menuIndex < max_lines - shown_lines) {
					menuIndex++;
				}
			}

			// Back to main menu.
			if (lastKey == KEY_POUND || lastKey == keyCodes[1]) {
				menuIndex = 0;
				screenState = 2;
			}
			lastKey = 0;
			break;
		case 8:
			graphics.setColor(0xffffff);
			graphics.drawString("[ HELP ]", centerX, 0, Graphics.TOP
					| Graphics.HCENTER);

			int help_left = screenWidth * 20 / 100;
			int help_top = screenHeight * 20 / 100;
			int help_width = screenWidth * 60 / 100;
			int help_height = screenHeight * 60 / 100;

			graphics.drawRect(help_left, help_top, help_width, help_height);

			String help_text = "2: Turn Up\n";
			help_text = help_text + "4: Turn Left\n";
			help_text = help_text + "6: Turn Right\n";
			help_text = help_text + "8: Turn Down\n";

			// Same scrolling scheme as the about screen, applied to the key help text.
			int help_lines = drawWrappedText(graphics, help_text, menuIndex,
					help_left + 3, help_top, help_width - 12, help_height - 16);
			int help_shown_lines = (help_height - 16) / lineHeight;
			drawScrollBar(graphics, help_left + help_width - 8, help_top, 8,
					help_height, menuIndex, help_lines - help_shown_lines + 1);

			drawSoftKeys(graphics, "", "BACK #");

			if (lastKey == KEY_NUM2 || lastKey == keyCodes[2]) {
				if (menuIndex > 0) {
					menuIndex--;
				}
			} else if (lastKey == KEY_NUM8 || lastKey == keyCodes[3]) {
				if (menuIndex < help_lines - help_shown_lines) {
					menuIndex++;
				}
			}

			// Back to main menu.
			if (lastKey == KEY_POUND || lastKey == keyCodes[1]) {
				menuIndex = 0;
				screenState = 2;
			}
			lastKey = 0;
			break;
		case 9:
			drawOptionsWithQuit(graphics);
			break;
		case 10:
			drawHighScores(graphics);
			break;
		// Shows slot 0's picture if it is set, with a prompt box. After splashEnd it switches to
		// the first splash (state 0). Key 5, fire or pound asks the platform to open a link.
		case 13: // Full-screen splash with a link.
			clearScreen(graphics, 0x000000);

			if (images[0] != null) {
				graphics.drawImage(images[0], (screenWidth - images[0]
						.getWidth()) >> 1, (screenHeight - images[0]
						.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
			}

			// Set-up the main view!
			graphics.setColor(0x000000);
			graphics.fillRect(5, centerY - 5, screenWidth - 10, 40);
			graphics.setColor(0xffffff);
			graphics.drawRect(5, centerY - 5, screenWidth - 10, 40);

			graphics.setColor(0x00da00);
			graphics.drawString("Press 5 or #", centerX, centerY, Graphics.TOP
					| Graphics.HCENTER);
			graphics.drawString("to visit link", centerX, centerY + lineHeight,
					Graphics.TOP | Graphics.HCENTER);

			if (System.currentTimeMillis() > splashEnd) {
				images[0] = null;
				screenState = 0;
			}

			if (lastKey == KEY_NUM5 || lastKey == keyCodes[6]
					|| lastKey == KEY_POUND) {
				try {
					midlet.platformRequest("http://wap.google.com");
				} catch (ConnectionNotFoundException error) {
					error.printStackTrace();
				}
			}
			break;
		case 14: // Ask the player whether or not to upload his/her score.
			drawUploadScreen(graphics);
			break;
		}
	}

	/**
	 * Only records the key; the screen shown in the next paint acts on it.
	 */
	public final void keyPressed(int keyCode) {
		lastKey = keyCode;
	}

	/**
	 * Clears only when the released key is the latest press, so releasing an older key does not
	 * cancel a newer one.
	 */
	public final void keyReleased(int keyCode) {
		if (lastKey == keyCode) {
			lastKey = 0;
		}
	}

	/**
	 * repaint only requests a paint, so now is sampled before it and reused by that paint for
	 * power and message timing. The loop then yields until 30 ms have passed since the frame
	 * began, and it never exits.
	 */
	public final void run() {
		while (true) {
			now = System.currentTimeMillis();
			long timeout = now + 30; // About 30 ms per frame.

			repaint();

			while (System.currentTimeMillis() < timeout) {
				Thread.yield();
			}
		}
	}

	/**
	 * Row-major lookup in the 28-column maze. x and y must lie inside the maze or the array access
	 * throws.
	 */
	private int getTile(int x, int y) {
		return maze[(y * 28) + x];
	}

	private void setTile(int x, int y, int value) {
		maze[(y * 28) + x] = value;
	}

	// Bounding box overlap test; touching edges count as a hit.
	private static boolean checkHit(int x1, int y1, int width1, int height1,
			int x2, int y2, int width2, int height2) {
		// Uses >= and <=, so a hero at x 100 and a monster at x 116, both 16 px wide, already
		// overlap.
		return x1 + width1 >= x2 && y1 + height1 >= y2 && x1 <= x2 + width2
				&& y1 <= y2 + height2;
	}

	/**
	 * Takes the first slot that has expired and drops the message if all four are still showing. x
	 * and y are maze pixels; drawMessages subtracts the camera.
	 */
	private void addMessage(String message, long delay, int x, int y) {
		for (int c = 0; c < 4; c++) {
			if (messageExpiry[c] < now) {
				messages[c] = message;
				messageExpiry[c] = now + delay;
				messageX[c] = x;
				messageY[c] = y;
				break;
			}
		}
	}

	/**
	 * Each active message gets a 16 px tall blue box as wide as its text, with white text on top.
	 */
	private void drawMessages(Graphics graphics) {
		for (int c = 0; c < 4; c++) {
			if (messageExpiry[c] > now) {
				graphics.setColor(0x0000ff);
				graphics.fillRect(messageX[c] - cameraX, messageY[c] - cameraY,
						graphics.getFont().stringWidth(messages[c]), 16);
				graphics.setColor(0xffffff);
				graphics.drawString(messages[c], messageX[c] - cameraX,
						messageY[c] - cameraY, 0);
			}
		}
	}

	/**
	 * Stretches the image to the given width, keeping its aspect ratio.
	 */
	private static Image scaleImage(Image source, int new_width) {
		int width, height;

		width = source.getWidth();
		height = source.getHeight();
		// The height keeps the aspect ratio: 120x80 scaled to width 240 gives 160.
		int new_height = new_width * height / width;

		Image destination = Image.createImage(new_width, new_height);
		Graphics graphics = destination.getGraphics();

		// Nearest-neighbour copy: a 1x1 clip at (x, y) and an offset draw put source pixel
		// x*width/new_width there. At x 3 scaling 120 to 240, the source is drawn at 2, so its
		// pixel 1 lands at 3.
		for (int y = 0; y < new_height; y++) {
			for (int x = 0; x < new_width; x++) {
				graphics.setClip(x, y, 1, 1);
				graphics.drawImage(source, x - x * width / new_width, y - y
						* height / new_height, Graphics.LEFT | Graphics.TOP);
			}
		}

		// Returns an immutable image built from the mutable buffer.
		return Image.createImage(destination);
	}
}
