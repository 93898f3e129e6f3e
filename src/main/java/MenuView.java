import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Menu and screen views aggregate.
 */
final class MenuView {

	/** Screen types */
	static final byte
		SCREEN_NORMAL		= 0,	// browsable list
		SCREEN_POPUP		= 1,	// sub-popup menu
		SCREEN_SCORES		= 2,	// scrollable text list
		SCREEN_INPUT		= 3,	// input screen
		SCREEN_TEXT			= 4;	// plain text list

	/** Menu variables */
	static byte
		screenType,
		titleIndex,

		charIndex,
		cursor,

		selected,					// selected index
		scrollOffset;				// top index

	/** Menu data */
	static String charset;

	static StringBuffer
		inputBuffer;				// input string


	static Vector items;

	/**
	 * Initialize a new screen
	 * @param title index of the title in labels
	 * @param type screen type (list, popup, scrollable text, name input, plain text)
	 */
	static final void setupScreen (byte title, byte type) {
		// Later calls (setCommands, handleInput, paintMenu, selectedItem) branch on screenType, so
		// it must be set before any items or commands are added.
		screenType = type;
		titleIndex = title;

		switch (type) {
			case SCREEN_NORMAL:
			case SCREEN_POPUP:
			case SCREEN_SCORES:
			case SCREEN_TEXT:
				// List and text screens start at the first row, but a screen entered again keeps
				// no selection.
				scrollOffset = selected = 0;
				break;

			case SCREEN_INPUT:
				// Eight slots, matching cursor range 0..7, the eight boxes in paintMenu and the
				// padding in setInputText.
				inputBuffer = new StringBuffer(8);
				// Index 0 is a space, so padded slots map to the first entry. charIndex and the
				// scan loops are bytes, so this string must stay under 128 characters.
				charset = " A\u00C4\u00C0\u00C1\u00C2\u00C3\u00C5\u00C6BC\u00C7DE\u00C8\u00C9\u00CA\u00CBFGHI\u00CC\u00CD\u00CE\u00CFJKLMN\u00D1O\u00D6\u00D2\u00D3\u00D4\u00D5PQRSTU\u00DC\u00D9\u00DA\u00DBVWXY\u00DDZ0123456789";
				cursor = 0;
				break;
		}

		// finish initialization
		Display2.loadImage(61);
		Display2.loadImage(64);
		Display2.loadImage(63);
		Display2.loadImage(62);
		Display2.loadImage(65);
		Display2.loadImage(60);
		Display2.loadImage(59);
		Display2.loadImage(58);
		Display2.loadImage(68);
		Display2.loadImage(67);

		Display2.keepImage(61, true);
		Display2.keepImage(64, true);
		Display2.keepImage(63, true);
		Display2.keepImage(62, true);
		Display2.keepImage(65, true);
		Display2.keepImage(60, true);
		Display2.keepImage(59, true);
		Display2.keepImage(58, true);
		Display2.keepImage(68, true);
		Display2.keepImage(67, true);

		// Every label is wanted on each new screen.
		for (int c = 0; c < Display2.labelWanted.length; c++) Display2.labelWanted[c] = true;

		Display2.prepare();
	}

	/**
	 * Sets the Left and Right command of the MainCanvas.
	 */
	static final void setCommands () {
		// Priority 1 becomes the left soft key and 2 the right, as createCommand decides.
		// SCREEN_TEXT gets no commands here; registration creates its own.
		switch (screenType) {
			case SCREEN_NORMAL:
				MainCanvas.createCommand(Display2.labels[0], 2);
				MainCanvas.createCommand(Display2.labels[31], 1);
				break;

			case SCREEN_POPUP:
				MainCanvas.createCommand(Display2.labels[0], 2);
				MainCanvas.createCommand(Display2.labels[1], 1);
				break;

			case SCREEN_SCORES:
				MainCanvas.createCommand(Display2.labels[1], 1);
				break;

			case SCREEN_INPUT:
				MainCanvas.createCommand(Display2.labels[0], 2);
				break;
		}
	}

