import javax.microedition.lcdui.Image;

/**
 * One line of a Menu, or one of its soft-key commands. Types: 0 selectable, 1 text line,
 * 2 paragraph, 3 command that opens its target menu, 4 image command.
 */
public class MenuEntry {

	public int type;
	// Command id handed to the listener; -1 is no command.
	public int id = -1;
	// Text id in GameCanvas.texts; -1 means the literal text is shown.
	public int labelId = -1;
	// Current option of an option line, an index into options.
	public int selection;
	// Text ids of the choices of an option line, or null.
	public int[] options;
	// Menu opened by a type-3 entry, or read by the listener.
	public Object target;
	public String text;
	public Image image;
	// Soft-key icon, an index into GMIDlet.images; 0 is no icon.
	public int style;
	public int font;
	// Extra space above the entry.
	public int top;
	public int width;
	public int height;

	// Lines of a paragraph, as wrapped by the last layout.
	String[] lines;
	// 0 before the first layout, 1 when layout measures the entry, 2 when the size was set before
	// the first layout and is kept.
	int sizing;

	public MenuEntry(int type, int textId) {
		this.type = type;
		labelId = textId;
	}

	// The target is a Menu, or a String that becomes the literal text of the entry.
	public MenuEntry(int type, int textId, Object target) {
		this.type = type;
		labelId = textId;
		// A String target becomes the literal text and leaves target null, so an entry built this
		// way opens no menu.
		if (target instanceof String) {
			text = (String) target;
		} else {
			this.target = target;
		}
	}

	public MenuEntry(int type, int[] options, Image image) {
		this.type = type;
		this.options = options;
		this.image = image;
	}

	public int getHeight() {
		return height;
	}

	// Text of the label, or null when there is none.
	String getLabel() {
		if (labelId >= 0) {
			return getText(labelId);
		}
		return text;
	}

	// Text of the current option; for a line without options, its literal text when it has a
	// label too (a score line: the points under the rank and name), else null.
	String getOption() {
		// With no options, a line that has both a label id and literal text shows that text as its
		// option.
		if (options == null || options.length == 0) {
			return labelId >= 0 ? text : null;
		}
		// A selection out of range shows the first option instead of throwing.
		return getText(options[selection >= 0 && selection < options.length ? selection : 0]);
	}

	private static String getText(int textId) {
		String[] texts = GameCanvas.texts;
		// No table, or an id outside it, gives null rather than an exception.
		if (texts == null || textId < 0 || textId >= texts.length) {
			return null;
		}
		return texts[textId];
	}
}
