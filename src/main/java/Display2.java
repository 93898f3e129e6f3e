/*
 * Holds the MIDlet's shared state as statics: loaded resources, saved settings, the high-score
 * table, and helpers for text drawing and the game server. startApp calls load once and then hands
 * control to MainCanvas, and destroyApp saves before ending. Screens mark the images and labels
 * they need with loadImage and loadText, prepare then loads whatever is marked and still missing,
 * and the release methods drop them again, so a want must be set before prepare runs. Settings and
 * scores share one record, which load reads and save writes whole; addScore calls save after each
 * new entry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. Keeps the resources, draws the texts, saves the settings and the high scores, and
 * asks the game server.
 */
public final class Display2 extends MIDlet {

	/** The running application. */
	static Display2 app;

	/** Set once startApp has run. */
	boolean started;

	/** Resources: image n is /n.png, the labels come from text.pak. */
	static final Image[] images = new Image[70];
	static final String[] labels = new String[32];

	/** Images wanted by the current screen, and images kept across releaseAll. */
	static final boolean[] imageWanted = new boolean[70], imageKept = new boolean[70];

	/** Labels wanted by the current screen. */
	static final boolean[] labelWanted = new boolean[32];

	/** Settings: the player's name, the online option and the language's entry (null = the first). */
	static String selectedName, language;
	static boolean optionOn,
			hasSaved,			// saved settings were found
			pending;			// no name is saved yet

	/** High scores, best first. */
	static final String[] scoreNames = new String[10];
	static final int[] scoreValues = new int[10];
	/**
	 * scoreCount is how many of the 10 slots hold an entry; scoreRead is the cursor that
	 * beginScores resets and nextScore advances.
	 */
	static int scoreCount, scoreRead;

	/** The entry the last nextScore read. */
	static String scoreName;
	static int scoreValue;

	/** Characters drawText draws, with the phone's font, and their widths. */
	static final String chars = " ABCDEFGHIJKLMNOPQRSTUVWXYZ"
			+ "\u00C4\u00C0\u00C1\u00C2\u00C3\u00C5\u00C6\u00C7\u00C8\u00C9\u00CA\u00CB\u00CC\u00CD\u00CE\u00CF\u00D1\u00D6\u00D2\u00D3\u00D4\u00D5\u00DC\u00D9\u00DA\u00DB\u00DD"
			+ "0123456789.,:;!?-()'/";
	/**
	 * charWidths is measured once with this font, so drawText and stringWidth stay in step only
	 * while both use it.
	 */
	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static final int[] charWidths = new int[chars.length()];

	static {
		// A character not in chars has no width entry, so stringWidth and drawText skip it.
		for (int i = 0; i < charWidths.length; i++) charWidths[i] = font.charWidth(chars.charAt(i));
	}

	/** First character drawText draws. */
	static int textOffset;

	/** Number drawText draws for a null text. */
	static int score;

	public Display2 () {
		// Set before startApp, so the static helpers can reach getClass and getAppProperty through
		// app.
		app = this;
	}

	protected final void startApp () {
		// startApp runs again after every pause, so loading and canvas set-up happen only on the
		// first call, while showCanvas runs each time.
		if (!started) {
			started = true;
			load();
			MainCanvas.init();
		}
		MainCanvas.showCanvas();
	}

	protected final void pauseApp () {
		MainCanvas.pauseRendering();
	}

	protected final void destroyApp (boolean unconditional) {
		MainCanvas.freezeRendering();
		// Saving before notifyDestroyed keeps the settings and scores across an exit.
		save();
		notifyDestroyed();
	}

	/* Resources */

	/**
	 * The current screen wants image n.
	 */
	static final void loadImage (int n) {
		imageWanted[n] = true;
	}

	/**
	 * The current screen wants label n.
	 */
	static final void loadText (int n) {
		labelWanted[n] = true;
	}

	/**
	 * Keeps image n loaded across releaseAll, or lets it go.
	 */
	static final void keepImage (int n, boolean keep) {
		imageKept[n] = keep;
	}