	/**
	 * Resets the contents of the menu.
	 * @param full set to true to reset the object fully; false only to clean up contents for next screen.
	 */
	static final void reset (boolean full) {
		// Only the contents are emptied, so the next screen can refill the same Vector and buffer
		// without reallocating.
		MainCanvas.clearCommands();

		if (items != null) items.setSize(0);
		if (inputBuffer != null) inputBuffer.setLength(0);

		// A full reset drops the buffers too. addItem then recreates the Vector, and an input
		// screen recreates the buffer in setupScreen.
		if (full) {
			charset = null;
			inputBuffer = null;
			items = null;

			Display2.keepImage(61, false);
			Display2.keepImage(64, false);
			Display2.keepImage(63, false);
			Display2.keepImage(62, false);
			Display2.keepImage(65, false);
			Display2.keepImage(60, false);
			Display2.keepImage(59, false);
			Display2.keepImage(68, false);
			Display2.keepImage(67, false);

			Display2.releaseLabels();
		}
	}

	/**
	 * Main menu/options input handler
	 */
	static final void handleInput () {
		switch (screenType) {
			/* Handle popups first */
			case SCREEN_POPUP:
			case SCREEN_NORMAL:
				/* NAV_DOWN */
				if ((MainCanvas.keysPressed & 0x40) != 0) {
					// At most 4 rows are visible, matching paintMenu. Moving past row
					// scrollOffset+3 shifts the window down by one.
					if (selected < items.size() - 1) {
						selected++;

						// scroll down
						if (selected > scrollOffset + 4 - 1) {
							scrollOffset++;
						}
					}

				/* NAV_UP */
				} else if ((MainCanvas.keysPressed & 2) != 0) {
					// Going up past the top row shifts the window so the selection stays visible.
					if (selected > 0) {
						selected--;
					}

					// scroll up
					if (selected < scrollOffset) {
						scrollOffset--;
					}

				/* Left soft key */
				} else if ((MainCanvas.softKeyPressed & 1) != 0) {
					// On the top-level list the left key exits. On popups it goes back one level.
					if (screenType == SCREEN_NORMAL) {
						// exit
						MainCanvas.goToState(MainCanvas.STATE_EXIT);

					} else {
						// back
						switch (MainCanvas.state) {
							case MainCanvas.STATE_SCORES_MENU:
							case MainCanvas.STATE_OPTIONS:
								MainCanvas.goToState(MainCanvas.STATE_MAIN_MENU);
								break;

							case MainCanvas.STATE_TEXT_SELECT:
								MainCanvas.goToState(MainCanvas.STATE_OPTIONS);
								break;
						}
					}

				/* Right soft key or fire */
				} else if (((MainCanvas.softKeyPressed & 2) != 0)
					|| ((MainCanvas.keysPressed & 0x100) != 0)) {
					// select
					String ret = selectedItem();
					// Items were added as the label String objects themselves, so == on the label
					// identifies the chosen entry.
					switch (MainCanvas.state) {
						case MainCanvas.STATE_MAIN_MENU:
							if (ret == Display2.labels[10]) {
								MainCanvas.changeState(MainCanvas.STATE_GAME, (byte) 6);

							} else if (ret == Display2.labels[16]) {
								if (Display2.hasSaved && Display2.optionOn) {
									MainCanvas.goToState(MainCanvas.STATE_SCORES_MENU);

								} else {
									MainCanvas.changeState(MainCanvas.STATE_HIGH_SCORES, (byte) 6);
								}

							} else if (ret == Display2.labels[20]) {
								MainCanvas.goToState(MainCanvas.STATE_OPTIONS);

							} else if (ret == Display2.labels[27]) {
								MainCanvas.goToState(MainCanvas.STATE_HELP);

							} else if (ret == Display2.labels[29]) {
								MainCanvas.goToState(MainCanvas.STATE_HELP2);

							} else if (ret == Display2.labels[31]) {
								MainCanvas.goToState(MainCanvas.STATE_EXIT);
							}
							break;

						case MainCanvas.STATE_SCORES_MENU:
							if (ret == Display2.labels[17]) {
								MainCanvas.changeState(MainCanvas.STATE_HIGH_SCORES, (byte) 6);

							} else if (ret == Display2.labels[18]) {
								MainCanvas.changeState(MainCanvas.STATE_ONLINE_SCORES, (byte) 6);

							} else if (ret == Display2.labels[1]) {
								MainCanvas.goToState(MainCanvas.STATE_MAIN_MENU);
							}
							break;

						case MainCanvas.STATE_OPTIONS:
							if (ret == Display2.labels[21]) {
								MainCanvas.goToState(MainCanvas.STATE_EDIT_INPUT);

							} else if ((Display2.labels[24] != null)
									&& (ret.startsWith(Display2.labels[24]))) {
								// The toggle item is label 24 plus a space and an on/off label, a
								// new String, so it is matched by prefix, not by reference.
								Display2.optionOn = !Display2.optionOn;
								MainCanvas.goToState(MainCanvas.STATE_OPTIONS);
								// Set after goToState because setupScreen resets selected to 0.
								// Index 1 is where the toggle sits when it exists.
								selected = 1;

							} else if (ret == Display2.labels[1]) {
								MainCanvas.goToState(MainCanvas.STATE_MAIN_MENU);

							} else if (ret == Display2.labels[23]) {
								MainCanvas.goToState(MainCanvas.STATE_TEXT_SELECT);
							}
							break;

						case MainCanvas.STATE_TEXT_SELECT:
							try {
								// look up the chosen entry in the package
								DataInputStream in = new DataInputStream(MainCanvas.instance.getClass().getResourceAsStream("/text.pak"));

								// Package layout: a count byte, a short that is skipped, then per
								// entry a name, an int size and a key. The size still covers the
								// key, which has already been read.
								byte count = in.readByte();
								in.readShort();

								int size;
								String name, key;

								for (byte n = 0; n < count; n++) {
									name = in.readUTF();
									size = in.readInt();
									key = in.readUTF();

									// Keys read from the stream are new Strings, so equals is
									// needed here rather than ==.
									if (ret.equals(key)) {
										Display2.language = name;
										break;
									}

									in.skipBytes(size - Display2.byteLength(key));
								}

								in.close();
							} catch (Exception e) { e.printStackTrace(); }

							// Runs whether or not a match was found or the read failed.
							Display2.releaseLabels();
							MainCanvas.goToState(MainCanvas.STATE_OPTIONS);
							break;
					}
				}
				break;

			/* Scrollable text */
			case SCREEN_SCORES: {
				/* NAV_DOWN */
				if ((MainCanvas.keysPressed & 0x40) != 0) {
					// Up to 10 lines are visible, and selected moves with scrollOffset as a line
					// counter. With 25 lines the offset runs 0..15.
					int shownItems = Math.min(items.size(), 10);

					if (selected < items.size() - shownItems) {
						scrollOffset++;
						selected++;
					}

				/* NAV_UP */
				} else if ((MainCanvas.keysPressed & 2) != 0) {
					if (selected > 0) {
						scrollOffset--;
						selected--;
					}

				/* left soft key or fire */
				} else if (((MainCanvas.softKeyPressed & 1) != 0)
					|| ((MainCanvas.keysPressed & 0x100) != 0)) {
					switch (MainCanvas.state) {
						case MainCanvas.STATE_HIGH_SCORES:
							if (Display2.hasSaved && Display2.optionOn) {
								MainCanvas.goToState(MainCanvas.STATE_SCORES_MENU);
							} else {
								MainCanvas.goToState(MainCanvas.STATE_MAIN_MENU);
							}
							break;

						case MainCanvas.STATE_ONLINE_SCORES:
							MainCanvas.goToState(MainCanvas.STATE_SCORES_MENU);
							break;

						case MainCanvas.STATE_HELP:
						case MainCanvas.STATE_HELP2:
							MainCanvas.goToState(MainCanvas.STATE_MAIN_MENU);
							break;
					}
				}
				break;
			}

			/* Name input */
			case SCREEN_INPUT:
				// Bit 4 is LEFT and 0x20 is RIGHT; see keyPressed. Moving the cursor reloads
				// charIndex from the character under it. A character not in charset leaves the old
				// index.
				if (((MainCanvas.keysPressed & 4) != 0) && cursor > 0) {
					cursor--;

					// scan for index
					for (byte c = 0; c < charset.length(); ++c) {
						if (inputBuffer.charAt(cursor) == charset.charAt(c)) {
							charIndex = c;
						}
					}
				} else if (((MainCanvas.keysPressed & 0x20) != 0) && cursor < 7) {
					// Capped at 7 by the check above, the last of the eight slots.
					cursor++;

					// scan for index
					for (byte c = 0; c < charset.length(); ++c) {
						if (inputBuffer.charAt(cursor) == charset.charAt(c)) {
							charIndex = c;
						}
					}
				} else if ((MainCanvas.keysPressed & 2) != 0) {
					// Up and down cycle through charset and wrap at both ends.
					charIndex--;
					if (charIndex < 0) {
						charIndex = (byte) (charset.length() - 1);
					}
					inputBuffer.setCharAt(cursor, charset.charAt(charIndex));
				} else if ((MainCanvas.keysPressed & 0x40) != 0) {
					charIndex++;
					if (charIndex >= charset.length()) {
						charIndex = 0;
					}
					inputBuffer.setCharAt(cursor, charset.charAt(charIndex));

				// right soft key or fire
				} else if (((MainCanvas.softKeyPressed & 2) != 0)
					|| ((MainCanvas.keysPressed & 0x100) != 0)) {
					// The trimmed text, so padding spaces are not stored.
					Display2.selectedName = selectedItem();

					// The name prompt returns to the main menu. Editing from options returns to
					// options.
					if (MainCanvas.state == MainCanvas.STATE_INPUT_NAME) {
						MainCanvas.goToState(MainCanvas.STATE_MAIN_MENU);
					} else {
						MainCanvas.goToState(MainCanvas.STATE_OPTIONS);
					}
				}
				break;
		}
	}

