/*
 * Gathers the static helpers behind the app's screens, plus one background worker. Drawing helpers
 * take images and colours from MainCanvas.config by numeric id. They decode images lazily and keep
 * several in static fields until clearImageCache drops them, and most small glyphs come from one
 * 12-pixel icon sheet. Text helpers split markup into tags and attribute words, wrap or truncate
 * strings to a font width, and build URLs against MainCanvas.baseUrl. Persistence helpers keep
 * single-record stores and the cacheMap index in MIDP record stores, while an instance owns a
 * message queue that its run method drains.
 */
package com.quavovia.Roshan;

import app.Attribute;
import app.ChatController;
import app.Packet;
import app.Profile;
import app.Static;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * An instance is only needed for the message queue; every other member is static and works without
 * one.
 */
public final class Resources implements Runnable {
	/**
	 * Cached decode of config image 133, filled by loadImage and used as the tile in drawTiledBar.
	 */
	public static Image barImage;
	/**
	 * Cached config image 126, the background drawn inside a button frame that is neither selected
	 * nor pressed.
	 */
	public static Image boxBackground;
	/**
	 * Cached config image 130, the dot tiled by drawDotPattern.
	 */
	public static Image tileImage;
	/**
	 * Cached config image 131, filled and returned by loadImage.
	 */
	public static Image smallIcon;
	/**
	 * Cached config image 74, filled and returned by loadImage.
	 */
	public static Image thumbnailImage;
	/**
	 * Cached config image 132, filled and returned by loadImage.
	 */
	public static Image placeholderImage;
	/**
	 * Offset of the space before the word parseAttributes read last; each pass resumes from it, so
	 * it is shared by all calls and set to -1 at class load.
	 */
	public static int parseIndex;
	/**
	 * FIFO of Profile or Packet objects that enqueue adds and run takes; it is also the monitor
	 * both sides lock, wait and notify on.
	 */
	private Vector pendingMessages;
	/**
	 * Cached config image 129, a grid of 12 by 12 pixel icons that drawIcon loads on first use.
	 */
	public static Image iconSheet;

	static {
		Static.regClass(3);
		// Must run at class load so that parseIndex starts at -1 before any parse.
		cinitclone();
	}

	public Resources() {
		// The queue has to exist before the worker starts, because run locks it at once.
		this.pendingMessages = new Vector();

		(new joe.Thread(this)).start();
	}

	/**
	 * Turns a possibly relative address into a full one and fills its first "%s" with argument.
	 * Anything not starting with "http" is joined to MainCanvas.baseUrl by resolveUrl, and a null
	 * argument leaves any placeholder in place.
	 */
	public static String buildUrl(String url, String argument) {
		if (!url.startsWith("http")) {
			url = resolveUrl(url, MainCanvas.baseUrl);
		}

		if (null != argument) {
			return formatPlaceholder(url, argument);
		}

		return url;
	}

	/**
	 * Splits a tag such as <img src="a b.png" alt=x/> into its words while keeping quoted values
	 * whole; that example yields img, src="a b.png" and alt=x, with the tag name as the first
	 * element.
	 */
	public static Vector parseAttributes(String tag) {
		Vector attributes = new Vector(1);
		// Tightens "= " to "=" and strips the angle brackets and the closing slash, so only
		// space-separated words remain.
		String body = replace(replace(replace(replace(tag, "= ", "="), "<", ""), "/>", ">"), ">", "");
		int wordNumber = 1;
		int quoteCount = 0;
		// Holds words back while an odd number of quotes has been seen.
		String pending = "";

		while (true) {
			// continue from the word found in the previous pass
			int end = -1;
			int current = 1;
			// Rather than rescanning from the start, each pass after the first begins at
			// parseIndex, one word before the target, so reaching the next word costs two indexOf
			// calls.
			if (wordNumber > 1) {
				end = parseIndex;
				current = wordNumber - 1;
			}

			String word;
			// Walks word by word until current reaches wordNumber; running past the last space
			// leaves word null, which ends the outer loop.
			while (true) {
				int start = end;
				// Records where this word's scan began, so the next pass can resume from here.
				parseIndex = start;
				end = body.indexOf(' ', start + 1);
				if (wordNumber == current) {
					if (-1 == end) {
						word = body.substring(start + 1, body.length());
					} else {
						word = body.substring(start + 1, end);
					}
					break;
				}

				if (end == -1) {
					word = null;
					break;
				}

				++current;
			}

			if (null == word) {
				break;
			}

			// Counts every double quote in the word; the scan stops once the last match was the
			// final character.
			int position = 0;
			int quotes = 0;

			do {
				position = word.indexOf("\"", position);
				if (-1 == position) {
					break;
				}

				++quotes;
				++position;
			} while (position != word.length());

			quoteCount += quotes;
			// A word that follows an opening quote is rejoined to the held words with the single
			// space that the split removed. Two adjacent spaces give an empty word, which is added
			// as an empty element when no quote is open.
			if (pending.length() > 0) {
				word = (new StringBuffer()).append(pending).append(" ").append(word).toString();
			}

			pending = word;
			// words are joined while a quoted value is still open
			if (quoteCount % 2 == 0) {
				attributes.addElement(pending);
				pending = "";
			}

			++wordNumber;
		}

		// Words still in pending after a quote that never closes are not included.
		return attributes;
	}

