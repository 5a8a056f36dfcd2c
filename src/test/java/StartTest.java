import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The MIDlet started on an empty record store, played through its keys up to the main menu, then
 * paused and resumed by the phone in that menu and in play.
 */
public class StartTest {

	@Test(timeout = 60000)
	public void firstStartGoesFromLanguagePickerToMainMenu() throws Exception {
		// The save is deleted so startApp sees a first start and shows the language picker.
		GMIDlet midlet = Phone.startWithoutSave();
		midlet.startApp();
		// instance is set by startApp; the MIDlet makes the DogCareScreen subclass.
		final GameCanvas canvas = GameCanvas.instance;
		assertTrue(canvas instanceof DogCareScreen);

		// The canvas thread loads the resources, ends the splash and shows the language picker.
		await(() -> canvas.state == 2 && canvas.currentMenu != null);
		Menu picker = canvas.currentMenu;
		assertTrue((picker.flags & GameCanvas.FLAGS_LIST_BACKGROUND) != 0);
		// Two languages; entry 25 is selected first, and key 6 moves to 26.
		assertEquals(2, picker.entries.size());
		assertEquals(25, picker.selectedEntry.id);
		assertNotNull(canvas.mainMenu);
		assertNotNull(canvas.optionsMenu);

		press(canvas, 6);
		await(() -> canvas.currentMenu.selectedEntry.id == 26);
		press(canvas, 20);
		// German chosen: texts of language 1 and the name entry of the first profile.
		await(() -> GameCanvas.languageIndex == 1 && canvas.currentMenu != picker);
		// Bit 0x20000 marks the name entry menu.
		assertTrue((canvas.currentMenu.flags & 0x20000) != 0);
		assertNotNull(GameCanvas.texts);

		// Left soft key: the name is stored, then the sound question; its left soft key turns the
		// sound on and opens the main menu.
		Menu nameEntry = canvas.currentMenu;
		press(canvas, 21);
		await(() -> canvas.currentMenu != nameEntry);
		Menu soundQuestion = canvas.currentMenu;
		press(canvas, 21);
		await(() -> canvas.currentMenu != soundQuestion);
		assertSame(canvas.mainMenu, canvas.currentMenu);
		// Flag mask 3 now reads as set: sound on.
		assertEquals(1, GameCanvas.hasFlag(3));
		assertEquals(2, canvas.state);

		// The language was saved: the stored state is not a first start.
		assertFalse(canvas.loadState());
		assertEquals(1, GameCanvas.languageIndex);

		// The phone pauses and resumes the MIDlet: the menu comes back and takes keys (Play, the
		// first dog); in play the pause opens the options menu, whose Continue plays on.
		midlet.pauseApp();
		midlet.startApp();
		press(canvas, 20);
		await(() -> canvas.currentMenu.selectedEntry != null && canvas.currentMenu.selectedEntry.id == 1000);
		press(canvas, 20);
		await(() -> canvas.phase == 5);
		midlet.pauseApp();
		// Pausing sets showTime to 0.
		assertEquals(0, canvas.showTime);
		midlet.startApp();
		await(() -> canvas.currentMenu == canvas.optionsMenu);
		// The options menu opened by the resume starts on entry 16, Continue.
		assertEquals(16, canvas.currentMenu.selectedEntry.id);
		press(canvas, 20);
		await(() -> canvas.phase == 5 && Menu.active == null);
	}

	/**
	 * Press and release come back to back with no pause; these menus act on the press.
	 */
	private static void press(GameCanvas canvas, int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		while (!condition.getAsBoolean()) {
			// Polls every 20 ms; the test's timeout ends a wait that never holds.
			Thread.sleep(20);
		}
	}
}