	/**
	 * Show a menu.
	 * @param g graphics
	 */
	static final void paintMenu (Graphics g) {
		// Width of the edge strip drawn down the right side.
		int width = Display2.images[62].getWidth();

		// bg
		int xPos = 88 - width / 2;
		// xPos is the centre of the area left of the strip. With a 16 px strip, 88 - 8 = 80.
		int yPos = 0;

		int shownItems = 0;

		g.drawImage(Display2.images[61], 0, 0, Graphics.TOP | Graphics.LEFT);

		g.drawImage(Display2.images[64], xPos, 20, Graphics.TOP | Graphics.HCENTER);

		// screen title
		int titleWidth = Display2.stringWidth(Display2.labels[titleIndex]);
		Display2.drawText(g, Display2.labels[titleIndex], xPos - titleWidth / 2, 26);

		switch (screenType) {
			case SCREEN_POPUP:
			case SCREEN_NORMAL: {
				shownItems = Math.min(items.size(), 4);
				yPos = 126;

				int y;

				for (int i = 0; i < shownItems; ++i) {
					// Rows are 30 px apart, centred on y 126. With 4 rows they start at 66, 96,
					// 126 and 156.
					y = 126 - (shownItems * 30) / 2 + i * 30;

					g.setClip(0, 0, 176, 208);

					g.drawImage(Display2.images[63],
							xPos, y, Graphics.TOP | Graphics.HCENTER);

					if ((scrollOffset + i) == selected) {
						// The marker's right edge sits 7/16 of the row image width right of
						// centre.
						int imgWidth = Display2.images[63].getWidth();

						g.drawImage(Display2.images[65],
								xPos + (imgWidth * 7) / 16,
								y + 12,
								Graphics.BOTTOM | Graphics.RIGHT);
					}

					// menu item
					String text = items.elementAt(scrollOffset + i).toString();
					Display2.drawText(g, text, xPos - Display2.stringWidth(text) / 2, y + 1 + 6);
				}

				break;
			}

			case SCREEN_SCORES: {
				// list of lines
				shownItems = Math.min(items.size(), 10);

				int y;
				for (int i = 0; i < shownItems; ++i) {
					// Lines are 12 px apart from y 64. Ten lines end at 172.
					y = 64 + i * 12;

					String text = items.elementAt(scrollOffset + i).toString();
					Display2.drawText(g, text, xPos - Display2.stringWidth(text) / 2, y);
				}

				break;
			}

			case SCREEN_INPUT: {
				int index;
				char c;
				int i;

				int xWall;
				// Eight 12 px boxes on a 15 px pitch span 120 px, centred on xPos.
				int left = xPos - 60;

				for (i = 0; i < 8; ++i) {
					xWall = left + i * 15;

					g.setClip(0, 0, 176, 208);

					// The cursor box swaps fill and border colours.
					g.setColor((cursor == i) ? 0x548050 : 0x2A3F27);
					g.fillRect(xWall, 97, 12, 14);

					g.setColor((cursor == i) ? 0x2A3F27 : 0x548050);
					g.drawRect(xWall, 97, 11, 13);

					if (cursor == i) {
						g.drawImage(Display2.images[68],
								xWall + 6, 96,
								Graphics.BOTTOM | Graphics.HCENTER);

						g.drawImage(Display2.images[67],
								xWall + 6, 112,
								Graphics.TOP | Graphics.HCENTER);
					}

					if (i < inputBuffer.length()) {
						c = inputBuffer.charAt(i);
						// Characters without a glyph index are left blank.
						index = Display2.indexOfChar(c);

						if (index >= 0) {
							Display2.drawText(g, String.valueOf(c), xWall + 6 - Display2.charWidths[index] / 2, 98);
						}
					}
				}
				break;
			}

			case SCREEN_TEXT: {
				yPos = 126;

				// Every item is drawn with no window limit, centred on y 126 at 12 px per line.
				for (int i = 0; i < items.size(); ++i) {
					String text = items.elementAt(scrollOffset + i).toString();
					Display2.drawText(g, text,
							xPos - Display2.stringWidth(text) / 2,
							126 - (items.size() * 12) / 2 + i * 12);
				}

				break;
			}
		}

		// restore clip
		g.setClip(0, 0, 176, 208);

		// parchment edge
		for (int i = 0; i < 208;
			i += Display2.images[62].getHeight()) {
			// Tiles the strip down the full 208 px height, right-aligned to 176.
			g.drawImage(Display2.images[62], 176, i, Graphics.TOP | Graphics.RIGHT);
		}

		// scroll arrows
		switch (screenType) {
			case SCREEN_POPUP:
			case SCREEN_NORMAL: {
				xPos = 176 - width / 2;
				if (scrollOffset > 0) {
					g.drawImage(Display2.images[60], xPos,
							yPos - (shownItems * 30) / 2 + 12,
							Graphics.HCENTER | Graphics.VCENTER);
				}

				// A down arrow is shown while rows remain below the window.
				if (scrollOffset < items.size() - shownItems) {
					g.drawImage(Display2.images[59],
							xPos,
							yPos - (shownItems * 30) / 2 + (shownItems - 1) * 30 + 12,
							Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			}

			case SCREEN_SCORES: {
				xPos = 176 - width / 2;
				if (scrollOffset > 0) {
					// top arrow
					g.drawImage(Display2.images[60],
							xPos, 70,
							Graphics.HCENTER | Graphics.VCENTER);
				}

				if (scrollOffset < items.size() - shownItems) {
					// bottom arrow
					g.drawImage(Display2.images[59],
							xPos,
							64 + (shownItems - 1) * 12 + 6,
							Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			}
		}
	}

	/**
	 * Enter input mode and set initial values.
	 */
	static final void setInputText (String text) {
		switch (screenType) {
			case SCREEN_INPUT:
				inputBuffer.setLength(0);
				inputBuffer.append(text);
				// Pads to the eight slots so charAt works at every cursor position. setupScreen
				// must have run first to create the buffer and charset.
				for (byte i = 0; i < 8 - text.length(); ++i) {
					inputBuffer.append(' ');
				}
				// cursor is 0 after setupScreen, so the index follows the first character.
				for (byte i = 0; i < charset.length(); ++i) {
					if (inputBuffer.charAt(0) == charset.charAt(i)) {
						charIndex = i;
					}
				}
				break;
		}
	}

	/**
	 * Get the currently selected item's string.
	 * @return The selected item's string.
	 */
	static final String selectedItem () {
		switch (screenType) {
			case SCREEN_INPUT:
				// Trailing padding is dropped.
				return inputBuffer.toString().trim();

			default:
				return items.elementAt(selected).toString();
		}
	}

	/**
	 * Adds a string to the Vector of menu items.
	 */
	static final void addItem (String item) {
		if (items == null) {
			items = new Vector();
		}

		items.addElement(item);
	}

	/**
	 * Adds a text block as menu items.
	 * Wraps text to fit screen.
	 * @param strings text to wrap
	 */
	static final void addWrappedItems (String strings) {
		// Text width left of the edge strip with a 6 px margin. With a 16 px strip that gives 154.
		int total = 176 - Display2.images[62].getWidth() - 6;

		Vector warp = wrapText(strings, total);
		for (int i = 0; i < warp.size(); i++) {
			addItem(warp.elementAt(i).toString());
		}

		System.gc();
	}

	/**
	 * Returns a wrapped string.
	 * @param text source text
	 * @param maxWidth maximum width in pixels of any given string (approximate)
	 * @return Vector of substrings
	 */
	static final Vector wrapText (String text, int maxWidth) {
		Vector retarg = new Vector(32);

		StringBuffer workingString = new StringBuffer(); // stores current string
		StringBuffer wordBuffer = new StringBuffer(); // stores the current word

		int workingPixels = 0; // width of the current string (in pixels)
		int wordPixels = 0; // width of the current word (in pixels)

		int pos, width, len = text.length();

		int index;

		char ch;

		for (pos = 0; pos < len; pos++) {
			index = Display2.indexOfChar(ch = text.charAt(pos));

			//
			// width is the pixel size of the character
			//

			if (index > 0) {
				// Characters whose index is not positive count as 5 px.
				width = Display2.charWidths[index];
			} else {
				// catch undefined, null characters
				width = 5;
			}

			//
			// check for line break.
			//

			if (ch == '$' || ch == '|') {
				workingString.append(wordBuffer);
				// '$' and '|' force a break. Consecutive breaks give empty lines: "1. BOB|120||"
				// yields "1. BOB", "120" and "".
				retarg.addElement(workingString.toString().trim());

				workingString.setLength(0);
				wordBuffer.setLength(0);

				wordPixels = 0;
				workingPixels = 0;

				continue;
			}

			//
			// a space ends the current word and starts the next one.
			//

			if (ch == ' ') {
				workingString.append(wordBuffer);
				workingPixels += wordPixels;

				wordBuffer.setLength(0);
				// The space leads the next word, so a line that wraps before it loses it to
				// trim().
				wordBuffer.append(ch);			// also add this space character to the next token

				wordPixels = width;

				continue;
			}

			//
			// check for commas and hyphens. the character stays with the current
			// word, which is then added to the current string.
			//

			if (ch == ',' || ch == '-') {
				// The comma or hyphen stays on the current line and allows a break after it. Its
				// width is not checked against maxWidth.
				wordBuffer.append(ch);
				workingString.append(wordBuffer);
				workingPixels += wordPixels;

				wordBuffer.setLength(0);
				wordPixels = 0;

				continue;
			}

			//
			// If this character would make us pass maxWidth, wrap the line
			//

			if (workingPixels + wordPixels + width > maxWidth) {
				// The unfinished word moves to the new line with its width.
				retarg.addElement(workingString.toString().trim());

				workingString.setLength(0);
				workingString.append(wordBuffer);
				workingPixels = wordPixels;	// set it to the old word width

				wordBuffer.setLength(0);
				wordPixels = 0;
			}

			// append the character to the current word
			wordBuffer.append(ch);
			wordPixels += width;
		}

		// Flushes the last line unless nothing is left. A trailing break adds no extra line.
		if (workingString.length() + wordBuffer.length() > 0) {
			workingString.append(wordBuffer);
			retarg.addElement(workingString.toString().trim());
		}

		return retarg;
	}

}
