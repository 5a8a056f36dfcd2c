/*
 * Checks GameCanvas's score table, option flags and save to the record store, each time against a
 * fresh store. Every test runs after setUp has deleted "op" and reset the scores. So loadState
 * sees a first start, and the table holds only its two default entries, 150 and 100.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.Test;

/** Scores, option flags and the saved state in the record store "op". */
public class StateTest {

	private GameCanvas canvas;

	@Before
	public void setUp() throws Exception {
		// Phone.start() returns the same MIDlet and memory record store for every test, so
		// deleting "op" here keeps one test's save out of the next.
		canvas = new GameCanvas(Phone.start());
		try {
			RecordStore.deleteRecordStore("op");
		} catch (RecordStoreException e) {
			// nothing saved yet
		}
		GameCanvas.initScores();
	}

	@Test
	public void insertScoreKeepsTheBestFive() {
		// 150, 100 (kinds 3, 4; levels 0, 1) to start with.
		assertEquals(1, canvas.insertScore(120, (byte) 1, (byte) 2));
		// 120 lands at index 1; the 100 below it moves down with its profile and dog, so index 2
		// now reads profile 4, dog 1.
		assertArrayEquals(new int[] { 150, 120, 100, 0, 0 }, GameCanvas.scores);
		assertEquals(1, GameCanvas.scoreProfiles[1]);
		assertEquals(4, GameCanvas.scoreProfiles[2]);
		assertEquals(1, GameCanvas.scoreDogs[2]);
		// Same profile and dog: overwritten in place, even when lower.
		assertEquals(1, canvas.insertScore(110, (byte) 1, (byte) 2));
		assertArrayEquals(new int[] { 150, 110, 100, 0, 0 }, GameCanvas.scores);
		// Zero is refused with -1; 90 then goes in after 100, at index 3.
		assertEquals(-1, canvas.insertScore(0, (byte) 5, (byte) 5));
		assertEquals(3, canvas.insertScore(90, (byte) 5, (byte) 5));
		assertEquals(0, canvas.insertScore(200, (byte) 6, (byte) 6));
		assertArrayEquals(new int[] { 200, 150, 110, 100, 90 }, GameCanvas.scores);
		// The table holds five; 80 is below the last of them, 90, so it is refused.
		assertEquals(-1, canvas.insertScore(80, (byte) 7, (byte) 7));
	}

	@Test
	public void setFlagReplacesTheMaskedBits() {
		GameCanvas.flags = 0;
		// With mask 3 the value replaces the masked bits: value 2 sets bit 2 only.
		GameCanvas.setFlag(3, 2);
		assertEquals(2, GameCanvas.flags);
		assertEquals(1, GameCanvas.hasFlag(3));
		assertEquals(0, GameCanvas.hasFlag(1));
		// Any other flag is set whole by a nonzero value.
		GameCanvas.setFlag(8 | 16, 1);
		assertEquals(2 | 8 | 16, GameCanvas.flags);
		GameCanvas.setFlag(8, 0);
		assertEquals(2 | 16, GameCanvas.flags);
		GameCanvas.setFlag(3, 0);
		assertEquals(16, GameCanvas.flags);
		assertEquals(0, GameCanvas.hasFlag(3));
	}

	@Test
	public void saveStateAndLoadStateRoundTrip() {
		// True on the empty store, meaning a first start, with the default scores in place.
		assertTrue(canvas.loadState());
		assertArrayEquals(new int[] { 150, 100, 0, 0, 0 }, GameCanvas.scores);

		GameCanvas.flags = 1 | 16;
		GameCanvas.languageIndex = 1;
		canvas.insertScore(120, (byte) 1, (byte) 2);
		canvas.profileNames[1] = "REX";
		canvas.profileData[0] = new byte[] { 3, 0, 0 };
		canvas.savedProfile = 2;
		canvas.saveState();
		// A second save overwrites the first.
		canvas.profileNames[2] = "BELLO";
		canvas.saveState();

		// A new canvas, with flags and scores reset, so every value checked below must come from
		// the record store.
		GameCanvas loaded = new GameCanvas(Phone.midlet);
		GameCanvas.flags = 0;
		GameCanvas.initScores();
		assertFalse(loaded.loadState());
		assertEquals(1 | 16, GameCanvas.flags);
		assertEquals(1, GameCanvas.languageIndex);
		assertArrayEquals(new int[] { 150, 120, 100, 0, 0 }, GameCanvas.scores);
		assertEquals(2, GameCanvas.scoreDogs[1]);
		assertEquals(2, loaded.savedProfile);
		// Slot 0 was never named and comes back as an empty string.
		assertArrayEquals(new String[] { "", "REX", "BELLO" }, loaded.profileNames);
		assertArrayEquals(new byte[] { 3, 0, 0 }, loaded.profileData[0]);
		// An empty slot is stored as the single byte 0xFF.
		assertArrayEquals(new byte[] { -1 }, loaded.profileData[1]);
	}
}
