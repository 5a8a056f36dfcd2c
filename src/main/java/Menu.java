import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen of MenuEntry lines with a left and a right soft-key command. The lines are laid out in
 * a list area at the top of the screen; the commands are drawn in the corners below it.
 */
public class Menu {

	// Space above and below the lines of a text page.
	private static final int PAGE_MARGIN = 4;

	public static GameCanvas controller;
	// The menu shown; null while the game is played.
	public static Menu active;

	public int width;
	public int height;
	// x of the text column, absolute.
	public int textX;
	// Graphics anchor of the texts.
	public int anchor = 17;
	// Anchor passed to drawItemFrame; -1 means the same as anchor.
	public int itemAnchor = -1;
	public int flags;
	// Least height of a line.
	public int itemHeight;
	// Height of the area the lines are laid out and scrolled in.
	public int listHeight;
	public int layoutType;
	public MenuEntry leftCommand;
	public MenuEntry rightCommand;
	public GameCanvas listener;
	public Vector entries = new Vector();
	public int selectedIndex;
	public MenuEntry selectedEntry;

	private int contentHeight;
	private int scrollY;

	public Menu(int width, int height, int layoutType, int rowHeight) {
		this.width = width;
		this.height = height;
		this.layoutType = layoutType;
		textX = width / 2;
		// A rowHeight of 0 or less uses the height of font 0 plus 6.
		itemHeight = rowHeight > 0 ? rowHeight : GMIDlet.getFontHeight(0) + 6;
		// Below the list there is room for the soft-key commands.
		listHeight = height - (GMIDlet.getFontHeight(0) + 6) - GMIDlet.getFontHeight(3);
	}

	public void addEntry(MenuEntry e, int id) {
		e.id = id;
		entries.addElement(e);
	}

	public MenuEntry addItem(int type, int textId, Menu target) {
		MenuEntry e = new MenuEntry(type, textId, target);
		entries.addElement(e);
		return e;
	}

	public MenuEntry addItem(int type, String text) {
		MenuEntry e = new MenuEntry(type, -1, text);
		entries.addElement(e);
		return e;
	}

	public MenuEntry addImage(int type, Image img) {
		MenuEntry e = new MenuEntry(type, (int[]) null, img);
		entries.addElement(e);
		return e;
	}

	public void addText(int type, String text) {
		addItem(type, text);
	}

	public void addTitle(int type, String text) {
		addItem(type, text);
	}

	public void layout() {
		measure();
		selectedIndex = 0;
		selectedEntry = null;
		selectFirst();
		scrollY = 0;
		ensureVisible();
	}

	// Measures again, for example after a language change, and keeps the selected line.
	public void refresh() {
		measure();
		// Flag 0x100 marks a text page: nothing is ever selected and up and down scroll.
		if ((flags & 0x100) != 0) {
			selectedEntry = null;
		} else {
			// The selected line is found again by identity; failing that, the old index if still
			// selectable; else the first selectable line.
			int index = selectedEntry != null ? entries.indexOf(selectedEntry) : -1;
			if (index < 0 && selectedIndex >= 0 && selectedIndex < entries.size()
					&& isSelectable((MenuEntry) entries.elementAt(selectedIndex))) {
				index = selectedIndex;
			}
			if (index < 0) {
				selectedEntry = null;
				selectFirst();
			} else {
				selectedIndex = index;
				selectedEntry = (MenuEntry) entries.elementAt(index);
			}
		}
		ensureVisible();
		active = this;
	}

