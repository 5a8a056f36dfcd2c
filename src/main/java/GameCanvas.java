/*
 * Drives a MIDP game on a canvas, covering the splash screen, a menu system, the game screen,
 * sound, languages, profiles, high scores and saved settings. launch runs the first phase on the
 * caller's thread, which shows the canvas and starts a worker thread that re-enters run and steps
 * through numbered phases, handling the last pending key and repainting about every 70
 * milliseconds. Key events arrive on the platform thread and either go straight to the game screen
 * or are stored for the worker loop. Menus report choices through onItemSelected, which builds
 * further menus with createMenu and switches between menus and play through setCurrentMenu.
 * Settings, profiles and scores are written as one record by saveState and read back by loadState
 * in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable {

	/**
	 * Set by the constructor; static methods such as loadTexts reach the resource loader and
	 * loadExtraTexts through it, so they need a constructed canvas.
	 */
	public static GameCanvas instance = null;
	/**
	 * Time in milliseconds after which the worker loop plays sound 0 once; Long.MAX_VALUE means
	 * nothing is scheduled. checkPause sets it to one second after the canvas is shown again, and
	 * hideNotify clears it.
	 */
	public long deadline = Long.MAX_VALUE;

	public static GMIDlet midlet;
	public static Graphics graphics;

	/**
	 * Non-null only while a game is loaded; both the game loop and option 6 clear it after
	 * shutdown, and setFlag and checkPause read null as meaning the menus are up.
	 */
	public static GameScreen gameScreen;
	public final Display display;
	public Image splashImage;
	public int backgroundColor;
	/**
	 * Appended to the splash resource name; updateSplash advances it and leaves the splash once it
	 * reaches 1.
	 */
	public byte splashIndex;

	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Display state read by paint and the key handlers: -3 splash, -1 loading failed, 1 in game, 2
	 * menus.
	 */
	public int state = -3;
	/**
	 * Current step of the run state machine; -1 ends the loop and destroys the MIDlet.
	 */
	public int phase = 1;
	/**
	 * Holds the keys typed after '#', up to three.
	 */
	private StringBuffer keyBuffer = new StringBuffer(3);
	private boolean collectingKeys;
	public static Thread thread;
	/**
	 * Last key waiting for the worker loop, written on the platform event thread and cleared by
	 * the loop; a second press before the loop reads it replaces the first.
	 */
	public int pendingKey;
	/**
	 * Set when the canvas is shown and zeroed when it is hidden; checkPause waits for it to become
	 * positive again.
	 */
	public long showTime;
	/**
	 * Nonzero after a hide until checkPause consumes it.
	 */
	public long hideTime;
	public int fontHeight;
	/**
	 * Held while painting menus that carry flag 0x2000.
	 */
	private final Object paintLock = new Object();
	/**
	 * Monitor the worker waits on for frame pacing and while hidden; nothing here notifies it, so
	 * each wait ends by its timeout.
	 */
	private final Object sleepLock = new Object();
	public static int currentLevel;
	public Menu currentMenu;
	public Menu mainMenu;
	public Menu optionsMenu;
	public static int soundSetting;
	/**
	 * Setting bits saved with the state; the two bits of mask 3 are the sound setting, read by
	 * hasFlag(3) and written by setFlag(3, ...).
	 */
	public static byte flags;
	public static String texts[];
	public static byte languageCount;
	public static byte languageIndex;
	public static String languageCodes[];
	public static String portalUrl;
	/**
	 * Five high-score slots kept in parallel with scoreProfiles and scoreDogs; a zero score marks
	 * an empty slot, and insertScore moves all three arrays together.
	 */
	public static int scores[];
	public static byte scoreProfiles[];
	public static byte scoreDogs[];
	/**
	 * Three profile slots, each holding its saved data bytes and, in profileNames, its display
	 * name.
	 */
	public byte profileData[][] = new byte[3][];
	public String profileNames[] = new String[3];
	/**
	 * Menu flag that makes drawItemFrame paint a box behind the selected entry.
	 */
	public static final int FLAGS_LIST_BACKGROUND = 65536;
	/**
	 * Slot written at the head of the profile block; set from currentProfile when a profile is
	 * chosen with id 58.
	 */
	public int savedProfile = 0;
	/**
	 * Slot that the profile menus act on, set from the selected entry id in onItemSelected.
	 */
	public int currentProfile = 0;
	private static long startTime;
	/**
	 * Filled once, together with salt, on the first menu selection while still zero, and saved and
	 * restored with the state.
	 */
	private static int seed;
	private static int salt;
	public static String demoMessage;
	public static boolean DEMO;
	public static String demoUrl;
	/**
	 * False only between requestRepaint and the paint it triggers; paint returns at once while it
	 * is true, so each requested repaint draws one frame and other paint calls draw nothing.
	 */
	private static boolean repaintDone;

	static {
		// Default flags used until loaded state replaces them; 23 has both bits of mask 3 set.
		flags = 23;
		repaintDone = true;
	}

	/**
	 * Records the session start, wires the static back-references that Menu and the drawing code
	 * use, and marks the language as unset with -1 so loadLanguages can tell that no saved
	 * language was read.
	 */
	public GameCanvas(GMIDlet gmidlet) {
		startTime = System.currentTimeMillis();
		midlet = gmidlet;
		display = Display.getDisplay(midlet);
		GameCanvas.instance = this;
		Menu.controller = this;
		languageIndex = -1;
	}

	/**
	 * Runs phase 1 on the calling thread, which shows the canvas and starts the worker thread
	 * before returning.
	 */
	public final void launch()
	{

		run();

	}

	/**
	 * Publishes the Graphics to the static fields of the other drawing classes, then draws
	 * according to state; a menu is drawn over the plain background, and state 2 with no current
	 * menu draws nothing.
	 */
	public final void paint(Graphics g) {
		if (repaintDone) {
			return;
		}
		repaintDone = true;
		graphics = g;
		GMIDlet.graphics = graphics;
		Painter.graphics = graphics;
		GameScreen.graphics = graphics;
		if (state == 1) {
			gameScreen.paint();
			return;
		}
		if (state == -3) {
			drawSplash();
			return;
		}
		if (state == -1) {
			onLoadFailed();
			return;
		}
		if (currentMenu != null) {
			drawBackground();
			if ((currentMenu.flags & 0x2000) != 0) {
				synchronized (paintLock) {
					currentMenu.paint(GMIDlet.graphics);
				}
			} else {
				currentMenu.paint(graphics);
			}
			onPaintDone();
		}
	}

	public void drawSplash() {
		int splashWidth = getWidth();
		int splashHeight = getHeight();
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, splashWidth, splashHeight);
		int imageX = splashWidth / 2;
		int imageY = splashHeight / 2;
		if (splashImage != null) {
			graphics.drawImage(splashImage, imageX, imageY, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Fills the whole screen with one light colour before a menu draws on top.
	 */
	public void drawBackground() {
		GMIDlet.graphics.setColor(0x00D1E0FF);
		GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * Hook called after each menu frame; empty here.
	 */
	public void onPaintDone() {
		
	}
	
	/**
	 * Hook called after fonts or the language change; empty here.
	 */
	public void onReset() {
		
	}

	/**
	 * Draws a filled, outlined box behind the selected entry of menus with FLAGS_LIST_BACKGROUND,
	 * 4 pixels in from each screen edge and 2 pixels taller than the item, then restores the
	 * caller's colour.
	 */
	public void drawItemFrame(Graphics g, int alignment, Menu menu, MenuEntry item, boolean selected) {
		if ((menu.flags & FLAGS_LIST_BACKGROUND) != 0 && selected) {
			int xOffset = 0;
			int color = g.getColor();
			int frameHeight = item.getHeight() + 2;
			// For horizontally centred text the box moves left by half the screen width; a width
			// of 240 gives xOffset -120, so the rectangle starts at x -116 and is 232 wide.
			if ((alignment & Graphics.HCENTER) != 0) {
				xOffset = -(screenWidth >> 1);
			}
			g.setColor(0x27543B);
			g.fillRect(xOffset + 4, item.top - 2, screenWidth - 8, frameHeight);
			g.setColor(0x4D996D);
			g.drawRect(xOffset + 4, item.top - 2, screenWidth - 8, frameHeight);
			g.setColor(color);
		}
	}

	public void onLoadFailed() {
	}

	/**
	 * Loads splash image "/br" + splashIndex; on any failure splashImage is left unchanged and the
	 * splash shows only its background colour.
	 */
	public final void loadSplash() {
		try {
			DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/br" + splashIndex));
			splashImage = GMIDlet.readImage(inputStream, -1);
			inputStream.close();
		} catch (Exception exception) {
		}
	}

	/**
	 * Called with the splash start time; once (splashIndex + 1) * 1500 ms have passed (1500 ms for
	 * index 0), the index moves to 1 and the splash ends, going to the menus if mainMenu exists
	 * and to the failed state otherwise. Returns true only in the failed state, which switches to
	 * the menus as soon as mainMenu appears.
	 */
	public final boolean updateSplash(long time) {
		long elapsedTime = System.currentTimeMillis() - time;
		long splashDuration = (splashIndex + 1) * 1500;
		if (state == -3 && elapsedTime > splashDuration) {
			splashIndex++;
			if (splashIndex >= 1) {
				if (mainMenu != null) {
					state = 2;
				} else {
					state = -1;
				}
				splashImage = null;
			} else {
				loadSplash();
			}
			requestRepaint();
			return false;
		}
		if (state == -1) {
			if (mainMenu != null) {
				state = 2;
			} else {
				requestRepaint();
			}
			return true;
		}
		return false;
	}

	public void onStart()
	{
	}

	public final void showNotify() {
		showTime = System.currentTimeMillis();
	}

	/**
	 * Marks the hide for checkPause, cancels any scheduled sound, stops sound and suspends a
	 * running game.
	 */
	public final void hideNotify() {
		hideTime = System.currentTimeMillis();
		showTime = 0;
		deadline = Long.MAX_VALUE;
		Sound.stop();
		if (gameScreen != null) {
			gameScreen.suspend();
		}
	}

	/**
	 * State machine shared by both threads: phase 1 runs on the launching thread and returns after
	 * starting the worker, which re-enters here at phase 2 and stays until phase is -1.
	 */
	public final void run() {
		screenWidth = getWidth();
		screenHeight = getHeight();

		while (phase != -1) {
			switch (phase) {
				case 1:
					if (display.getCurrent() != this) {
						display.setCurrent(this);
					}
					phase = 2;
					thread = new Thread(this);
					thread.start();
					return;
				case 2:
					// Starts with sound off by clearing both bits of mask 3 in flags, whatever
					// they held before.
					setFlag(3, 0);
					onStart();
					phase = 3;
					continue;
				case 3:
					// Menu loop: each pass handles a pause, the scheduled sound, the last pending
					// key and one repaint.
					while (phase == 3) {
						checkPause();

						long currentTime;

						if ((currentTime = System.currentTimeMillis()) > deadline) {
							deadline = Long.MAX_VALUE;
							Sound.play(0);
						}

						int keycode = pendingKey;
						pendingKey = 0;
						if (keycode != 0) {
							handleKey(keycode);
						}

						requestRepaint();

						// Time spent on this pass; 20 ms of work leads to a 50 ms wait, which
						// keeps passes about 70 ms apart, while 70 ms or more skips the wait.
						long sleepTime = System.currentTimeMillis() - currentTime;

						Thread.yield();

						if (sleepTime < 70) {
							synchronized (sleepLock) {
								try {
									sleepLock.wait(70 - sleepTime);
								} catch (InterruptedException e) {
								}
							}
						}
					}
					continue;
				// Reached when phase is set to 4; loads and starts the level, then switches to the
				// game loop.
				case 4:
					onEnterGame();
					gameScreen.loadLevel();
					gameScreen.resume();
					requestRepaint();
					phase = 5;
					continue;
				case 5:
					while (phase == 5) {
						boolean pause;
						// A pause or key 21 leaves play for the options menu; the game screen is
						// only suspended, so option 16 can resume it.
						if ((pause = checkPause()) || pendingKey == 21) {
							pendingKey = 0;
							phase = 3;
							gameScreen.suspend();
							optionsMenu.layout();
							setCurrentMenu(optionsMenu);
							// Sound is stopped here only for key 21, because after a pause
							// hideNotify has already stopped it.
							if (!pause) {
								Sound.stop();
							}
						}
						else {
							// runFrame returning true means the game has ended.
							if (gameScreen.runFrame()) {
								onLeaveGame();
								// The state is saved before shutdown so that scores or profile data
								// the game changed in onLeaveGame are written out.
								saveState();
								gameScreen.shutdown();
								gameScreen = null;
								phase = 3;
								break;
							}
						}
					}
					continue;
				default:
					continue;
			}
		}
		Sound.stop();
		midlet.notifyDestroyed();
	}

	/**
	 * Called on the worker thread with the pending key; keys go only to the current menu.
	 */
	public void handleKey(int keycode) {
		if (currentMenu != null) {
			currentMenu.handleKey(keycode);
		}
	}

	/**
	 * Hook for a code typed after '#'; empty here.
	 */
	public void onCodeEntered(String cheatCode) {
	}

	/**
	 * Called on the platform event thread; negative platform key codes are made positive first.
	 */
	public final void keyPressed(int keycode) {
		if (keycode < 0) {
			keycode = -keycode;
		}
		// '#' starts collecting a three-key code
		if (collectingKeys) {
			keyBuffer.append((char) keycode);
			// After three keys the code goes to onCodeEntered unless it is "57*", and collecting
			// stops either way.
			if (keyBuffer.length() == 3) {
				String code;
				if (!(code = keyBuffer.toString()).equals("57*")) {
					onCodeEntered(code);
				}
				keyBuffer.setLength(0);
				collectingKeys = false;
			}
		}
		else {
			if (keycode == KEY_POUND) {
				collectingKeys = true;
			}
		}

		if (keycode < 0) {
			keycode = -keycode;
		}
		// During play every key except 21 goes straight to the game screen on this thread; 21 and
		// all keys outside play wait in pendingKey for the worker loop, whose game phase treats 21
		// as a pause request.
		if (state == 1 && keycode != 21) {
			gameScreen.pressKey(keycode);
		} else {
			pendingKey = keycode;
		}
	}

	/**
	 * Releases are forwarded only during play; menus react to presses alone.
	 */
	public final void keyReleased(int keycode) {
		if (keycode < 0) {
			keycode = -keycode;
		}
		if (state == 1) {
			gameScreen.releaseKey(keycode);
		}
	}

	/**
	 * Called by loadTexts after the string array is read, with the stream still open; this version
	 * ignores the stream and fills slots 42 to 44, so texts must hold at least 45 entries.
	 */
	public void loadExtraTexts(DataInputStream input) {
		texts[42]="II";
		texts[43]="IIII";
		texts[44]="IIIIII";	
	}
		
	/**
	 * Serializes the state into a buffer and stores it through writeRecordStore; the field order
	 * must match loadState exactly. A failure while serializing is swallowed, and the stored
	 * record is left as it was.
	 */
	public final void saveState() {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(150);
			DataOutputStream output;
			(output = new DataOutputStream(byteStream)).writeByte(flags);
			output.writeByte(languageIndex);
			output.writeLong(startTime);
			output.writeInt(seed);
			output.writeInt(salt);
			writeProfiles(output);
			writeRecordStore(output, byteStream, true);
		} catch (Exception exception) {
		}
	}

	/**
	 * Returns 1 if any bit of partFlag is set in flags and 0 otherwise; flags 22 gives hasFlag(3)
	 * == 1 and flags 20 gives 0. The 0 or 1 result is used directly as a menu selection index.
	 */
	public static final int hasFlag(int partFlag) {
		if ((partFlag & flags) > 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Replaces the bits of mask flag in flags. For mask 3 the value's own bits are stored, so
	 * setFlag(3, 2) on flags 20 gives 22; for any other mask a nonzero value sets every bit of the
	 * mask and zero clears them. Turning sound off stops it, and turning it on plays sound 0 only
	 * from the menus and only if sound was off before.
	 */
	public static final void setFlag(int flag, int value) {
		boolean soundWasOff = (flags & 3) == 0;
		if (flag != 3 && value != 0) {
			value = -1;
		}
		flags = (byte) (~flag & flags | flag & value);
		if (flag == 3) {
			if (value == 0) {
				Sound.stop();
			} else {
				if (gameScreen == null && soundWasOff) {
					Sound.play(0);
				}
			}
		}
	}

	/**
	 * Shows the language picker, or, once the language is known, loads fonts and shows the first
	 * menu.
	 */
	public final void showStartMenu(boolean isFirstLoad, boolean showLanguageMenu) {
		System.out.println("Controller.startFirstMenu " + isFirstLoad + " " + showLanguageMenu);
		if (showLanguageMenu) {
			setCurrentMenu(createMenu(7, null));
		} else {
			Painter.loadFonts(getClass());
			fontHeight = GMIDlet.getFontHeight(0);
			onReset();
			showWelcomeMenu(isFirstLoad);
		}
	}

	/**
	 * On first load asks for a profile name before the sound question that leads to the main menu;
	 * otherwise asks about sound straight away.
	 */
	private void showWelcomeMenu(boolean isFirstLoad) {
		if (isFirstLoad) {
			Menu nameEntryMenu = createMenu(16, null);
			Menu soundMenu = createMenu(10, mainMenu);
			MenuEntry confirmEntry = new MenuEntry(3, 6, soundMenu);
			nameEntryMenu.leftCommand = confirmEntry;
			// Id 0x3F selects case 63 in onItemSelected, which stores the typed name and saves the
			// state.
			confirmEntry.id = 0x3F;
			confirmEntry.style = 16;
			nameEntryMenu.rightCommand = null;
			setCurrentMenu(nameEntryMenu);
		} else {
			setCurrentMenu(createMenu(10, mainMenu));
		}
	}

	/**
	 * Builds a menu of the given type; for the types that use it, menu is where a command leads
	 * back to. Types 6, 7, 8 and 16 read mainMenu.width, so type 4 must be built first, and
	 * unknown types return null.
	 */
	public Menu createMenu(int type, Menu menu) {
		Menu genericMenu = null;
		switch (type) {
			case 1: {
				// Message with text 30 and two commands; the right one leads back to menu.
				Menu messageMenu;
				(messageMenu = new Menu(getWidth() - 10, getHeight(), 0, -1)).anchor = 5;
				messageMenu.textX = messageMenu.width / 2;
				messageMenu.addItem(2, 30, null);
				messageMenu.leftCommand = new MenuEntry(0, 23);
				messageMenu.rightCommand = new MenuEntry(3, 24, menu);
				messageMenu.listener = this;
				messageMenu.layout();
				genericMenu = messageMenu;
				break;
			}
			case 2:
			case 19: {
				Menu titleMenu;
				(titleMenu = new Menu(getWidth() - 10, getHeight(), 0, -1)).anchor = 17;
				titleMenu.textX = titleMenu.width / 2;
				MenuEntry confirmEntry = new MenuEntry(0, 23, mainMenu);
				// Type 19 leads to quitting through id 4 and falls back to the main menu; type 2
				// leads to ending the game through id 6 and falls back to the options menu.
				if (type == 19) {
					titleMenu.addTitle(2, texts[63]);
					confirmEntry.id = 4;
					titleMenu.rightCommand = new MenuEntry(3, 24, mainMenu);
				} else {
					titleMenu.addTitle(2, texts[40]);
					confirmEntry.id = 6;
					titleMenu.rightCommand = new MenuEntry(3, 24, optionsMenu);
				}
				titleMenu.leftCommand = confirmEntry;
				titleMenu.listener = this;
				titleMenu.layout();
				genericMenu = titleMenu;
				break;
			}
			case 3: {
				Menu settingsMenu;
				(settingsMenu = new Menu(getWidth() - 10, getHeight(), 0, -1)).itemHeight = fontHeight + 6;
				settingsMenu.textX = (settingsMenu.width >> 1) + 5;
				int[] soundOptions = { 22, 21 };
				MenuEntry soundEntry;
				(soundEntry = new MenuEntry(0, soundOptions, null)).labelId = 18;
				soundEntry.id = 8;
				// hasFlag(3) gives 0 or 1, which selects one of the two sound labels.
				soundEntry.selection = hasFlag(3);
				settingsMenu.addEntry(soundEntry, soundEntry.id);
				// The language can be changed only from the menus and only when more than one
				// language is available; every choice shows label 12.
				if (gameScreen == null && languageCount > 1) {
					int[] languageLabels = new int[languageCount];
					for (int lang = 0; lang < languageCount; lang++) {
						languageLabels[lang] = 12;
					}
					MenuEntry languageMenuEntry;
					(languageMenuEntry = new MenuEntry(0, languageLabels, null)).labelId = 11;
					languageMenuEntry.id = 10;
					languageMenuEntry.selection = languageIndex;
					languageMenuEntry.top = 5;
					settingsMenu.addEntry(languageMenuEntry, languageMenuEntry.id);
					settingsMenu.flags |= 0x2000;
				}
				MenuEntry saveSettingsEntry;
				(saveSettingsEntry = new MenuEntry(3, 14, menu)).id = 11;
				settingsMenu.rightCommand = saveSettingsEntry;
				settingsMenu.listener = this;
				settingsMenu.layout();
				genericMenu = settingsMenu;
				break;
			}
			case 4: {
				// Builds the main menu and then the in-game options menu, keeping both in fields;
				// the portal entry appears only when a portal URL was configured.
				mainMenu = new Menu(getWidth() - 10, getHeight(), 0, -1);
				mainMenu.flags |= 1;
				mainMenu.anchor = 17;
				mainMenu.textX = (mainMenu.width >> 1) + 5;
				mainMenu.addEntry(new MenuEntry(0, 4), 12);
				mainMenu.addEntry(new MenuEntry(0, 47), 57);
				mainMenu.addEntry(new MenuEntry(0, 28), 3);
				if (portalUrl != null) {
					mainMenu.addEntry(new MenuEntry(0, 45), 18);
				}
				mainMenu.addEntry(new MenuEntry(0, 3), 7);
				mainMenu.addEntry(new MenuEntry(0, 7), 13);
				mainMenu.addEntry(new MenuEntry(0, 8), 14);
				mainMenu.addEntry(new MenuEntry(0, 1), 79);
				mainMenu.layout();
				mainMenu.listener = this;
				createMenu(6, null);
				genericMenu = mainMenu;
				break;
			}
			case 6: {
				optionsMenu = new Menu(getWidth() - 10, getHeight(), 0, -1);
				optionsMenu.flags |= 1;
				optionsMenu.anchor = 17;
				optionsMenu.textX = (mainMenu.width >> 1) + 5;
				optionsMenu.addEntry(new MenuEntry(0, 17), 16);
				optionsMenu.addEntry(new MenuEntry(0, 3), 7);
				optionsMenu.addEntry(new MenuEntry(0, 7), 13);
				optionsMenu.addEntry(new MenuEntry(0, 13), 5);
				optionsMenu.layout();
				optionsMenu.listener = this;
				genericMenu = optionsMenu;
				break;
			}
			case 7: {
				(genericMenu = new Menu(getWidth() - 10, getHeight(), 0, -1)).anchor = 17;
				genericMenu.textX = (mainMenu.width >> 1) + 5;
				genericMenu.flags |= FLAGS_LIST_BACKGROUND;
				// Leaves room below the list for one item row and one line of font 3.
				genericMenu.listHeight = genericMenu.height - genericMenu.itemHeight - GMIDlet.getFontHeight(3);
				MenuEntry languageEntry = null;
				// Each flag image is stored as a short length followed by encoded image bytes;
				// entry ids are 25 plus the language index, which onItemSelected maps back, and a
				// language whose image fails to load gets no entry.
				for (int lang = 0; lang < languageCount; lang++) {
					try {
						DataInputStream dataInput = new DataInputStream(getClass().getResourceAsStream("/lp__".concat(languageCodes[lang])));
						short size = dataInput.readShort();
						byte[] imageData = new byte[size];
						dataInput.readFully(imageData);
						dataInput.close();
						(languageEntry = genericMenu.addImage(0, Image.createImage(imageData, 0, size))).id = 25 + lang;
						languageEntry.top = 13;
					} catch (Exception exception) {
					}
				}
				try {
					DataInputStream dataInput = new DataInputStream(getClass().getResourceAsStream("/lpok"));
					short size = dataInput.readShort();
					byte[] imageData = new byte[size];
					dataInput.readFully(imageData);
					dataInput.close();
					// The confirm image becomes an entry used as the left command.
					Image image = Image.createImage(imageData, 0, imageData.length);
					(languageEntry = new MenuEntry(4, null, image)).labelId = 0;
				} catch (Exception exception) {
					System.out.println("language picture read error: lpok");
				}
				genericMenu.leftCommand = languageEntry;
				genericMenu.layout();
				genericMenu.listener = this;
				break;
			}
			case 8:
				(genericMenu = new Menu(
						getWidth() - 10, getHeight(), 0, -1)
				).anchor = 17;
				genericMenu.textX = (mainMenu.width >> 1) + 5;
				genericMenu.addText(2, texts[46]);
				genericMenu.leftCommand = new MenuEntry(0, 23, mainMenu);
				genericMenu.leftCommand.id = 19;
				genericMenu.rightCommand = new MenuEntry(3, 24, mainMenu);
				genericMenu.layout();
				genericMenu.listener = this;
				break;
			case 9: {
				Menu highScoresMenu;
				(highScoresMenu = new Menu(getWidth() - 10, getHeight(), 0, 7 * 4)).rightCommand = new MenuEntry(3, 14, mainMenu);
				// With no scores a placeholder text is shown; otherwise filled slots are listed up
				// to the first empty one.
				if (scores[0] == 0) {
					highScoresMenu.addItem(1, 33, null);
				} else {
					for (int highscoreEntry = 0; highscoreEntry < 5; highscoreEntry++) {
						if (scores[highscoreEntry] == 0) {
							break;
						}
						addScoreLine(highScoresMenu, highscoreEntry);
					}
				}
				highScoresMenu.layout();
				highScoresMenu.listener = this;
				genericMenu = highScoresMenu;
				break;
			}
			case 10: {
				Menu soundMenu;
				(soundMenu = new Menu(getWidth() - 10, getHeight(), 0, -1)).anchor = 17;
				soundMenu.textX = soundMenu.width / 2;
				soundMenu.addItem(2, 41, null);
				// Id 21 turns sound on using soundSetting, and id 20 on the right command turns it
				// off.
				MenuEntry soundOnEntry;
				(soundOnEntry = new MenuEntry(3, 23, menu)).id = 21;
				soundMenu.leftCommand = soundOnEntry;
				soundMenu.rightCommand = new MenuEntry(3, 24, menu);
				soundMenu.rightCommand.id = 20;
				soundMenu.listener = this;
				soundMenu.layout();
				genericMenu = soundMenu;
				break;
			}
			case 13: {
				// Empty text page; showTextPage fills it and lays it out.
				Menu textPageMenu;
				(textPageMenu = new Menu(getWidth() - 20, getHeight(), 0, -1)).flags = 1280;
				textPageMenu.anchor = 20;
				textPageMenu.textX = 10;
				textPageMenu.rightCommand = new MenuEntry(3, 14, menu);
				genericMenu = textPageMenu;
				break;
			}
			case 14: {
				Menu profilesMenu = new Menu(getWidth() - 10, getHeight(), 0, -1);
				profilesMenu.flags |= 0x40000;
				profilesMenu.itemHeight = fontHeight + 6;
				profilesMenu.textX = (profilesMenu.width >> 1) + 5;
				// One entry per slot; ids 66 to 68 select the slot in onItemSelected.
				for (int slot = 0; slot < 3; slot++) {
					profilesMenu.addEntry(new MenuEntry(0, -1, getProfileName(slot)), 66 + slot);
				}
				profilesMenu.rightCommand = new MenuEntry(3, 14, mainMenu);
				profilesMenu.rightCommand.id = 64;
				profilesMenu.layout();
				profilesMenu.listener = this;
				genericMenu = profilesMenu;
				break;
			}
			case 15: {
				Menu deleteMenu;
				(deleteMenu = new Menu(getWidth() - 10, getHeight(), 0, -1)).itemHeight = fontHeight + 6;
				deleteMenu.textX = (deleteMenu.width >> 1) + 5;
				deleteMenu.addItem(1, 52, null);
				deleteMenu.leftCommand = new MenuEntry(3, 23, menu);
				deleteMenu.leftCommand.id = 62;
				deleteMenu.rightCommand = new MenuEntry(3, 24, menu);
				deleteMenu.layout();
				deleteMenu.listener = this;
				genericMenu = deleteMenu;
				break;
			}
			case 16: {
				Menu nameEntryMenu = new Menu(getWidth() - 10, getHeight(), 0, -1);
				nameEntryMenu.flags |= 0x20001;
				nameEntryMenu.anchor = 17;
				nameEntryMenu.textX = (mainMenu.width >> 1) + 5;
				nameEntryMenu.addItem(1, 49, null).font = 3;
				nameEntryMenu.addText(2, texts[53]);
				nameEntryMenu.leftCommand = new MenuEntry(0, 0, menu);
				nameEntryMenu.leftCommand.id = 60;
				nameEntryMenu.rightCommand = new MenuEntry(3, 14, menu);
				String profileName;
				// A slot still showing its default name, PROF plus the slot number, starts the
				// editor with "A" instead.
				if ((profileName = getProfileName(currentProfile)).equals("PROF" + currentProfile)) {
					profileName = "A";
				}
				// The x offset is minus half the width of seven 'W' characters in font 3; a
				// 10-pixel 'W' gives -70 >> 1 = -35.
				CodeEntry.open(null, -Painter.charWidth(3, 'W') * 7 >> 1, 20, profileName);
				nameEntryMenu.layout();
				nameEntryMenu.listener = this;
				genericMenu = nameEntryMenu;
				break;
			}
			case 17: {
				Menu profileMenu = new Menu(getWidth() - 10, getHeight(), 0, -1);
				profileMenu.flags |= 0x80000;
				profileMenu.itemHeight = fontHeight + 6;
				profileMenu.textX = (profileMenu.width >> 1) + 5;
				// Ids 58, 59 and 61 choose, rename and delete the current profile.
				profileMenu.addItem(0, 15, mainMenu).id = 58;
				profileMenu.addItem(0, 50, null).id = 59;
				profileMenu.addItem(0, 51, null).id = 61;
				profileMenu.rightCommand = new MenuEntry(0, 14, null);
				profileMenu.rightCommand.id = 65;
				profileMenu.layout();
				profileMenu.listener = this;
				genericMenu = profileMenu;
				break;
			}
			default:
				break;
		}
		return genericMenu;
	}

	/**
	 * Adds one score line as text; subclasses can override it to show more.
	 */
	public void addScoreLine(Menu menu, int index) {
		menu.addText(1, Integer.toString(scores[index]));
	}

	/**
	 * Listener for every menu built here; acts on the selected entry's id. The first call while
	 * seed is still zero seeds it from the clock and draws salt, so both hold values before the
	 * next save.
	 */
	public void onItemSelected(MenuEntry selected, Menu menu) {
		if (seed == 0) {
			seed = (int) System.currentTimeMillis();
			salt = GMIDlet.random(32);
		}

		if (selected == null) {
			return;
		}

		switch (selected.id) {
			case 3:
				setCurrentMenu(createMenu(9, menu));
				break;

			case 4:
				midlet.quit();
				break;

			case 5:
				setCurrentMenu(createMenu(2, menu));
				break;

			case 6:
				setCurrentMenu(mainMenu);
				// Ends the suspended game from the type 2 confirm menu.
				gameScreen.shutdown();
				gameScreen = null;
				break;

			case 7:
				setCurrentMenu(createMenu(3, menu));
				break;

			case 8:
				setFlag(3, selected.selection);
				break;

			// reload the texts for the chosen language
			case 10:
				if (languageCount > 1) {
					// Reloads texts and fonts for the chosen language and refreshes the open
					// settings menu so its labels change.
					languageIndex = (byte) selected.selection;
					loadTexts();
					Painter.loadFonts(getClass());
					fontHeight = GMIDlet.getFontHeight(0);
					currentMenu.refresh();
					onLanguageSet();
					onReset();
					break;
				}
				break;
			case 11:
				saveState();
				break;
			case 13:
				showTextPage(2, menu);
				break;
			case 14:
				showTextPage(3, menu);
				break;
			case 16:
				setCurrentMenu(null);
				// Resumes the suspended game: setCurrentMenu(null) switches state to 1, and phase
				// 5 restarts the game loop.
				phase = 5;
				Sound.play(GameScreen.gameMode == 0 ? 1 : 0);
				break;
			case 18:
				setCurrentMenu(createMenu(8, menu));
				break;
			case 19:
				openUrl(portalUrl);
				break;
			case 20:
				setFlag(3, 0);
				break;
			case 21:
				setFlag(3, soundSetting == 0 ? 2 : soundSetting);
				break;
			// Opens the demo URL from showDemoMessage; a failed request is ignored.
			case 24:
				try {
					midlet.platformRequest(demoUrl);
				} catch (Exception exception) {
				}
				setCurrentMenu(mainMenu);
				break;
			case 57:
			case 65:
				setCurrentMenu(createMenu(14, menu));
				break;
			case 58:
				savedProfile = currentProfile;
				setCurrentMenu((Menu) selected.target);
				saveState();
				break;
			case 59:
				setCurrentMenu(createMenu(16, menu));
				break;
			case 63:
				// After saving, execution continues into case 60, which stores the name again and
				// opens the profile list.
				profileNames[currentProfile] = CodeEntry.buildText();
				saveState();
			case 60:
				profileNames[currentProfile] = CodeEntry.buildText();
				setCurrentMenu(createMenu(14, menu));
				break;
			case 61:
				setCurrentMenu(createMenu(15, menu));
				break;
			case 62:
				// Marks the slot empty with the same single 0xFF byte that writeProfiles writes
				// for a slot with no data.
				profileData[currentProfile] = new byte[1];
				profileData[currentProfile][0] = -1;
				break;
			case 64:
				saveState();
				break;
			case 79:
				setCurrentMenu(createMenu(19, menu));
				break;
			default:
				// Ids 25 to 45 come from the language picker as 25 plus the language index;
				// choosing one loads and saves that language and continues to the welcome flow.
				if (selected.id >= 25 && selected.id <= 45) {
					if (languageCount > 1) {
						languageIndex = (byte) (selected.id - 25);
						loadTexts();
						Painter.loadFonts(getClass());
						fontHeight = GMIDlet.getFontHeight(0);
						onLanguageSet();
						onReset();
						saveState();
						
						showWelcomeMenu(true);
					}
					break;
				}
				// Ids from 66 pick a profile slot and open its actions menu.
				if (selected.id >= 66 && selected.id <= 76) {
					currentProfile = selected.id - 66;
					setCurrentMenu(createMenu(17, menu));
				}
				break;
		}
	}

	public void onLanguageSet() {
		
	}
	
	/**
	 * Stops sound, asks the platform to open the URL, waits 300 ms and returns to the main menu;
	 * request failures are ignored.
	 */
	private void openUrl(String urlString) {
		Sound.stop();
		try {
			midlet.platformRequest(urlString);
		} catch (Exception exception) {
		}
		try {
			Thread.sleep(300);
		} catch (Exception exception) {
		}
		setCurrentMenu(mainMenu);
	}

	/**
	 * Switches state to the menus.
	 */
	public final void setRunning(boolean shouldRun) {
		state = 2;
	}

	/**
	 * A non-null menu becomes current, moving from play, or from the failed state when it is the
	 * main menu, to the menus, and the main menu starts sound 0. Null hands the screen to the
	 * game: no menu is active, state becomes 1 and the game resumes, so gameScreen must exist.
	 */
	public final void setCurrentMenu(Menu menu) {
		if (menu != null) {
			currentMenu = menu;
			if (state == -1 && menu == mainMenu || state == 1) {
				state = 2;
			}
			currentMenu.refresh();
			if (menu == mainMenu) {
				Sound.play(0);
			}
		} else {
			Menu.active = null;
			state = 1;
			gameScreen.resume();
		}
	}

	/**
	 * Returns the slot the score landed in, or -1 if it did not qualify. A new entry shifts the
	 * lower ones down: with scores 150, 100, 0, 0, 0, inserting 120 takes slot 1 and carries 100
	 * into slot 2, giving 150, 120, 100, 0, 0 and returning 1; when all slots are full the lowest
	 * score falls off the end.
	 */
	public final int insertScore(int score, byte profile, byte dog) {
		int insertedAt = Integer.MAX_VALUE;
		// Only a positive score that beats the last slot, or any positive score while the last
		// slot is empty, is considered.
		if (score > 0 && (score > scores[4] || scores[4] == 0)) {
			// An entry with the same profile and dog is overwritten in place, even if the new score
			// is lower, and the list is not re-sorted afterwards.
			for (int slot = 0; slot < 5; slot++) {
				if (scores[slot] > 0
						&& scoreProfiles[slot] == profile
						&& scoreDogs[slot] == dog) {
					scores[slot] = score;
					return slot;
				}
			}
			for (int slot = 0; slot < 5; slot++) {
				if (score > scores[slot]) {
					int oldScore = scores[slot];
					scores[slot] = score;
					score = oldScore;
					byte oldProfile = scoreProfiles[slot];
					scoreProfiles[slot] = profile;
					profile = oldProfile;
					byte oldDog = scoreDogs[slot];
					scoreDogs[slot] = dog;
					dog = oldDog;
					insertedAt = Math.min(slot, insertedAt);
				}
			}
		}		
		return insertedAt == Integer.MAX_VALUE ? -1 : insertedAt;
	}

	/**
	 * If the canvas was hidden since the last call, blocks the worker in 100 ms waits until it is
	 * shown again and then returns true; in the menus it also schedules sound 0 for one second
	 * after the canvas reappeared.
	 */
	public final boolean checkPause() {
		if (hideTime > 0) {
			hideTime = 0;
			while (showTime <= 0) {
				synchronized (sleepLock) {
					try {
						sleepLock.wait(100);
					} catch (InterruptedException exception) {
					}
				}
			}
			if (state == 2) {
				if (gameScreen == null) {
					deadline = showTime + 1000;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Reads a short count followed by that many modified UTF-8 strings; each text file starts with
	 * such an array.
	 */
	public static final String[] readStringArray(DataInputStream input) throws IOException {
		String[] stringArray = new String[input.readShort()];
		for (int index = 0; index < stringArray.length; index++) {
			stringArray[index] = input.readUTF();
		}
		return stringArray;
	}

	/**
	 * Loads the string table for languageIndex from "/text__" + code + ".txt"; on any failure it
	 * retries once with language 0, and if that also fails texts may be left null.
	 */
	public static final synchronized void loadTexts() {
		try {
			DataInputStream dataInput = new DataInputStream(instance.getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));
			texts = null;
			texts = readStringArray(dataInput);
			instance.loadExtraTexts(dataInput);
			dataInput.close();
		} catch (Exception exception) {
			if (languageIndex != 0) {
				languageIndex = 0;
				loadTexts();
			}
		}
	}

	/**
	 * Reads the language codes from "/lang" and compacts them to those whose text file exists, so
	 * the first languageCount entries are usable. The rest of the stream is key and value string
	 * pairs read until the stream ends; portalURL is kept and demo turns DEMO on. Reaching the end
	 * always lands in the catch, which returns true only when no language was restored (index
	 * still -1) and more than one is available, after defaulting the index to 0.
	 */
	public final boolean loadLanguages() {
		DataInputStream dataInput = new DataInputStream(getClass().getResourceAsStream("/lang"));
		try {
			languageCodes = GMIDlet.readStrings(dataInput);
			languageCount = 0;
			DataInputStream dataInput2 = null;
			for (int index = 0; index < languageCodes.length; index++) {
				try {
					// A missing resource gives a null stream, so close throws and the code is
					// dropped.
					dataInput2 = new DataInputStream(getClass().getResourceAsStream("/text__" + languageCodes[index] + ".txt"));
					dataInput2.close();
					System.gc();
				} catch (Exception exception) {
					languageCodes[index] = null;
					continue;
				}
				languageCodes[languageCount++] = languageCodes[index];
			}
			while (true) {
				String key = dataInput.readUTF();
				String value = dataInput.readUTF();
				if ("portalURL".equals(key)) {
					portalUrl = value;
				}
				else if ("communityURL".equals(key)) {
				}
				else if ("demo".equals(key)) {
					DEMO = true;
				}
			}
		} catch (Exception exception) {
			if (languageIndex < 0) {
				languageIndex = 0;
				if (languageCount > 1) {
					return true;
				} else {
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * Skips message string-array blocks of the text file, each a short count of strings with short
	 * length prefixes, then shows the next block as a text page. Block 0 is the main texts table,
	 * so message 2 shows the third block and message 3 the fourth.
	 */
	private final void showTextPage(int message, Menu parentMenu) {
		try {
			DataInputStream dataInput = new DataInputStream(getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));
			Menu textPageMenu = createMenu(13, parentMenu);
			for (int i = 0; i < message; i++) {
				for (int j = dataInput.readShort(); j > 0; j--) {
					dataInput.skipBytes(dataInput.readShort());
				}
			}
			short lineCount = dataInput.readShort();
			if (DEMO && message == 3) {
				textPageMenu.addText(2, "DEMO");
			}
			for (int i = 0; i < lineCount; i++) {
				textPageMenu.addText(2, dataInput.readUTF());
			}
			// The about page also lists the version from the application descriptor.
			if (message == 3) {
				textPageMenu.addText(1, texts[25] + ": "
						+ midlet.getAppProperty("MIDlet-Version"));
			}
			dataInput.close();
			textPageMenu.layout();
			setCurrentMenu(textPageMenu);
		} catch (Exception exception) {
		}
	}

	/**
	 * Resets the table to two default entries, 150 and 100, and three empty slots; loadState calls
	 * it before and after reading so a bad record still leaves a usable table.
	 */
	public static final void initScores() {
		scores = new int[5];
		scoreProfiles = new byte[5];
		scoreDogs = new byte[5];
		scoreProfiles[0] = 3;
		scoreDogs[0] = 0;
		scores[0] = 150;
		scoreProfiles[1] = 4;
		scoreDogs[1] = 1;
		scores[1] = 100;
	}

	/**
	 * Appends the five score entries and writes the buffer as record 1 of store "op", adding that
	 * record when the store is empty. Closing a ByteArrayOutputStream has no effect on its
	 * contents, and closing the data stream flushes it, so toByteArray returns every written byte.
	 * Store errors are ignored.
	 */
	public static final void writeRecordStore(DataOutputStream output , ByteArrayOutputStream byteStream, boolean closeStreams) throws Exception {
		for (int scoreId = 0; scoreId < 5; scoreId++) {
			output.writeInt(scores[scoreId]);
			output.writeByte(scoreProfiles[scoreId]);
			output.writeByte(scoreDogs[scoreId]);
		}
		if (closeStreams) {
			byteStream.close();
			output.close();
		}
		byte[] temp = byteStream.toByteArray();
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("op", true);
			// The first record added to a new store gets id 1, which later saves overwrite.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(temp, 0, temp.length);
			}
			else {
				recordStore.setRecord(1, temp, 0, temp.length);
			}
		} catch (Exception err) {
		}
		finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			}
			catch (RecordStoreException err) {
			}
		}
	}

	/**
	 * Reads record 1 of "op" in saveState's field order and returns true when nothing could be
	 * read. If opening or reading the record fails, the store is deleted, input stays null and the
	 * first read throws, so only the default scores remain. A record that ends early keeps the
	 * fields read before the failure, while the score table is reset to its defaults.
	 */
	public final boolean loadState() {
		boolean firstRun = true;
		int failed = 0;
		RecordStore recordStore = null;
		DataInputStream input = null;
		try {
			recordStore = RecordStore.openRecordStore("op", false);
			input = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			firstRun = false;
		}
		catch (Exception err) {
			failed = 1;
		}
		finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				}
				catch (RecordStoreException err) {
				}
			}
			if (failed != 0) {
				try {
					RecordStore.deleteRecordStore("op");
				}
				catch (RecordStoreException err) {
				}
			}
		}
		initScores();
		try {
			flags = input.readByte();
			languageIndex = input.readByte();
			startTime = input.readLong();
			seed = input.readInt();
			salt = input.readInt();
			readProfiles(input);
			for (int i = 0; i < 5; i++) {
				scores[i] = input.readInt();
				scoreProfiles[i] = input.readByte();
				scoreDogs[i] = input.readByte();
			}
		}
		catch (Exception e) {
			initScores();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException err2) {
				}
			}
		}
		return firstRun;
	}

	/**
	 * Shows the demo text for the current language; with a demo URL the left command, id 24, opens
	 * it, and otherwise only a back command to the main menu is offered.
	 */
	public final void showDemoMessage() {
		Menu menu;

		(menu = new Menu(screenWidth - 10, screenHeight, - 1, -1)).flags = 256;
		menu.anchor = 17;
		menu.textX = screenWidth >> 1;
		loadDemoStrings();
		menu.addText(2, demoMessage);
		if (demoUrl != null) {
			MenuEntry urlEntry;
			(urlEntry = new MenuEntry(0, 23)).id = 24;
			menu.leftCommand = urlEntry;
			menu.rightCommand = new MenuEntry(3, 24, mainMenu);
		} else {
			menu.rightCommand = new MenuEntry(3, 14, mainMenu);
		}
		menu.listener = this;
		menu.layout();
		setCurrentMenu(menu);
	}

	/**
	 * Skips the language list in "/lang" and scans the entries after it for the demoMsg__ and
	 * demoURL__ keys with the lower-case language code; the scan stops when a read fails at the
	 * end of the stream, and a field stays null when its key is not found.
	 */
	private void loadDemoStrings() {
		InputStream inputStream = getClass().getResourceAsStream("/lang");
		try {
			DataInputStream dataInput;
			GMIDlet.readStrings(dataInput = new DataInputStream(inputStream));
			String messageKey = "demoMsg__" + languageCodes[languageIndex].toLowerCase();
			String urlKey = "demoURL__"
					+ languageCodes[languageIndex].toLowerCase();
			demoMessage = null;
			demoUrl = null;
			while (true) {
				String entryKey = dataInput.readUTF();
				if (messageKey.equals(entryKey)) {
					demoMessage = dataInput.readUTF();
				}
				if (urlKey.equals(entryKey)) {
					demoUrl = dataInput.readUTF();
				}
			}
		} catch (Exception exception) {
		}
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Reads what writeProfiles wrote: the saved slot byte, three names, then for each slot a short
	 * length and that many bytes; a zero length gives an empty array.
	 */
	private void readProfiles(DataInputStream input) throws IOException {

		savedProfile = input.readByte();
		for (int slot = 0; slot < 3; slot++) {
			profileNames[slot] = input.readUTF();
		}
		for (int slot = 0; slot < 3; slot++) {
			int profileSize = input.readShort();
			byte[] profile = new byte[profileSize];
			if (profileSize > 0) {
				input.readFully(profile);
			}
			profileData[slot] = profile;
		}
	}

	/**
	 * Null or empty names are written as empty strings, which getProfileName turns into defaults
	 * after the next load; a slot with no data is written as the single byte 0xFF.
	 */
	private void writeProfiles(DataOutputStream output) throws IOException {

		output.writeByte(savedProfile);
		for (int slot = 0; slot < 3; slot++) {

			String name = profileNames[slot];
			if (name == null || name.length() == 0) {
				output.writeUTF("");
			} else {
				output.writeUTF(name);
			}
		}

		for (int slot = 0; slot < 3; slot++) {
			byte[] profile = profileData[slot];

			if (profile == null) {
				profile = new byte[1];
				profile[0] = (byte) 0xff;
			}
			output.writeShort(profile.length);
			output.write(profile);
		}
	}

	/**
	 * Slots 3 and above return fixed built-in names; for slots 0 to 2 an empty name is replaced by
	 * PROF plus the slot number and stored, so it is saved later.
	 */
	public final String getProfileName(int slot) {

		if (slot >= 3) {
			if (slot == 3) {
				return "Mickey";
			}
			return "Minnie";
		}
		String profileName = profileNames[slot];

		if (profileName == null || profileName.length() == 0) {
			profileName = "PROF" + slot;
			profileNames[slot] = profileName;
		}
		return profileName;
	}

	/**
	 * Hook run before the level loads; empty here.
	 */
	public void onEnterGame() {
	}

	/**
	 * Hook run when a game finishes, before the state is saved; empty here.
	 */
	public void onLeaveGame() {
	}
	
	
	// call repaint (repaint done = false)
	public final void requestRepaint() {
		// serviceRepaints blocks until the paint has run, so the worker's next pass starts only
		// after drawing is finished.
		repaintDone = false;
		repaint();
		serviceRepaints();
	}
}
