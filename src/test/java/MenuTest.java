/*
 * Checks Menu's key handling, listener calls and text wrapping against the menu built in setUp: a
 * text line, a plain line, an option line, and a line that opens a second menu. The canvas
 * subclass records each entry handed to onItemSelected in selected, so tests count and inspect
 * those calls. Keys go to handleKey as plain numbers: 1 and 6 move up and down, 2 and 5 change the
 * option, 20 fires, and 21 and 22 are the soft keys. The score test builds its own screen and
 * loads languages, texts and scores first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Menu key handling and text wrapping, with a canvas that records what the menu hands it. */
public class MenuTest {

	private final Vector<MenuEntry> selected = new Vector<MenuEntry>();
	private GameCanvas canvas;
	private Menu menu;
	private Menu target;
	private MenuEntry a;
	private MenuEntry option;
	private MenuEntry opener;

	@Before
	public void setUp() throws Exception {
		canvas = new GameCanvas(Phone.start()) {
			public void onItemSelected(MenuEntry e, Menu m) {
				selected.addElement(e);
			}
		};
		target = new Menu(230, 320, 0, -1);
		menu = new Menu(230, 320, 0, -1);
		menu.listener = canvas;
		menu.addItem(1, "title");
		a = menu.addItem(0, "a");
		option = menu.addImage(0, null);
		option.options = new int[] { 0, 1, 2 };
		opener = menu.addItem(3, -1, target);
		// Before any key, the first selectable line, a, is already selected, so the title text
		// line at index 0 is skipped.
		menu.layout();
	}

	@Test
	public void upAndDownSkipTextLinesAndWrap() {
		assertSame(a, menu.selectedEntry);
		menu.handleKey(1);
		assertSame(opener, menu.selectedEntry);
		menu.handleKey(6);
		assertSame(a, menu.selectedEntry);
		menu.handleKey(6);
		assertSame(option, menu.selectedEntry);
		// The index counts the text line too: title 0, a 1, option 2.
		assertEquals(2, menu.selectedIndex);
		assertEquals(0, selected.size());
	}

	@Test
	public void leftAndRightCycleTheOptionAndTellTheListener() {
		menu.handleKey(6);
		menu.handleKey(5);
		assertEquals(1, option.selection);
		menu.handleKey(2);
		// From 1, two steps left go to 0 and then wrap to the last option, 2.
		menu.handleKey(2);
		assertEquals(2, option.selection);
		// Each change of option is one listener call, so three keys make three calls.
		assertEquals(3, selected.size());
		assertSame(option, selected.lastElement());
		// A line without options ignores left and right.
		menu.handleKey(6);
		menu.handleKey(5);
		assertEquals(3, selected.size());
	}

	@Test
	public void fireAndSoftKeysActivateAndOpenTargets() {
		MenuEntry back = new MenuEntry(3, 14, target);
		back.id = 64;
		menu.leftCommand = new MenuEntry(0, 23);
		menu.rightCommand = back;

		// A left command without id and target stands for the selected line.
		menu.handleKey(21);
		assertSame(a, selected.lastElement());
		menu.handleKey(20);
		assertSame(a, selected.lastElement());
		assertEquals(null, canvas.currentMenu);

		menu.handleKey(22);
		assertSame(back, selected.lastElement());
		assertSame(target, canvas.currentMenu);

		canvas.currentMenu = null;
		// Key 1 from a wraps up to opener, and firing it opens target just as the back command
		// did.
		menu.handleKey(1);
		menu.handleKey(20);
		assertSame(opener, selected.lastElement());
		assertSame(target, canvas.currentMenu);
		assertSame(target, Menu.active);
		assertEquals(4, selected.size());
	}

	@Test
	public void scoreLineShowsItsPointsUnderRankAndName() throws Exception {
		DogCareScreen scores = new DogCareScreen(Phone.start());
		scores.loadLanguages();
		GameCanvas.loadTexts();
		GameCanvas.initScores();
		MenuEntry first = (MenuEntry) scores.createMenu(9, null).entries.elementAt(0);
		assertTrue(first.getLabel().startsWith("1. Mickey "));
		assertEquals("150", first.getOption());
		assertEquals(2 * GMIDlet.getFontHeight(3), first.height);
	}

	@Test
	public void wrapTextBreaksAtSpacesAndLineBreaks() {
		// The line width is exactly that of "aaa bbb" in font 0, so the pair fits and one pixel
		// less splits it.
		int width = width("aaa bbb");
		assertArrayEquals(new String[] { "aaa bbb", "ccc" }, Menu.wrapText("aaa bbb ccc", width, 0));
		assertArrayEquals(new String[] { "aaa", "bbb" }, Menu.wrapText("aaa bbb", width - 1, 0));
		// A word wider than the line stays whole; an empty paragraph is an empty line.
		assertArrayEquals(new String[] { "aaaaaaaaaa", "", "b" }, Menu.wrapText("aaaaaaaaaa\n\nb", width, 0));
		assertEquals(0, Menu.wrapText(null, width, 0).length);
	}

	private static int width(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			w += Painter.charWidth(0, s.charAt(i));
		}
		return w;
	}
}