	/**
	 * Draws the visible lines, calling drawItemFrame before each with the origin at (textX, top
	 * of the line), then the commands. The origin is left at the end of the lines, at the screen
	 * centre in x for a menu with flag 1 and at 0 otherwise.
	 */
	public void paint(Graphics g) {
		int screenWidth = GameCanvas.screenWidth;
		// translate is relative, so subtracting the current translation returns to the screen
		// origin.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Clipping is only needed when the lines do not fit; the old clip is restored after.
		boolean clipped = maxScroll() > 0;
		if (clipped) {
			g.clipRect(0, 0, screenWidth, listHeight);
		}
		int frameAnchor = itemAnchor < 0 ? anchor : itemAnchor;
		int y = firstY();
		int count = entries.size();
		for (int i = 0; i < count; i++) {
			MenuEntry e = (MenuEntry) entries.elementAt(i);
			int rowTop = y;
			// y moves on before the visibility test, so skipped lines still keep the later lines
			// in place.
			y += e.top + e.height;
			// A line wholly above the list area or wholly below it is not drawn.
			if (clipped && (y <= 0 || rowTop >= listHeight)) {
				continue;
			}
			g.translate(textX - g.getTranslateX(), rowTop - g.getTranslateY());
			if (controller != null) {
				controller.drawItemFrame(g, frameAnchor, this, e, e == selectedEntry);
			}
			drawEntry(g, e);
		}
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		if (clipped) {
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		drawCommand(g, leftKey(), 2, Graphics.BOTTOM | Graphics.LEFT);
		drawCommand(g, rightCommand, screenWidth - 2, Graphics.BOTTOM | Graphics.RIGHT);
		g.translate((flags & 1) != 0 ? screenWidth >> 1 : 0, y);
	}

	public void handleKey(int key) {
		switch (key) {
			// 1, 6, 2 and 5 are Canvas.UP, DOWN, LEFT and RIGHT; 50, 56, 52, 54 and 53 are the key
			// codes of the number keys 2, 8, 4, 6 and 5.
			case 1:
			case 50:
				move(-1);
				break;
			case 6:
			case 56:
				move(1);
				break;
			case 2:
			case 52:
				changeOption(-1);
				break;
			case 5:
			case 54:
				changeOption(1);
				break;
			case 20:
			case 53:
				activate(selectedEntry);
				break;
			case 21:
				activate(leftKey());
				break;
			case 10:
			case 22:
				activate(rightCommand);
				break;
			default:
				break;
		}
	}

	/** Splits text at spaces and line breaks so that each line fits maxWidth in the font. */
	public static String[] wrapText(String text, int maxWidth, int font) {
		Vector lines = new Vector();
		if (text != null) {
			int length = text.length();
			int pos = 0;
			// <= so the text after the last line break, even empty, makes a line: "a\n" gives "a"
			// and "". Null text gives no lines.
			while (pos <= length) {
				int end = text.indexOf('\n', pos);
				if (end < 0) {
					end = length;
				}
				wrapParagraph(text.substring(pos, end), maxWidth, font, lines);
				pos = end + 1;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static void wrapParagraph(String text, int maxWidth, int font, Vector lines) {
		int spaceWidth = Painter.charWidth(font, ' ');
		String line = null;
		int lineWidth = 0;
		int length = text.length();
		int pos = 0;
		while (pos < length) {
			// Each space splits, so two spaces give an empty word and an extra space on the line.
			int end = text.indexOf(' ', pos);
			if (end < 0) {
				end = length;
			}
			String word = text.substring(pos, end);
			int wordWidth = textWidth(font, word);
			if (line == null) {
				line = word;
				lineWidth = wordWidth;
			} else if (lineWidth + spaceWidth + wordWidth <= maxWidth) {
				line = line.concat(" ").concat(word);
				lineWidth += spaceWidth + wordWidth;
			} else {
				lines.addElement(line);
				line = word;
				lineWidth = wordWidth;
			}
			pos = end + 1;
		}
		// An empty paragraph still adds one empty line, keeping blank lines of the text.
		lines.addElement(line != null ? line : "");
	}

	private static int textWidth(int font, String s) {
		return s == null ? 0 : Painter.font(font).stringWidth(s);
	}

	private static boolean isSelectable(MenuEntry e) {
		// Types 1 and 2, the latter being wrapped text, can never be selected.
		return e.type != 1 && e.type != 2;
	}

	private void selectFirst() {
		if ((flags & 0x100) != 0) {
			return;
		}
		int count = entries.size();
		for (int i = 0; i < count; i++) {
			MenuEntry e = (MenuEntry) entries.elementAt(i);
			if (isSelectable(e)) {
				selectedIndex = i;
				selectedEntry = e;
				return;
			}
		}
	}

	// Sizes every line from the current texts and fonts; a size set before the first layout is
	// kept.
	private void measure() {
		contentHeight = 0;
		int count = entries.size();
		for (int i = 0; i < count; i++) {
			MenuEntry e = (MenuEntry) entries.elementAt(i);
			if (e.sizing == 0) {
				// Sizing 2 keeps a width or height set before the first measure; sizing 1 is
				// measured again on each call.
				e.sizing = (e.width > 0 || e.height > 0) ? 2 : 1;
			}
			int lineHeight = GMIDlet.getFontHeight(e.font);
			int w;
			int h;
			if (e.image != null) {
				w = e.image.getWidth();
				h = e.image.getHeight();
			} else if (e.type == 2) {
				// Wrapped to the full menu width, so its line count changes with language and
				// font.
				e.lines = wrapText(e.getLabel(), width, e.font);
				w = width;
				h = e.lines.length * lineHeight;
			} else {
				String label = e.getLabel();
				String option = e.getOption();
				w = textWidth(e.font, label);
				h = lineHeight;
				if (option != null) {
					int optionWidth = textWidth(e.font, option);
					if (optionWidth > w) {
						w = optionWidth;
					}
					if (label != null) {
						// The label is shown above the current option.
						h += lineHeight;
					}
				}
			}
			if (e.sizing == 1) {
				e.width = w;
				// A measured line is never lower than itemHeight.
				e.height = h > itemHeight ? h : itemHeight;
			}
			// The gap above each line counts toward the content height, as in paint and
			// ensureVisible.
			contentHeight += e.top + e.height;
		}
	}

	// Draws a line with the origin at (textX, top of the line), its content centred in its height.
	private void drawEntry(Graphics g, MenuEntry e) {
		// Only the horizontal part of anchor is used; the y of each text is worked out here, so
		// the vertical part is always TOP.
		int textAnchor = Graphics.TOP | ((anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER
				: (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT);
		int lineHeight = GMIDlet.getFontHeight(e.font);
		if (e.image != null) {
			g.drawImage(e.image, 0, e.top + ((e.height - e.image.getHeight()) >> 1), textAnchor);
		} else if (e.type == 2) {
			String[] lines = e.lines;
			if (lines == null) {
				return;
			}
			int y = e.top + ((e.height - lines.length * lineHeight) >> 1);
			for (int i = 0; i < lines.length; i++) {
				Painter.drawText(e.font, lines[i], 0, y, textAnchor);
				y += lineHeight;
			}
		} else {
			String label = e.getLabel();
			String option = e.getOption();
			int y = e.top + ((e.height - (label != null && option != null ? 2 : 1) * lineHeight) >> 1);
			if (label != null) {
				Painter.drawText(e.font, label, 0, y, textAnchor);
				y += lineHeight;
			}
			if (option != null) {
				Painter.drawText(e.font, option, 0, y, textAnchor);
			}
		}
	}

	// Draws a command in a bottom corner: its icon, else its image, else its label in font 3.
	private void drawCommand(Graphics g, MenuEntry c, int x, int cornerAnchor) {
		if (c == null) {
			return;
		}
		// Commands stand 2 px above the bottom edge of the menu.
		int y = height - 2;
		Image image = getIcon(c);
		if (image == null) {
			image = c.image;
		}
		if (image != null) {
			g.drawImage(image, x, y, cornerAnchor);
		} else {
			String label = c.getLabel();
			if (label != null) {
				Painter.drawText(3, label, x, y, cornerAnchor);
			}
		}
	}

	private static Image getIcon(MenuEntry e) {
		Image[] images = GMIDlet.images;
		// Style 0 means no icon; a style outside the image table is ignored too.
		if (e.style > 0 && images != null && e.style < images.length) {
			return images[e.style];
		}
		return null;
	}

	// The left soft key: the left command, or else the selected line when it has an icon.
	private MenuEntry leftKey() {
		if (leftCommand != null) {
			return leftCommand;
		}
		if (selectedEntry != null && getIcon(selectedEntry) != null) {
			return selectedEntry;
		}
		return null;
	}

	private void move(int step) {
		int count = entries.size();
		boolean selectable = false;
		if ((flags & 0x100) == 0) {
			for (int i = 0; i < count; i++) {
				if (isSelectable((MenuEntry) entries.elementAt(i))) {
					selectable = true;
					break;
				}
			}
		}
		if (!selectable) {
			// A text page, or a menu without selectable lines, scrolls.
			scrollY += step * itemHeight;
			ensureVisible();
			return;
		}
		int index = selectedIndex >= 0 && selectedIndex < count ? selectedIndex : 0;
		for (int i = 0; i < count; i++) {
			// Adding count keeps the index non-negative for step -1: with 4 lines, index 0 goes to
			// 3. After count tries the search is back at the start.
			index = (index + step + count) % count;
			MenuEntry e = (MenuEntry) entries.elementAt(index);
			if (isSelectable(e)) {
				selectedIndex = index;
				selectedEntry = e;
				break;
			}
		}
		ensureVisible();
	}

	private void changeOption(int step) {
		MenuEntry e = selectedEntry;
		if (e == null || e.options == null || e.options.length == 0) {
			return;
		}
		int count = e.options.length;
		// Java % keeps the sign, so the second % is needed: selection 0, step -1, count 3 gives
		// -1, then 2.
		e.selection = ((e.selection + step) % count + count) % count;
		if (listener != null) {
			listener.onItemSelected(e, this);
		}
	}

	private void activate(MenuEntry e) {
		if (e == null) {
			return;
		}
		// A command without id and target stands for the selected line.
		if (e.id == -1 && e.target == null && selectedEntry != null) {
			e = selectedEntry;
		}
		if (listener != null) {
			listener.onItemSelected(e, this);
		}
		// A type 3 line opens its target menu only after the listener has been told.
		if (e.type == 3 && e.target instanceof Menu && controller != null) {
			controller.setCurrentMenu((Menu) e.target);
		}
	}

	private int maxScroll() {
		int max = contentHeight - listHeight;
		if ((flags & 0x100) != 0) {
			// A text page also scrolls over its margins above and below.
			max += PAGE_MARGIN * 2;
		}
		return max > 0 ? max : 0;
	}

	// y of the first line: a text page or a list that does not fit starts at the top and scrolls,
	// a list that fits is centred in the list area.
	private int firstY() {
		if ((flags & 0x100) != 0) {
			return PAGE_MARGIN - scrollY;
		}
		if (contentHeight > listHeight) {
			return -scrollY;
		}
		// A list of 120 px in a 200 px area starts at 40.
		return (listHeight - contentHeight) >> 1;
	}

	// Scrolls so that the selected line is in the list area, within the scroll range.
	private void ensureVisible() {
		if (selectedEntry != null && contentHeight > listHeight) {
			int top = 0;
			// The top of the selected line is the sum of the heights and gaps of the lines before
			// it.
			for (int i = 0; i < selectedIndex && i < entries.size(); i++) {
				MenuEntry e = (MenuEntry) entries.elementAt(i);
				top += e.top + e.height;
			}
			int bottom = top + selectedEntry.top + selectedEntry.height;
			if (top < scrollY) {
				scrollY = top;
			}
			if (bottom - scrollY > listHeight) {
				scrollY = bottom - listHeight;
			}
		}
		// Clamped last, so scrolling by key can never leave the range 0 .. maxScroll.
		int max = maxScroll();
		if (scrollY > max) {
			scrollY = max;
		}
		if (scrollY < 0) {
			scrollY = 0;
		}
	}
}