	/**
	 * Loads every wanted image and label not loaded yet.
	 */
	static final void prepare () {
		// One try covers images and labels: a missing image or text.pak prints the error and ends
		// the whole load, so later images and every label stay unloaded.
		try {
			for (int n = 0; n < images.length; n++) {
				if (imageWanted[n] && images[n] == null) {
					// Images are named by index: a wanted image 54 loads /54.png, and an image
					// already held is not read again.
					images[n] = Image.createImage("/" + n + ".png");
				}
			}

			// text.pak: count, strings per entry, then per entry its name, size, key and strings
			DataInputStream in = new DataInputStream(app.getClass().getResourceAsStream("/text.pak"));
			byte count = in.readByte();
			// Every entry holds this same number of strings, and the i-th string is label i.
			short strings = in.readShort();

			for (int n = 0; n < count; n++) {
				String name = in.readUTF();
				int size = in.readInt();

				// With no language chosen the first entry is used; otherwise entries are skipped
				// by their size until the name matches, and if none matches no label is loaded.
				if (language == null || language.equals(name)) {
					// Skips the entry's key, which comes before its strings.
					in.readUTF();
					for (int i = 0; i < strings; i++) {
						String s = in.readUTF();
						// Only wanted indexes are kept, and a label already held keeps its old
						// value, so a label read in one language stays until a release clears it.
						if (labelWanted[i] && labels[i] == null) {
							labels[i] = s;
						}
					}
					break;
				}
				in.skipBytes(size);
			}

			in.close();
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Drops every image not kept and forgets the image wants.
	 */
	static final void releaseAll () {
		for (int n = 0; n < images.length; n++) {
			// Kept images stay loaded, but every want is cleared, so the next screen must mark its
			// images again before prepare.
			if (!imageKept[n]) images[n] = null;
			imageWanted[n] = false;
		}
	}

	/**
	 * Drops every label not wanted.
	 */
	static final void releaseUnused () {
		for (int i = 0; i < labels.length; i++) {
			// Wants are left as they are here; only releaseLabels clears them.
			if (!labelWanted[i]) labels[i] = null;
		}
	}

	/**
	 * Drops every label and its want, so that the next prepare reads them again.
	 */
	static final void releaseLabels () {
		for (int i = 0; i < labels.length; i++) {
			labels[i] = null;
			labelWanted[i] = false;
		}
	}

	/* Text drawing */

	/**
	 * Index of c in the drawn characters, or -1.
	 */
	static final int indexOfChar (char c) {
		return chars.indexOf(c);
	}

	/**
	 * Width of s in pixels.
	 */
	static final int stringWidth (String s) {
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			int index = indexOfChar(s.charAt(i));
			// Characters outside chars, such as lower case letters, add nothing: stringWidth("Ab")
			// is the width of A alone.
			if (index >= 0) width += charWidths[index];
		}
		return width;
	}

	/**
	 * Draws s in white from textOffset on, its top left at (x, y); with s null, the score.
	 */
	static final void drawText (Graphics g, String s, int x, int y) {
		// A null text draws the current score: after setScore(120) it draws "120".
		if (s == null) s = Integer.toString(score);

		g.setColor(0xFFFFFF);
		g.setFont(font);

		// textOffset applies to every call until it is changed, and an offset at or past the
		// length draws nothing.
		for (int i = textOffset; i < s.length(); i++) {
			int index = indexOfChar(s.charAt(i));
			// characters outside the set are left blank
			if (index >= 0) {
				g.drawChar(s.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
				// x advances by the same table stringWidth sums, so a text drawn at a measured
				// position takes exactly the measured width.
				x += charWidths[index];
			}
		}
	}

	/**
	 * Sets the number drawText draws for a null text.
	 */
	static final void setScore (int n) {
		score = n;
	}

	/**
	 * Thousandths of a pixel to pixels.
	 */
	static final int scrollPosition (int v) {
		// Integer division truncates toward zero: 2500 gives 2 and -2500 gives -2.
		return v / 1000;
	}

	/**
	 * Bytes that DataOutputStream.writeUTF writes for s.
	 */
	static final int byteLength (String s) {
		// Starts at 2 for writeUTF's length prefix; the character 0 counts 2 bytes, as modified
		// UTF-8 writes it in two, so "Ä" counts 2 + 2 = 4.
		int n = 2;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			n += (c >= 1 && c < 0x80) ? 1 : (c < 0x800) ? 2 : 3;
		}
		return n;
	}

	/* Saved data */

	/**
	 * Reads the saved settings and high scores.
	 */
	static final void load () {
		// Defaults are set first, so a missing or unreadable record leaves a usable empty state.
		selectedName = "";
		language = null;
		optionOn = hasSaved = false;
		scoreCount = 0;

		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			// Only record 1 is ever used; the store is created if it does not exist.
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				selectedName = in.readUTF();
				optionOn = in.readBoolean();
				language = in.readUTF();
				// An empty string on record stands for null, the first language entry.
				if (language.length() == 0) language = null;

				scoreCount = in.readByte();
				for (int i = 0; i < scoreCount; i++) {
					scoreNames[i] = in.readUTF();
					scoreValues[i] = in.readInt();
				}
				// hasSaved is set only after the whole record has been read without error.
				hasSaved = true;
			}
			store.closeRecordStore();
		} catch (Exception e) { e.printStackTrace(); }

