import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds, played through MIDP's javax.microedition.media.
 *
 * Sound block, the end of "/l" (read by load):
 *   u1 count
 *   count times:
 *     u2 length   big-endian, unsigned
 *     u1[length]  a standard MIDI file (audio/midi); length 0 = no sound for that id
 * Ids: 0 menu music, 1 world music (both loop), 2 and 3 script jingles (played once).
 *
 * Sounds play only while sound is on (GameCanvas.hasFlag(3) != 0). A player that fails is
 * dropped silently and never stops the game.
 */
public final class Sound {

	private static byte[][] sounds;
	private static Player player;

	/** Reads the sound block; never throws (a broken block leaves the sounds read so far). */
	public static void load(DataInputStream in) {
		try {
			// The array is made before the entries are read, so a block cut short keeps the
			// earlier sounds and leaves the rest null.
			int count = in.readUnsignedByte();
			sounds = new byte[count][];
			for (int i = 0; i < count; i++) {
				int length = in.readUnsignedShort();
				if (length > 0) {
					byte[] data = new byte[length];
					in.readFully(data);
					sounds[i] = data;
				}
			}
		} catch (Throwable t) {
		}
	}

	/** Stops the current sound and starts sound id, if sound is on. */
	public static synchronized void play(int id) {
		// Runs even when sound is off, so any play call silences what was playing.
		stop();
		if (GameCanvas.hasFlag(3) == 0 || sounds == null || id < 0 || id >= sounds.length || sounds[id] == null) {
			return;
		}
		try {
			Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
			// Stored before realize so the catch's stop() closes a half-started player.
			player = p;
			p.realize();
			p.prefetch();
			// Ids 0 and 1 loop forever (-1); the others play once.
			if (id < 2) {
				p.setLoopCount(-1);
			}
			p.start();
		} catch (Throwable t) {
			stop();
		}
	}

	public static synchronized void stop() {
		Player p = player;
		// Cleared before close, so a close that fails leaves no stale player behind.
		player = null;
		if (p != null) {
			try {
				p.close();
			} catch (Throwable t) {
			}
		}
	}
}