	public static void drawClose(Graphics graphics, int x, int y) {
		// Icon 59 of the sheet, with its top-left corner at (x, y).
		drawIcon(graphics, 59, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The sheet holds four icons per column: index / 4 picks the column and index % 4 the row, so
	 * index 59 is read from x 168, y 36. The region is drawn with its top-left corner at (x, y).
	 */
	public static void drawIcon(Graphics graphics, int index, int x, int y, int anchor) {
		if (null == iconSheet) {
			iconSheet = loadImage(129);
		}

		graphics.drawRegion(iconSheet, index / 4 * 12, index % 4 * 12, 12, 12, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Fills an 8-pixel-high strip with the tile of config image 133 and can add a centred arrow.
	 * Arrow 0 puts icon 70 on the strip, 1 puts icon 71 four pixels above it, and other values
	 * draw none. The clip is still set to the strip on return.
	 */
	public static void drawTiledBar(Graphics graphics, int x, int y, int width, int height, int arrow) {
		graphics.setClip(x, y, width, 8);
		Image tile = loadImage(133);
		int row = 0;

		int column;
		// Draws across until the tiles pass width; setting column to -1 lets the increment restart
		// it at 0 on the next row. Rows stop once they pass 8 pixels, and the 1000-pass cap bounds
		// the loop.
		for (column = 0; column < 1000; ++column) {
			graphics.drawImage(tile, x + column * tile.getWidth(), y + row * tile.getHeight(), Graphics.TOP | Graphics.LEFT);
			if (column * tile.getWidth() > width) {
				column = -1;
				++row;
			}

			if (row * tile.getHeight() > 8) {
				break;
			}
		}

		if (0 != arrow) {
			if (1 == arrow) {
				drawIcon(graphics, 71, x + width / 2 - 6, y - 4, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			drawIcon(graphics, 70, x + width / 2 - 6, y, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Icons 60 and 61 are the unchecked and checked boxes.
	 */
	public static void drawCheckbox(Graphics graphics, boolean checked, int x, int y) {
		int icon;
		if (!checked) {
			icon = 60;
		} else {
			icon = 61;
		}

		drawIcon(graphics, icon, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawDownArrow(Graphics graphics, int x, int y) {
		drawIcon(graphics, 69, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Only spaces are escaped, as %20; every other character, including %, is copied unchanged, so
	 * "a b" becomes "a%20b".
	 */
	public static String encodeSpaces(String text) {
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			switch (ch) {
			case ' ':
				buffer.append("%20");
				break;
			default:
				buffer.append(ch);
			}
		}

		return buffer.toString();
	}

	/**
	 * Icons 62 and 63 are the unselected and selected states.
	 */
	public static void drawRadio(Graphics graphics, boolean selected, int x, int y) {
		int icon;
		if (!selected) {
			icon = 62;
		} else {
			icon = 63;
		}

		drawIcon(graphics, icon, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Replaces every occurrence from left to right and never rescans inserted text, so
	 * replace("a<b<c", "<", "") gives "abc". A null text is returned as null.
	 */
	public static String replace(String text, String target, String replacement) {
		String result = "";
		if (text == null) {
			return text;
		}

		while (true) {
			int index = text.indexOf(target);
			if (index == -1) {
				// Once no match remains, whatever follows the last match is appended.
				return (new StringBuffer()).append(result).append(text).toString();
			}

			String head = text.substring(0, index);
			text = text.substring(index + target.length());
			result = (new StringBuffer()).append(result).append(head).append(replacement).toString();
		}
	}

	/**
	 * Fills only the first "%s": ("x%sy%s", "Z") gives "xZy%s". A null value, or text with no
	 * placeholder, returns text as it is.
	 */
	public static String formatPlaceholder(String text, String value) {
		if (null != value) {
			int index = text.indexOf("%s", 0);
			if (index >= 0) {
				text = text.substring(0, index).concat(value).concat(text.substring(index + 2, text.length()));
			}
		}

		return text;
	}

	// splits the input into markup tags and the text between them
	public static Vector tokenizeMarkup(InputStreamReader reader) {
		// Text that runs across lines is carried in pending and joined with a single space, so
		// "<b>Hi" followed by "there</b>" yields "<b>", "Hi there" and "</b>". Blank lines are
		// skipped and each line is trimmed.
		String pending = "";
		Vector tokens = new Vector();

		while (true) {
			String line = readLine(reader);
			if (line == null) {
				break;
			}

			String rest = line.trim();
			if (rest.length() != 0) {
				// A tag or text that continues from the previous line gets a space where the line
				// break was.
				if (pending.length() > 0) {
					pending = (new StringBuffer()).append(pending).append(" ").toString();
				}

				do {
					// Text before "<" is emitted together with anything carried over, and "<"
					// starts a new pending tag.
					int open = rest.indexOf("<");
					if (open != -1) {
						String token = (new StringBuffer()).append(pending).append(rest.substring(0, open)).toString();
						if (token.length() > 0) {
							tokens.addElement(token);
						}

						pending = "<";
						rest = rest.substring(open + 1);
					}

					// A closing ">" completes the pending tag, which is emitted with its brackets.
					int close = rest.indexOf(">");
					if (close != -1) {
						String token = (new StringBuffer()).append(pending).append(rest.substring(0, close + 1)).toString();
						if (token.length() > 0) {
							tokens.addElement(token);
						}

						pending = "";
						rest = rest.substring(close + 1);
					}
				} while (rest.indexOf("<") != -1 || rest.indexOf(">") != -1);

				// Whatever follows the last bracket, or a tag that is still unclosed, carries over
				// to the next line.
				pending = (new StringBuffer()).append(pending).append(rest).toString();
			}
		}

		// Text or a tag still open at the end of input is emitted as the last token.
		if (pending.length() > 0) {
			tokens.addElement(pending);
		}

		return tokens;
	}

	/**
	 * Reads one line from reader, dropping carriage returns and stopping before the newline. It
	 * returns null only at end of input with nothing read, so a blank line yields "" and
	 * tokenizeMarkup keeps reading.
	 */
	private static synchronized String readLine(InputStreamReader reader) {
		int previous = 0;
		int ch = -1;
		StringBuffer line = new StringBuffer();

		while (true) {
			try {
				previous = ch;
				ch = reader.read();
			} catch (Exception e) {
				// a failed read ends the input only if nothing was read before
				ch = previous;
				break;
			}

			if (ch == -1 || ch == '\n') {
				break;
			}

			if (ch != '\r') {
				line.append((char) ch);
			}
		}

		// A last line without a trailing newline is still returned, and the null comes on the
		// following call.
		if (line.length() == 0) {
			if (ch == -1) {
				return null;
			}

			return "";
		}

		return line.toString();
	}

	public static void drawUpArrow(Graphics graphics, int x, int y) {
		drawIcon(graphics, 68, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a two-pixel frame, inset one pixel inside the given edges, in colour config 51, then
	 * redraws its top edge in config 50. A missing config entry reads as 0.
	 */
	public static void drawBorderBox(Graphics graphics, int left, int right, int top, int bottom) {
		graphics.setColor(getRecordInt(51));
		graphics.drawRect(left + 1, top + 1, right - left - 2, bottom - top - 2);
		graphics.drawRect(left + 2, top + 2, right - left - 4, bottom - top - 4);
		graphics.setColor(getRecordInt(50));
		graphics.drawLine(left + 1, top + 1, right - 1, top + 1);
	}

	/**
	 * Draws the light colour on the left and top edges and the dark colour on the right and
	 * bottom. Each line stops one pixel short of the corners, so the corner pixels stay undrawn.
	 */
	public static void drawBevel(Graphics graphics, int left, int right, int top, int bottom, int lightColor, int darkColor) {
		graphics.setColor(lightColor);
		graphics.drawLine(left, bottom - 1, left, top + 1);
		graphics.drawLine(left + 1, top, right - 1, top);
		graphics.setColor(darkColor);
		graphics.drawLine(right, top + 1, right, bottom - 1);
		graphics.drawLine(right - 1, bottom, left + 1, bottom);
	}

	/**
	 * Tiles config image 130 every 6 pixels, starting a new row once a column passes width and
	 * stopping once a row passes height. The 100-pass cap bounds the loop, and since no clip is
	 * set, the last row and column can overhang.
	 */
	public static void drawDotPattern(Graphics graphics, int x, int y, int width, int height) {
		int row = 0;
		Image dot = loadImage(130);

		int column;
		for (column = 0; column < 100; ++column) {
			graphics.drawImage(dot, x + column * 6, y + row * 6, Graphics.TOP | Graphics.LEFT);
			if (column * 6 > width) {
				column = -1;
				++row;
			}

			if (row * 6 > height) {
				break;
			}
		}

	}

	/**
	 * Plots single pixels in colour config 124 at (2, y+2), (2, y+height-3), (width-3, y+2) and
	 * (width-3, y+height-3).
	 */
	public static void drawCorners(Graphics graphics, int x, int y, int reserved, int width, int height) {
		graphics.setColor(getRecordInt(124));
		graphics.drawLine(0 + 2, y + 2, 0 + 2, y + 2);
		graphics.drawLine(0 + 2, y + height - 4 + 1, 0 + 2, y + height - 4 + 1);
		graphics.drawLine(0 + width - 4 + 1, y + 2, 0 + width - 4 + 1, y + 2);
		graphics.drawLine(0 + width - 4 + 1, y + height - 4 + 1, 0 + width - 4 + 1, y + height - 4 + 1);
	}

	/**
	 * Paints a 2-pixel border of colour config 124 around a box starting at column 0, then fills
	 * the inside by state: pressed uses config 43, unselected uses config 123 and selected uses
	 * white. Only a button that is neither selected nor pressed gets background image 126.
	 */
	public static void drawButtonFrame(Graphics graphics, int x, int y, int reserved, int width, int height, boolean selected, boolean pressed) {
		Image background = null;
		if (!selected && !pressed) {
			background = loadImage(126);
		}

		graphics.setClip(0, y, width, height);
		graphics.setColor(getRecordInt(124));
		graphics.fillRect(0, y, width, height);
		graphics.setClip(0 + 2, y + 2, width - 4, height - 4);
		if (pressed) {
			graphics.setColor(getRecordInt(43));
		} else if (!selected) {
			graphics.setColor(getRecordInt(123));
		} else {
			graphics.setColor(16777215);
		}

		graphics.fillRect(0 + 2, y + 2, width - 4, height - 4);
		// Config 127 chooses tiling when nonzero and one placed image when zero; config 128 is the
		// anchor for that single image.
		int tiled = getRecordInt(127);
		int anchor = getRecordInt(128);
		if (null != background) {
			if (0 == tiled) {
				// These are MIDP's TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT anchors, and
				// each puts the image at the matching inner corner. Any other anchor draws no
				// image.
				switch (anchor) {
				case Graphics.LEFT:
				case Graphics.RIGHT:
				default:
					break;
				case Graphics.TOP | Graphics.LEFT:
					graphics.drawImage(background, 0 + 2, y + 2, anchor);
					return;
				case Graphics.TOP | Graphics.RIGHT:
					graphics.drawImage(background, 0 + width - 2, y + 2, anchor);
					return;
				case Graphics.BOTTOM | Graphics.LEFT:
					graphics.drawImage(background, 0 + 2, y + height - 2, anchor);
					return;
				case Graphics.BOTTOM | Graphics.RIGHT:
					graphics.drawImage(background, 0 + width - 2, y + height - 2, anchor);
					return;
				}
			} else {
				// Tiles from the inner top-left, row by row, within the clip set above; a row
				// stops at 500 tiles.
				try {
					int row = 0;
					int column = 0;

					while (true) {
						if (column >= 500) {
							break;
						}

						graphics.drawImage(background, 0 + 2 + column * background.getWidth(), y + 2 + row * background.getHeight(), Graphics.TOP | Graphics.LEFT);
						if (column * background.getWidth() > width - 4) {
							++row;
							column = -1;
						}

						if (row * background.getHeight() > height - 4) {
							break;
						}

						++column;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Fills between the edges, leaving the top row to the bevel, then draws the bevel over the
	 * fill.
	 */
	public static void drawFilledBevel(Graphics graphics, int left, int right, int top, int bottom, int fillColor, int lightColor, int darkColor) {
		graphics.setColor(fillColor);
		graphics.fillRect(left, top + 1, right - left, bottom - top - 1);
		drawBevel(graphics, left, right, top, bottom, lightColor, darkColor);
	}

	/**
	 * Frames like drawButtonFrame but fills with the given colour and finishes with drawCorners'
	 * four pixels; the clip stays on the inner area.
	 */
	public static void drawImageFrame(Graphics graphics, int x, int y, int reserved, int width, int height, Image image, int color, boolean flag) {
		graphics.setClip(0, y, width, height);
		graphics.setColor(getRecordInt(124));
		graphics.fillRect(0, y, width, height);
		graphics.setClip(0 + 2, y + 2, width - 4, height - 4);
		graphics.setColor(color);
		graphics.fillRect(0 + 2, y + 2, width - 4, height - 4);
		graphics.setColor(getRecordInt(124));
		graphics.drawLine(0 + 2, y + 2, 0 + 2, y + 2);
		graphics.drawLine(0 + 2, y + height - 4 + 1, 0 + 2, y + height - 4 + 1);
		graphics.drawLine(0 + width - 4 + 1, y + 2, 0 + width - 4 + 1, y + 2);
		graphics.drawLine(0 + width - 4 + 1, y + height - 4 + 1, 0 + width - 4 + 1, y + height - 4 + 1);
	}

	/**
	 * Returns steps colours running from startColor to at or just short of endColor, with each
	 * ARGB channel moving by an equal step. It returns null when steps is 0 or startColor is -1,
	 * and a one-entry array of startColor when steps is 1.
	 */
	public static final int[] interpolateColors(int startColor, int endColor, int steps) {
		int[] colors = new int[steps];
		if (startColor == -1 || steps == 0) {
			return null;
		} else if (steps == 1) {
			colors[0] = startColor;
			return colors;
		} else {
			// channels are stepped in 8.8 fixed point
			int alpha = startColor >>> 24;
			int alphaStep = ((endColor >>> 24) - alpha << 8) / (steps - 1);
			alpha = alpha << 8;
			int red = startColor >>> 16 & 255;
			int redStep = ((endColor >>> 16 & 255) - red << 8) / (steps - 1);
			red = red << 8;
			int green = startColor >>> 8 & 255;
			int greenStep = ((endColor >>> 8 & 255) - green << 8) / (steps - 1);
			green = green << 8;
			int blue = startColor & 255;
			// Example: black to 0x0000FF in 3 steps gives blueStep (255 << 8) / 2 = 32640, so blue
			// reads 127 and then 255.
			int blueStep = ((endColor & 255) - blue << 8) / (steps - 1);
			blue = blue << 8;
			colors[0] = startColor;

			for (int i = 1; i < steps; ++i) {
				red += redStep;
				green += greenStep;
				alpha += alphaStep;
				blue += blueStep;
				// Shifts each fixed-point channel so its whole part lands in its own byte of the
				// ARGB int, and drops the fraction.
				colors[i] = alpha << 16 & 0xff000000 | red << 8 & 0xff0000 | green & 0xff00 | blue >>> 8;
			}

			return colors;
		}
	}

	/**
	 * Returns the decoded config image for id, or null when config has no such entry or the bytes
	 * won't decode. Ids 74, 126, 130, 131, 132 and 133 are kept in static fields and reused, while
	 * other ids are decoded on every call.
	 */
	public static Image loadImage(int id) {
		if (MainCanvas.config.getEntry((short)id) == null) {
			return null;
		} else {
			switch (id) {
			case 74:
				if (null != thumbnailImage) {
					return thumbnailImage;
				}
				break;
			case 126:
				if (null != boxBackground) {
					return boxBackground;
				}
				break;
			case 130:
				if (null != tileImage) {
					return tileImage;
				}
				break;
			case 131:
				if (null != smallIcon) {
					return smallIcon;
				}
				break;
			case 132:
				if (null != placeholderImage) {
					return placeholderImage;
				}
				break;
			case 133:
				if (null != barImage) {
					return barImage;
				}
			}

			// A failed decode leaves null, which is stored as well, so the next call for that id
			// tries again.
			byte[] bytes = MainCanvas.config.getBytes((short)id);

			Image image;
			try {
				image = Image.createImage(bytes, 0, bytes.length);
			} catch (Exception e) {
				image = null;
			}

			switch (id) {
			case 74:
				thumbnailImage = image;
				break;
			case 126:
				boxBackground = image;
				return image;
			case 130:
				tileImage = image;
				return image;
			case 131:
				smallIcon = image;
				return image;
			case 132:
				placeholderImage = image;
				return image;
			case 133:
				barImage = image;
				return image;
			}

			return image;
		}
	}

	/**
	 * Keeps a single string as record 1 of store "47", adding it the first time and overwriting it
	 * after that. Failures are ignored, and the store is closed in finally on every path.
	 */
	public static void saveString(String value) {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("47", true);
			// getBytes here and new String in loadString both use the platform default encoding,
			// so the two match on the same device.
			byte[] bytes = value.getBytes();
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception e) {
			return;
		} finally {
			MainCanvas.closeStore(store);
		}
	}

	/**
	 * Reads back what saveString stored, or null when the store can't be reached or holds no
	 * record.
	 */
	public static String loadString() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("47", false);
			if (store.getNumRecords() == 0) {
				return null;
			}

			return new String(store.getRecord(1));
		} catch (Exception e) {
			return null;
		} finally {
			MainCanvas.closeStore(store);
		}
	}

	/**
	 * Ceiling of value / divisor for a positive divisor: (7, 2) gives 4 and (6, 2) gives 3. A
	 * negative value leaves a non-positive remainder and is divided as it is, which also rounds
	 * up.
	 */
	public static final int ceilDiv(int value, int divisor) {
		return value % divisor > 0 ? value / divisor + 1 : value / divisor;
	}

	// breaks text into lines that fit maxWidth, preferably after one of breakChars
	public static Vector wrapText(String text, Font font, int maxWidth, String breakChars, int unused) {
		// length carries the previous line's cut point as the start of the next width search, so
		// lines of similar length need few measurements. With 6-pixel characters, maxWidth 40 and
		// breakChars " ", "hello world" gives "hello " (six characters fit, seven don't, and the
		// space is the last break char) and then "world".
		Vector lines = new Vector();
		int length = 1;

		try {
			while (!text.equals("")) {
				int end = text.indexOf("\n");
				// A newline whose preceding text is already too wide is ignored, and the line is
				// cut by width instead. A newline at index 0 gives an empty line.
				if (end > 0 && font.stringWidth(text.substring(0, end - 1)) >= maxWidth) {
					end = -1;
				}

				search: {
					if (end == -1) {
						if (length <= text.length()) {
							int step;
							// Decides whether to walk forward or back from the previous length to
							// the longest prefix that fits, meaning one that fits while one more
							// character would not.
							if (font.stringWidth(text.substring(0, length)) <= maxWidth) {
								step = 1;
							} else {
								step = -1;
							}

							if (length < text.length()) {
								do {
									if (font.stringWidth(text.substring(0, length)) <= maxWidth
											&& font.stringWidth(text.substring(0, length + 1)) > maxWidth) {
										break;
									}

									length += step;
								} while (length != text.length());
							}
						} else {
							// A remainder no longer than the previous cut is taken whole, without
							// measuring.
							length = text.length();
						}

						if (!breakChars.equals("")) {
							if (length < text.length()) {
								end = length;

								// Moves back from the cut to the last break char so the line ends
								// just after it; if there is none, the line is cut hard at length.
								do {
									if (breakChars.indexOf(text.substring(end - 1, end)) != -1) {
										break search;
									}
								} while (--end != 0);

								end = length;
							} else {
								end = length;
							}
						} else {
							end = length;
						}
					}
				}

				length = end;
				lines.addElement(text.substring(0, length));
				// Drops the newline that ended this line so it doesn't start the next one.
				if (length != text.length()) {
					text = text.substring(length);
					if (text.substring(0, 1).equals("\n")) {
						text = text.substring(1);
					}
					continue;
				}

				text = "";
			}

			return lines;
		} catch (Exception e) {
			return lines;
		}
	}

	/**
	 * Drops every cached image, the icon sheet included, so the next loadImage or drawIcon decodes
	 * again from config.
	 */
	public static void clearImageCache() {
		iconSheet = null;
		smallIcon = null;
		boxBackground = null;
		thumbnailImage = null;
		placeholderImage = null;
		tileImage = null;
		barImage = null;
	}

	/**
	 * Index 2, and anything outside 0 to 7, falls to the default, which is the same colour as
	 * index 0.
	 */
	public static int getIndexedColor(int index) {
		switch (index) {
		case 0:
			return 16711680;
		case 1:
			return 4221632;
		case 3:
			return 16741120;
		case 4:
			return 39423;
		case 5:
			return 16711884;
		case 6:
			return 0;
		case 7:
			return 10461087;
		default:
			return 16711680;
		}
	}

	/**
	 * Called from the static initializer.
	 */
	public static void cinitclone() {
		parseIndex = -1;
	}

	/**
	 * Under the cacheMap lock, deletes the record store named by each value in MainCanvas.cacheMap
	 * and ignores failures. It then empties the map, rewrites its index through persistCache and
	 * always returns true.
	 */
	public static boolean clearCache() {
		synchronized (MainCanvas.cacheMap) {
			Enumeration keys = MainCanvas.cacheMap.keys();

			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();

				try {
					RecordStore.deleteRecordStore(MainCanvas.cacheMap.get(key).toString());
				} catch (Exception e) {
					;
				}
			}

			MainCanvas.cacheMap.clear();
			// persistCache locks cacheMap again; Java monitors are re-entrant, so this thread does
			// not block on itself.
			persistCache();
		}

		return true;
	}

	/**
	 * Rewrites store "40" from scratch as the index of MainCanvas.cacheMap, one record per entry
	 * holding the key's and value's strings as writeUTF. The old store is deleted first so removed
	 * entries don't linger. A failure stops the writing and leaves the entries added so far.
	 */
	public static void persistCache() {
		synchronized (MainCanvas.cacheMap) {
			RecordStore store = null;

			try {
				RecordStore.deleteRecordStore("40");
			} catch (Exception e) {
				;
			}

			try {
				store = RecordStore.openRecordStore("40", true);
				Enumeration keys = MainCanvas.cacheMap.keys();

				while (keys.hasMoreElements()) {
					Object key = keys.nextElement();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream output = new DataOutputStream(bytes);
					output.writeUTF(key.toString());
					output.writeUTF(MainCanvas.cacheMap.get(key).toString());
					output.flush();
					output.close();
					store.addRecord(bytes.toByteArray(), 0, bytes.size());
				}
			} catch (Exception e) {
				return;
			} finally {
				MainCanvas.closeStore(store);
			}
		}

	}

	/**
	 * Splits on every separator and keeps empty pieces: ("a,,b", ",") gives a, "" and b. Text
	 * without the separator gives a one-element array, and a trailing separator gives a trailing
	 * "".
	 */
	public static String[] split(String text, String separator) {
		Vector parts = new Vector();
		int start = 0;

		for (int index = text.indexOf(separator); index < text.length() && index != -1; index = text.indexOf(separator, index + separator.length())) {
			parts.addElement(text.substring(start, index));
			start = index + separator.length();
		}

		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Adds a message for the worker and wakes it if it is waiting; always returns true.
	 */
	public boolean enqueue(Object message) {
		synchronized (this.pendingMessages) {
			this.pendingMessages.addElement(message);
			this.pendingMessages.notify();
		}

		return true;
	}

	/**
	 * Reads an int setting from MainCanvas.config, giving 0 when the id has no entry.
	 */
	public static int getRecordInt(int id) {
		return null != MainCanvas.config.getEntry((short)id) ? MainCanvas.config.getInteger((short)id).intValue() : 0;
	}

	/**
	 * Reads from MainCanvas.languagePack rather than config, and gives null while that is unset.
	 */
	public static String getString(int id) {
		return null != MainCanvas.languagePack ? MainCanvas.languagePack.getString((short)id) : null;
	}

	public static String getBaseUrl(String url) {
		if (url == null) {
			url = "";
		} else {
			boolean secure = false;
			if (url.startsWith("http://")) {
				url = url.substring("http://".length());
			} else if (url.startsWith("https://")) {
				secure = true;
				url = url.substring("https://".length());
			}

			if (url.length() == 0) {
				url = "";
			} else {
				int slash = url.lastIndexOf('/');
				if (-1 == slash) {
					url = (new StringBuffer()).append(url).append("/").toString();
				} else {
					url = url.substring(0, slash + 1);
				}

				if (secure) {
					url = "https://".concat(url);
				} else {
					url = "http://".concat(url);
				}

				// only addresses on the configured server are accepted
				if (!url.regionMatches(false, 0, MainCanvas.baseUrl, 0, 43)) {
					url = MainCanvas.baseUrl;
				}
			}
		}

		return url;
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Formats as 12-hour time. Calendar.HOUR reads 0 at noon and midnight, which is shown as 12,
	 * so 13:05 gives "1:05 PM" and 00:30 gives "12:30 AM".
	 */
	public static String formatTime(Calendar calendar) {
		int hour = calendar.get(Calendar.HOUR);
		int minute = calendar.get(Calendar.MINUTE);
		if (hour == 0) {
			hour = 12;
		}

		StringBuffer buffer = (new StringBuffer()).append(hour).append(":");
		String minutes;
		if (minute < 10) {
			minutes = (new StringBuffer()).append("0").append(minute).toString();
		} else {
			minutes = (new StringBuffer()).append("").append(minute).toString();
		}

		buffer.append(minutes).append(" ");
		String marker;
		if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
			marker = "AM";
		} else {
			marker = "PM";
		}

		return buffer.append(marker).toString();
	}

	public static String resolveUrl(String path, String base) {
		if (path.startsWith("http")) {
			return path;
		} else {
			if (base.endsWith("/")) {
				if (path.startsWith("/")) {
					return base.concat(path.substring(1, path.length()));
				}
			} else if (!path.startsWith("/")) {
				return base.concat("/").concat(path);
			}

			return base.concat(path);
		}
	}

	/**
	 * Maps a colour name, in any case, to an RGB int, or else reads hex after an optional "#" or
	 * "0x": "#FF8000" gives 16744448. A null name gives white, and text that isn't hex throws
	 * NumberFormatException.
	 */
	public static int parseColor(String name) {
		if (null != name) {
			name = name.toLowerCase();
			if (name.equals("black")) {
				return 0;
			}

			if (name.equals("blue")) {
				return 255;
			}

			if (name.equals("cyan")) {
				return 65535;
			}

			if (name.equals("gray") || name.equals("grey")) {
				return 8421504;
			}

			if (name.equals("green")) {
				return 65280;
			}

			if (name.equals("magenta")) {
				return 16711935;
			}

			if (name.equals("red")) {
				return 16711680;
			}

			if (name.equals("white")) {
				return 16777215;
			}

			if (name.equals("yellow")) {
				return 16776960;
			}

			if (name.startsWith("#") && name.length() > 1) {
				name = name.substring(1);
			}

			if (name.startsWith("0x") && name.length() > 2) {
				name = name.substring(2);
			}

			return Integer.parseInt(name, 16);
		}

		return 16777215;
	}

	/**
	 * Loops forever, taking the oldest message or waiting when the queue is empty, and handles it
	 * outside the lock so enqueue isn't blocked meanwhile. A Profile goes to
	 * ChatController.handleProfile, a Packet's fields 1 and 2 go to MainCanvas.saveSession, and
	 * other objects are dropped.
	 */
	public void run() {
		while (true) {
			Object message;
			synchronized (this.pendingMessages) {
				message = null;
				if (this.pendingMessages.size() > 0) {
					message = this.pendingMessages.elementAt(0);
					this.pendingMessages.removeElementAt(0);
				} else {
					try {
						// After waking, message is still null, so the loop comes round again and
						// takes the element under the lock.
						this.pendingMessages.wait();
					} catch (InterruptedException e) {
						;
					}
				}
			}

			if (message != null) {
				if (message instanceof Profile) {
					ChatController.handleProfile((Profile)message);
				} else if (message instanceof Packet) {
					MainCanvas.saveSession(((Packet)message).getInteger((short)1), ((Packet)message).getLong((short)2));
				}
			}

			try {
				// Every pass pauses 200 ms whether or not it handled anything, so at most five
				// messages are handled per second.
				joe.Thread.sleep(200L);
			} catch (Exception e) {
				;
			}
		}
	}

	/**
	 * Shortens text to fit maxWidth with "..." appended, or returns it unchanged if it already
	 * fits. The ellipsis width comes from MainCanvas.boldEllipsisWidth for a bold font (style 1) and
	 * from MainCanvas.ellipsisWidth otherwise.
	 */
	public static final String truncateText(String text, int maxWidth, Graphics graphics) {
		if (null == text) {
			return null;
		} else {
			int textWidth = graphics.getFont().stringWidth(text);
			if (textWidth > maxWidth) {
				int ellipsis;
				if (graphics.getFont().getStyle() == Font.STYLE_BOLD) {
					ellipsis = MainCanvas.boldEllipsisWidth;
				} else {
					ellipsis = MainCanvas.ellipsisWidth;
				}

				// Guesses the cut by proportion and then measures: text of 20 characters and 100
				// pixels, with maxWidth 50 and ellipsis 10, starts from (50 - 10) * 20 / 100 = 8
				// characters.
				int count = (maxWidth - ellipsis) * text.length() / textWidth;
				int length = text.length();
				if (graphics.getFont().stringWidth(text.substring(0, count)) + ellipsis > maxWidth) {
					while (--count > 0 && graphics.getFont().stringWidth(text.substring(0, count)) + ellipsis > maxWidth) {
					}

					return text.substring(0, count).concat("...");
				}

				// Otherwise grows the prefix until it plus the ellipsis overflows, then keeps one
				// character less.
				while (++count <= length) {
					if (graphics.getFont().stringWidth(text.substring(0, count)) + ellipsis > maxWidth) {
						return text.substring(0, count - 1).concat("...");
					}
				}

				return text.substring(0, length).concat("...");
			}

			return text;
		}
	}

	/**
	 * Returns how many leading characters of text fit in maxWidth with the graphics font: the
	 * whole length when it all fits, -1 for null text, and otherwise a count found by stepping
	 * until the next prefix would overflow.
	 */
	public static final int maxFitChars(String text, int maxWidth, Graphics graphics) {
		if (text == null) {
			return -1;
		} else {
			int textWidth = graphics.getFont().stringWidth(text);
			if (textWidth <= maxWidth) {
				return text.length();
			}

			int count = maxWidth / textWidth * text.length();
			if (graphics.getFont().stringWidth(text.substring(0, count)) <= maxWidth) {
				do {
					++count;
				} while (graphics.getFont().stringWidth(text.substring(0, count)) <= maxWidth);

				return count - 1;
			}

			do {
				--count;
			} while (graphics.getFont().stringWidth(text.substring(0, count)) <= maxWidth);

			return count + 1;
		}
	}

	/**
	 * Rebuilds an item saved by saveItem from record 1 of store "e" + key, where key is the title
	 * for type 0 and the id for other types. Returns null if the store or record is missing or
	 * anything fails to read or decode.
	 */
	public static synchronized Attribute loadItem(String key) {
		RecordStore store = null;
		ByteArrayInputStream bytes = null;
		DataInputStream input = null;

		try {
			store = RecordStore.openRecordStore((new StringBuffer()).append("e").append(key).toString(), false);
			bytes = new ByteArrayInputStream(store.getRecord(1));
			input = new DataInputStream(bytes);
			Attribute item = new Attribute();
			// The record holds an int type, a UTF id and a UTF title, then for types 1 to 4 a UTF
			// source, an int byte count and that many bytes.
			int type = input.readInt();
			switch (type) {
			case 0:
				item.type = type;
				item.id = input.readUTF();
				item.title = input.readUTF();
				break;
			// Types 1 and 2 decode the bytes as one image and type 3 through
			// MainCanvas.decodeFrames. Type 4 keeps the raw bytes, with the first element of
			// MainCanvas.decodeAnimation as its image.
			case 1:
			case 2: {
				item.type = type;
				item.id = input.readUTF();
				item.title = input.readUTF();
				item.source = input.readUTF();
				int size = input.readInt();
				byte[] data = new byte[size];
				input.read(data, 0, size);
				item.image = Image.createImage(data, 0, size);
				break;
			}
			case 3: {
				item.type = type;
				item.id = input.readUTF();
				item.title = input.readUTF();
				item.source = input.readUTF();
				int size = input.readInt();
				byte[] data = new byte[size];
				input.read(data, 0, size);
				item.frames = MainCanvas.decodeFrames(data);
				break;
			}
			case 4: {
				item.type = type;
				item.id = input.readUTF();
				item.title = input.readUTF();
				item.source = input.readUTF();
				int size = input.readInt();
				byte[] data = new byte[size];
				input.read(data, 0, size);
				item.image = (Image)MainCanvas.decodeAnimation(data)[0];
				item.data = data;
				break;
			}
			// An unknown type returns an Attribute with none of these fields set.
			default:
				break;
			}

			return item;
		} catch (Exception e) {
			return null;
		} finally {
			// Both streams and the store are closed on every path, including the early return
			// above.
			if (bytes != null) {
				try {
					bytes.close();
				} catch (Exception e) {
					;
				}
			}

			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					;
				}
			}

			MainCanvas.closeStore(store);
		}
	}

	// returns false only when the record store is full
	public static synchronized boolean saveItem(int type, String id, String title, String source, byte[] data) {
		// Decodes the data before writing, so bytes that won't decode stop the save with nothing
		// stored. This method and loadItem are both synchronized on the class, so a save and a
		// load don't interleave.
		Image image = null;
		RecordStore store = null;
		ByteArrayOutputStream bytes = null;
		DataOutputStream output = null;
		Image[] frames = null;

		try {
			switch (type) {
			case 1:
			case 2:
				image = Image.createImage(data, 0, data.length);
				break;
			case 3:
				frames = MainCanvas.decodeFrames(data);
				break;
			case 4:
				image = (Image)MainCanvas.decodeAnimation(data)[0];
				break;
			default:
				break;
			}

			Attribute item = new Attribute(type, id, title, source, image, frames, data);
			bytes = new ByteArrayOutputStream();
			output = new DataOutputStream(bytes);
			// Writes the layout that loadItem reads; type 0 stores only its id and title, and an
			// unknown type writes an empty record.
			switch (item.type) {
			case 0:
				output.writeInt(item.type);
				output.writeUTF(item.id);
				output.writeUTF(item.title);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				output.writeInt(item.type);
				output.writeUTF(item.id);
				output.writeUTF(item.title);
				output.writeUTF(item.source);
				output.writeInt(data.length);
				output.write(data);
				break;
			default:
				break;
			}

			output.flush();
			byte[] record = bytes.toByteArray();
			// Type 0 items are stored under their title and all others under their id.
			if (type != 0) {
				store = RecordStore.openRecordStore((new StringBuffer()).append("e").append(id).toString(), true);
			} else {
				store = RecordStore.openRecordStore((new StringBuffer()).append("e").append(title).toString(), true);
			}

			// Adds the record the first time and overwrites record 1 after that, so each store
			// holds one item.
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
		} catch (RecordStoreFullException e) {
			return false;
		} catch (Exception e) {
			return true;
		} finally {
			if (bytes != null) {
				try {
					bytes.close();
				} catch (Exception e) {
					;
				}
			}

			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					;
				}
			}

			MainCanvas.closeStore(store);
		}

		return true;
	}

	/**
	 * True when the platform reports a FileConnection API version through its system property.
	 */
	public static boolean supportsFileConnection() {
		try {
			if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * True only when the media API reports a version and the supports.video.capture property is
	 * exactly "true".
	 */
	public static boolean supportsVideoCapture() {
		try {
			if (System.getProperty("microedition.media.version") != null) {
				String capture;
				if (System.getProperty("supports.video.capture") != null) {
					capture = System.getProperty("supports.video.capture");
				} else {
					capture = "";
				}

				if ("true".equals(capture)) {
					return true;
				}
			}

			return false;
		} catch (Exception e) {
			return false;
		}
	}
}