		// Computed after the try, so a failed read still leaves pending true with the empty name.
		pending = selectedName.length() == 0;
	}

	/**
	 * Stores the settings and high scores.
	 */
	static final void save () {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(selectedName);
			out.writeBoolean(optionOn);
			// null is written as the empty string, which load turns back into null.
			out.writeUTF(language == null ? "" : language);

			out.writeByte(scoreCount);
			for (int i = 0; i < scoreCount; i++) {
				out.writeUTF(scoreNames[i]);
				out.writeInt(scoreValues[i]);
			}

			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("save", true);
			if (store.getNumRecords() > 0) {
				// After the first save record 1 exists and is overwritten; addRecord on an empty
				// store creates it, and RMS numbers the first record 1.
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Enters a round's total in the high scores, below any equal score.
	 * @return the rank 1 to 10, or 0 when it does not enter
	 */
	static final int addScore (int total) {
		int rank = 0;
		while (rank < scoreCount && scoreValues[rank] >= total) rank++;

		// A total of zero or less, or one that beats no entry in a full table, returns 0 without
		// changing or saving anything.
		if (total <= 0 || rank >= 10) return 0;

		// Shifts entries down one slot from the end; starting at min(scoreCount, 9) drops the
		// tenth entry when the table is full, and with rank 9 the loop does not run and slot 9 is
		// simply overwritten.
		for (int i = Math.min(scoreCount, 9); i > rank; i--) {
			scoreNames[i] = scoreNames[i - 1];
			scoreValues[i] = scoreValues[i - 1];
		}
		scoreNames[rank] = selectedName;
		scoreValues[rank] = total;
		if (scoreCount < 10) scoreCount++;

		// Every accepted score is written to the record store at once.
		save();
		return rank + 1;
	}

	/**
	 * Starts a reading of the high scores.
	 */
	static final void beginScores () {
		scoreRead = 0;
	}

	/**
	 * Reads the next high score into scoreName and scoreValue.
	 * @return its index, or -1 when none remain
	 */
	static final int nextScore () {
		if (scoreRead >= scoreCount) return -1;

		scoreName = scoreNames[scoreRead];
		scoreValue = scoreValues[scoreRead];
		// Returns the index just read and then advances, so the first call gives 0.
		return scoreRead++;
	}

	/* Game server */

	/**
	 * HTTP GET.
	 * @return the body when the answer is 200, else null
	 */
	static final String fetch (String url) {
		try {
			HttpConnection c = (HttpConnection) Connector.open(url);
			try {
				// A non-200 answer returns null, and the finally block still closes the
				// connection.
				if (c.getResponseCode() != HttpConnection.HTTP_OK) return null;

				InputStream in = c.openInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// Reads one byte at a time until end of stream and keeps the whole body in memory.
				for (int b; (b = in.read()) != -1; ) bytes.write(b);
				in.close();

				return new String(bytes.toByteArray(), "UTF-8");
			} finally {
				c.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Asks the game server whether this copy is registered.
	 */
	static final boolean isRegistered () {
		// Only the exact body "OK" counts; null from fetch or any other text gives false.
		return "OK".equals(fetch(app.getAppProperty("EWGAMEURL") + "/register.php"));
	}
}
