import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * A new player's first round through the keys: dog choice, the home room, a walk to the food bowl,
 * the kitchen (level 10) played out, back home, quit (saved) and continue (restored).
 */
public class PlayTest {

	/** The food bowl: object 1 of Levels.OBJECTS (home, kind 10), at Levels.PLACES[1]. */
	static final int BOWL = 1, BOWL_X = 300, BOWL_Y = 110;

	/**
	 * A fresh canvas per test; GameCanvas statics such as currentLevel and stats are still shared
	 * across tests.
	 */
	private DogCareScreen canvas;

	@Test(timeout = 60000)
	public void newDogPlaysTheKitchenAndIsSavedAndRestored() throws Exception {
		GMIDlet midlet = Phone.startWithoutSave();
		// A canvas of its own, so that StartTest's start of the MIDlet stays a first start.
		canvas = new DogCareScreen(midlet);
		canvas.launch();
		// On an empty store, the first menu with a list background is the language picker.
		await(() -> canvas.state == 2 && canvas.currentMenu != null
				&& (canvas.currentMenu.flags & GameCanvas.FLAGS_LIST_BACKGROUND) != 0);
		next(20); // English, then the name entry
		next(21); // the name, then the sound question
		next(22); // no sound: the main menu
		assertSame(canvas.mainMenu, canvas.currentMenu);
		GameScreen gs = play();
		assertEquals(canvas.homeLevel, GameCanvas.currentLevel);
		assertNotNull(gs.viewSprite);
		// The start script shows the welcome text and makes the objects usable.
		await(() -> gs.menuItems != null);
		// Each fire press closes one text; more texts can follow, so the loop runs until none is
		// left.
		while (gs.menuItems != null) {
			press(20);
		}
		// Object entries pack fields: bits 26-28 hold the level, bits 22-25 the kind, and bits
		// 11-21 become nonzero once the start script makes the object usable (mask 0x3FF800).
		int bowl = GameScreen.objectTable[BOWL];
		assertEquals(GameCanvas.currentLevel, bowl >> 26 & 7);
		assertEquals(10, bowl >> 22 & 15);
		assertTrue((bowl & 0x3FF800) != 0);
		// Five stats from index 0, all 25 for a new dog; in the kitchen the five from index 5 show
		// the same values.
		assertArrayEquals(new short[] { 25, 25, 25, 25, 0 }, slice(GameScreen.stats, 0));

		// The cursor onto the bowl (cursor animation 2: an object of a mini-game under it), fire.
		hold(5, () -> gs.viewSprite.x >= BOWL_X - 4);
		// Key 5 is held until x reaches BOWL_X - 4, then key 1 until y is at most BOWL_Y - 10,
		// which puts the cursor on the bowl.
		hold(1, () -> gs.viewSprite.y <= BOWL_Y - 10);
		await(() -> gs.viewSprite.animation == 2);
		// At home the companion walks for the dog (GameScreen.companionWalks), elsewhere the dog.
		assertTrue(gs.companionWalks);
		MenuItem walker = gs.companionSprite;
		// walk[0] is the closest distance so far and walk[1] the number of polls that got closer;
		// they are arrays so the lambda can change them.
		int[] walk = { distance(walker), 0 };
		int start = walk[0];
		press(20);
		// The bowl's trigger starts its script, whose level change enters the kitchen.
		await(() -> {
			// Steps are counted only in mode 0, before the kitchen replaces the room.
			if (GameScreen.gameMode == 0 && distance(walker) < walk[0]) {
				walk[0] = distance(walker);
				walk[1]++;
			}
			return GameScreen.gameMode != 0;
		});
		// More than five closer polls and an end within 60 (Manhattan distance) of the bowl: the
		// walker walked there and did not jump.
		assertTrue("steps " + walk[1], walk[1] > 5);
		assertTrue("left " + walk[0] + " of " + start, walk[0] < 60);
		assertEquals(10, GameScreen.gameMode);
		assertEquals(10, GameCanvas.currentLevel);
		assertArrayEquals(new short[] { 25, 25, 25, 25, 0 }, slice(GameScreen.stats, 5));

		// No key in play: the round runs out (the food starts hidden), then its texts close. The dog
		// stays on the middle lane: a food (GameScreen.actors) drawn falling onto it is caught.
		Field actors = GameScreen.class.getDeclaredField("actors");
		actors.setAccessible(true);
		MenuItem[] loaded;
		// actors is private and filled during loading; waiting for its last slot avoids reading a
		// half-filled array.
		while ((loaded = (MenuItem[]) actors.get(gs)) == null || loaded[loaded.length - 1] == null) {
			Thread.sleep(5);
		}
		MenuItem[] food = loaded;
		boolean[] falling = new boolean[food.length];
		int[] onDog = { 0 };
		await(() -> {
			if (GameScreen.gameMode == 0) {
				return true;
			}
			for (int i = 0; i < food.length; i++) {
				MenuItem f = food[i], dog = gs.playerSprite;
				// A food counts once, on the poll where it first shows falling (drawMode 2) while
				// overlapping the dog horizontally; falling[] holds the previous poll.
				if (f.visible && f.drawMode == 2 && !falling[i] && f.x + f.getLeft() < dog.x + dog.getRight()
						&& dog.x + dog.getLeft() < f.x + f.getRight()) {
					onDog[0]++;
				}
				falling[i] = f.visible && f.drawMode == 2;
			}
			// Fire closes the round's texts and the state 5 screen, so the loop reaches mode 0
			// without other keys.
			if (gs.menuItems != null || GameScreen.state == 5) {
				press(20);
			}
			return false;
		});
		assertEquals(canvas.homeLevel, GameCanvas.currentLevel);
		// The home room's clip, kept over the round, went into savedClip and not into the unset markers.
		assertArrayEquals(new int[] { -1, -1, 999999, 999999 }, GameScreen.defaultClip);
		// The return script puts the walker below the bowl, out of its trigger.
		await(() -> gs.companionSprite.x == BOWL_X && gs.companionSprite.y == BOWL_Y + 50);
		// Kitchen (Levels.game(10)): energy -2; a loss (energy 75 or less) takes the happiness
		// change 12; food +12 and 10 points a catch; cleanliness -3 a near miss.
		short[] stats = GameScreen.stats;
		int points = gs.totalPoints;
		// 10 points a catch: with 3 catches, points are 30 and stats[1] is min(100, 25 + 12 * 30 /
		// 10) = 61.
		assertEquals(10 * onDog[0], points);
		// 25 - 2 energy.
		assertEquals(23, stats[0]);
		assertEquals(Math.min(100, 25 + 12 * points / 10), stats[1]);
		// 25 - 12 for the loss.
		assertEquals(13, stats[2]);
		// Near misses are not counted here, so only an upper bound is checked.
		assertTrue(stats[3] <= 25);

		// Options, quit: the dog's slot goes into the profile and the record store.
		press(21);
		await(() -> canvas.currentMenu == canvas.optionsMenu);
		// Copied before quitting, so the check after loading never compares the array with itself.
		stats = GameScreen.stats.clone();
		short[] places = { (short) gs.playerSprite.x, (short) gs.playerSprite.y, (short) gs.companionSprite.x,
				(short) gs.companionSprite.y };
		quit();
		byte[] saved = canvas.profileData[canvas.savedProfile];
		assertTrue(saved.length > 9);
		// With the slot cleared, the bytes can only come back from the record store; false means
		// the store holds a saved state.
		canvas.profileData[canvas.savedProfile] = null;
		assertFalse(canvas.loadState());
		assertArrayEquals(saved, canvas.profileData[canvas.savedProfile]);

		// Play, the same dog: the saved room, stats, points and places come back.
		GameScreen again = play();
		assertNotSame(gs, again);
		assertEquals(canvas.homeLevel, GameCanvas.currentLevel);
		assertArrayEquals(stats, GameScreen.stats);
		assertEquals(points, again.totalPoints);
		// Positions are kept per level, two shorts each: x at 2 * level, y at 2 * level + 1.
		int c = GameCanvas.currentLevel * 2;
		assertArrayEquals(places, new short[] { GameScreen.playerPositions[c], GameScreen.playerPositions[c + 1],
				GameScreen.companionPositions[c], GameScreen.companionPositions[c + 1] });
		press(21);
		await(() -> canvas.currentMenu == canvas.optionsMenu);
		quit();
	}

	/**
	 * The demo: the /lang of MakeResources' demo build in place of the full game's; one dog, and
	 * the door to the garden (object 3, Levels.PLACES[3]) leaves the game for the demo message,
	 * whose Yes hands its address to the phone and goes back to the main menu.
	 */
	@Test(timeout = 60000)
	public void demoEndsAtTheDoorToTheGarden() throws Exception {
		// The demo lang replaces target/classes/lang for this test only; the full bytes read first
		// are written back in finally so later tests get the full game.
		File dir = Files.createTempDirectory("demo").toFile();
		// The java launcher runs the single source file directly; any exit code other than 0 fails
		// the test before lang is touched.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "src/build/MakeResources.java",
				"src/data", dir.getPath(), "demo").inheritIO().start().waitFor());
		File lang = new File("target/classes/lang");
		byte[] full = Files.readAllBytes(lang.toPath());
		Files.copy(new File(dir, "lang").toPath(), lang.toPath(), StandardCopyOption.REPLACE_EXISTING);
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
		try {
			canvas = new DogCareScreen(Phone.startWithoutSave());
			canvas.launch();
			await(() -> canvas.state == 2 && canvas.currentMenu != null
					&& (canvas.currentMenu.flags & GameCanvas.FLAGS_LIST_BACKGROUND) != 0);
			next(20);
			next(21);
			next(22);
			GameScreen gs = play();
			// DEMO is static, so finally clears it for the tests that follow.
			assertTrue(GameCanvas.DEMO);
			assertEquals(1, canvas.unlockedDogs);
			await(() -> gs.menuItems != null);
			while (gs.menuItems != null) {
				press(20);
			}
			// Keys 5 and 6 move the cursor to x 446 or more and y 200 or more, onto the garden
			// door.
			hold(5, () -> gs.viewSprite.x >= 446);
			hold(6, () -> gs.viewSprite.y >= 200);
			// Cursor animation 4: a door under it.
			await(() -> gs.viewSprite.animation == 4);
			press(20);
			await(() -> GameCanvas.gameScreen == null && canvas.currentMenu.leftCommand != null);
			assertEquals(24, canvas.currentMenu.leftCommand.id);
			assertNotNull(GameCanvas.demoMessage);
			assertEquals("http://www.example.com/dogcare", GameCanvas.demoUrl);
			next(21);
			assertSame(canvas.mainMenu, canvas.currentMenu);
		} finally {
			Files.write(lang.toPath(), full);
			GameCanvas.DEMO = false;
		}
	}

	/** Main menu: Play, the first dog; waits for the home room in play. */
	private GameScreen play() throws InterruptedException {
		// The main menu opens on entry 12 (Play); the next menu opens on entry 1000, the first
		// dog.
		assertEquals(12, canvas.currentMenu.selectedEntry.id);
		next(20);
		assertEquals(1000, canvas.currentMenu.selectedEntry.id);
		GameScreen old = GameCanvas.gameScreen;
		press(20);
		// Every Play makes a new GameScreen, so comparing it with the old one tells a fresh room
		// from the last one.
		await(() -> canvas.state == 1 && GameCanvas.gameScreen != null && GameCanvas.gameScreen != old);
		assertEquals(0, GameScreen.gameMode);
		GameScreen gs = GameCanvas.gameScreen;
		assertNotNull(gs.playerSprite);
		assertNotNull(gs.companionSprite);
		return gs;
	}

	/** From the options menu: its last line (quit), then yes; ends at the main menu. */
	private void quit() throws InterruptedException {
		// Key 6 moves the selection down to entry 5, the quit line.
		while (canvas.currentMenu.selectedEntry.id != 5) {
			press(6);
		}
		next(20);
		// Fire opens the quit question, and the left soft key (21) answers yes.
		press(21);
		await(() -> canvas.currentMenu == canvas.mainMenu && GameCanvas.gameScreen == null);
	}

	static int distance(MenuItem m) {
		return Math.abs(m.x - BOWL_X) + Math.abs(m.y - BOWL_Y);
	}

	static short[] slice(short[] a, int from) {
		short[] s = new short[5];
		System.arraycopy(a, from, s, 0, 5);
		return s;
	}

	/** A key pressed in a menu, then waits for the next menu. */
	private void next(int key) throws InterruptedException {
		Menu menu = canvas.currentMenu;
		press(key);
		await(() -> canvas.currentMenu != menu);
	}

	private void press(int key) throws InterruptedException {
		canvas.keyPressed(key);
		// The pauses let the canvas thread see the press and the release as separate key states.
		Thread.sleep(100);
		canvas.keyReleased(key);
		Thread.sleep(60);
	}

	/** Holds a key down until the condition holds. */
	private void hold(int key, Condition until) throws InterruptedException {
		canvas.keyPressed(key);
		await(until);
		canvas.keyReleased(key);
	}

	static void await(Condition condition) throws InterruptedException {
		while (!condition.holds()) {
			// There is no limit here; the test's timeout ends a wait that never holds.
			Thread.sleep(5);
		}
	}

	interface Condition {
		boolean holds() throws InterruptedException;
	}
}
