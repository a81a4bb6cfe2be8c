/*
 * One class for many small records: a typed field of a Packet; a pop-up menu and its items; a
 * notice box; an ItemList tab entry and the conversation it holds; a stored resource item; the
 * icon grid and its cells; the chat-room list and its entries; a file-browser row; a page-cache
 * entry; an image-cache record; a server alert. Each constructor makes one of these.
 */
package app;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Resources;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All record kinds share these fields. Each constructor sets only the fields its kind reads, so
 * the others keep their defaults: null, 0, or the initial values given for icon, parentId and
 * visible.
 */
public final class Attribute {
	/**
	 * Side in pixels of one square icon-grid cell. For example, a canvas 176 pixels wide gives
	 * (176 - 4) / 20 = 8 columns.
	 */
	private static final int CELL = 20;

	// packet field id, or the contact id of a conversation
	private int ident;

	// resource item, grid cell, room-list entry, menu
	public int type;
	public String id;
	public String title;
	public String source;
	public Image image;
	public Image[] frames;
	public byte[] data;

	// menu, notice, grid, lists: children, selection and first visible row
	public Vector children;
	public int position;
	private int top;
	private int rows;
	private Vector lines;
	private Vector colors;
	private Vector messages;   // a conversation's whole lines {text, colour}, wrapped again into lines when the font changes
	private Font font;

	// menu item and extra menu entry
	public int icon = -1;
	public String key;
	public String value;
	public byte state;
	public int tag;
	public boolean opens;
	public String marker;
	public boolean separator;

	// notice box
	public int itemType;
	public int style;

	// tab entry
	public int kind;
	public Attribute chat;
	public PageCache page;
	private boolean highlighted;

	// conversation
	private Profile contact;
	private int handleType;
	private int chatType;
	private MainCanvas owner;
	public String name;
	public Object extra;
	public String targetId;
	public String groupName;
	public boolean expanded;   // joined: set by the join answer, cleared when the connection drops

	// room-list entry
	public int itemId;
	public int parentId = -1;
	public String text;
	public String url;
	public boolean open;
	public boolean flagged;
	public boolean visible = true;
	public boolean marked;

	// file-browser row, alert
	public String label;
	public int flag;
	public int variant;
	public int subKind;

	// page-cache entry, image-cache record
	public long expires;
	public String storeName;
	public long lastUsed;

	public Attribute() {
	}

	// ---- packet field: the value is kept encoded, big-endian like the packet header

	public Attribute(short id, byte[] value) {
		// The short field id is widened and kept in ident, which getId returns.
		ident = id;
		data = value;
	}

	public Attribute(short id, short value) {
		this(id, encode(value, 2));
	}

	public Attribute(short id, int value) {
		this(id, encode(value, 4));
	}

	public Attribute(short id, long value) {
		this(id, encode(value, 8));
	}

	public Attribute(short id, String value) {
		this(id, utf8(value));
	}

	/**
	 * Writes the low size bytes of value with the most significant first and drops any higher
	 * bytes. For example, encode(258, 2) gives {1, 2}, and a short -1 gives {0xff, 0xff}.
	 */
	private static byte[] encode(long value, int size) {
		byte[] bytes = new byte[size];
		for (int i = size - 1; i >= 0; i--, value >>= 8) {
			bytes[i] = (byte) value;
		}
		return bytes;
	}

	private static byte[] utf8(String value) {
		try {
			// If UTF-8 is unsupported, the platform's default encoding is used instead, both here
			// and in getString.
			return value.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return value.getBytes();
		}
	}

	private long number() {
		// Decodes data as a big-endian signed number. The seed is -1 when the first byte's top bit
		// is set, so each shift sign-extends: {0xff, 0xfe} gives -2 and {0x01, 0x02} gives 258. An
		// empty array gives 0.
		long result = data.length > 0 && data[0] < 0 ? -1 : 0;
		for (int i = 0; i < data.length; i++) {
			result = result << 8 | data[i] & 0xff;
		}
		return result;
	}

	public int getId() {
		return ident;
	}

	public int getLength() {
		return data.length;
	}

	public byte[] getBytes() {
		return data;
	}

	public Byte getByte() {
		// These getters cast the fully decoded value, so reading a 4-byte field with getShort
		// keeps only its low 16 bits.
		return new Byte((byte) number());
	}

	public Short getShort() {
		return new Short((short) number());
	}

	public Integer getInteger() {
		return new Integer((int) number());
	}

	public Long getLong() {
		return new Long(number());
	}

	public String getString() {
		try {
			return new String(data, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return new String(data);
		}
	}

	// ---- pop-up menu: type is the menu id, children its items

	public Attribute(int type, String title, boolean flag) {
		children = new Vector();
		this.type = type;
		this.title = title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void addChild(int icon, String label, byte state, String value, int id, boolean opens, String marker) {
		// Appends an item at the end with no separator below it.
		insertChild(icon, children.size(), label, state, value, id, opens, marker, false);
	}

	public void addChild(int icon, String label, byte state, String value, int id, boolean opens, String marker, boolean separator) {
		insertChild(icon, children.size(), label, state, value, id, opens, marker, separator);
	}

	public void insertChild(int icon, int position, String label, byte state, String value, int id, boolean opens, String marker, boolean separator) {
		// Each item is a bare Attribute whose label is kept in key and whose id is kept in tag.
		// The position must lie between 0 and the item count, because Vector.insertElementAt
		// throws otherwise.
		Attribute item = new Attribute();
		item.icon = icon;
		item.key = label;
		item.state = state;
		item.value = value;
		item.tag = id;
		item.opens = opens;
		item.marker = marker;
		item.separator = separator;
		children.insertElementAt(item, position);
	}

	// called once the items are in: selects the first item and fits the menu to the screen
	public void layout() {
		position = 0;
		top = 0;
		// Sets rows to the number of item rows that fit under the title row, and never fewer than
		// 1. For example, a height of 208 with 14-pixel rows gives 200 / 14 - 1 = 13.
		rows = Math.max(1, (MainCanvas.canvasHeight - 8) / rowHeight() - 1);
	}

	public int getChildCount() {
		return children.size();
	}

	public void moveSelectionUp() {
		// Moving up from the first item wraps to the last. With no items the index is -1, which
		// select ignores.
		select(position == 0 ? children.size() - 1 : position - 1);
	}

	public void moveSelectionDown() {
		// Moving down from the last item wraps to the first.
		select(position >= children.size() - 1 ? 0 : position + 1);
	}

	public void nextPage() {
		// Moves one page down but stops at the last item instead of wrapping.
		select(Math.min(position + rows, children.size() - 1));
	}

	public void previousPage() {
		select(Math.max(position - rows, 0));
	}

	// true when the selected item is enabled and opens a further menu
	public boolean canSelect() {
		if (position >= children.size()) {
			return false;
		}
		Attribute item = (Attribute) children.elementAt(position);
		// State 2 marks a disabled item, which draw also greys out with colour record 48.
		return item.opens && item.state != 2;
	}

	/**
	 * Keeps the selection inside the window from top to top + rows - 1. For example, with rows 5
	 * and top 0, selecting 7 sets top to 3.
	 */
	private void select(int index) {
		if (index < 0) {
			return;
		}
		position = index;
		if (position < top) {
			top = position;
		} else if (position >= top + rows) {
			top = position - rows + 1;
		}
	}

	private static int rowHeight() {
		// The small proportional font's height plus 2, never less than 14 pixels.
		return Math.max(14, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 2);
	}

	public void draw(Graphics g, int left, int y) {
		int h = rowHeight();
		int shown = Math.min(rows, children.size() - top);
		int width = MainCanvas.canvasWidth - left - 3;
		// The box holds a title row and the shown item rows, each h tall, plus 4 pixels of frame.
		// For example, 3 items at h 14 give (3 + 1) * 14 + 4 = 60.
		int height = (shown + 1) * h + 4;
		drawBox(g, left, y, width, height, title);
		for (int i = 0; i < shown; i++) {
			Attribute item = (Attribute) children.elementAt(top + i);
			// The i + 1 skips the title row.
			int rowY = y + 2 + (i + 1) * h;
			boolean selected = top + i == position;
			if (selected) {
				Resources.drawFilledBevel(g, left + 2, left + width - 3, rowY, rowY + h - 1,
						Resources.getRecordInt(66), Resources.getRecordInt(67), Resources.getRecordInt(68));
			}
			int x = left + 4;
			if (item.icon >= 0) {
				Resources.drawIcon(g, item.icon, x, rowY + (h - 12) / 2, Graphics.TOP | Graphics.LEFT);
				x += 14;
			}
			int right = left + width - 4;
			if (item.opens) {
				// Reserves 12 pixels on the right for the radio mark of an item that opens a
				// further menu.
				right -= 12;
				Resources.drawRadio(g, selected, right, rowY + (h - 12) / 2);
			}
			g.setColor(Resources.getRecordInt(item.state == 2 ? 48 : selected ? 83 : 84));
			// The value takes precedence over the marker as right-aligned text, and the label is
			// then cut to fit the space left.
			String side = item.value != null ? item.value : item.marker;
			if (side != null) {
				g.drawString(side, right - 2, rowY + 1, Graphics.TOP | Graphics.RIGHT);
				right -= g.getFont().stringWidth(side) + 6;
			}
			g.drawString(Resources.truncateText(item.key, right - x, g), x, rowY + 1, Graphics.TOP | Graphics.LEFT);
			// No separator line is drawn under the last item.
			if (item.separator && top + i < children.size() - 1) {
				g.setColor(Resources.getRecordInt(124));
				g.drawLine(left + 4, rowY + h - 1, left + width - 5, rowY + h - 1);
			}
		}
		if (top > 0) {
			Resources.drawUpArrow(g, left + width - 14, y + 2 + h);
		}
		if (top + shown < children.size()) {
			Resources.drawDownArrow(g, left + width - 14, y + height - 14);
		}
		// Restores the full-canvas clip that drawBox narrowed to the box.
		g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
	}

	// frame, body and title bar of a menu or notice
	private static void drawBox(Graphics g, int x, int y, int width, int height, String caption) {
		int h = rowHeight();
		g.setClip(x, y, width, height);
		g.setColor(Resources.getRecordInt(124));
		g.fillRect(x, y, width, height);
		g.setColor(Resources.getRecordInt(123));
		// Fills the body 2 pixels inside, leaving a 2-pixel border in the frame colour.
		g.fillRect(x + 2, y + 2, width - 4, height - 4);
		// The title bar is a vertical gradient one row tall, with one colour per pixel line. It is
		// skipped if interpolateColors returns null.
		int[] gradient = Resources.interpolateColors(Resources.getRecordInt(62), Resources.getRecordInt(63), h);
		for (int i = 0; gradient != null && i < h; i++) {
			g.setColor(gradient[i]);
			g.drawLine(x + 2, y + 2 + i, x + width - 3, y + 2 + i);
		}
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(Resources.getRecordInt(64));
		if (caption != null) {
			g.drawString(Resources.truncateText(caption, width - 8, g), x + width / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// ---- notice box: itemType chooses its soft keys

	public Attribute(int itemType, String title, boolean flag, boolean flag2) {
		this.itemType = itemType;
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
		// Wraps the text to the canvas width minus 20, treating null as an empty string, and
		// scrolls back to the first line.
		lines = Resources.wrapText(text == null ? "" : text, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), MainCanvas.canvasWidth - 20, " ", 0);
		top = 0;
	}

	public void draw(Graphics g, int y) {
		int h = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		// Sets rows to the text lines that fit below y after the title row and 24 pixels of
		// margin. It is never more than the text has and never fewer than 1. scrollDown relies on
		// the rows value from the last draw.
		rows = Math.max(1, Math.min(lines.size(), (MainCanvas.canvasHeight - y - rowHeight() - 24) / h));
		int height = rowHeight() + rows * h + 10;
		// Centres the box vertically in the space below y.
		int boxY = y + (MainCanvas.canvasHeight - y - height) / 2;
		drawBox(g, 6, boxY, MainCanvas.canvasWidth - 12, height, title);
		g.setColor(Resources.getRecordInt(47));
		int lineY = boxY + rowHeight() + 4;
		for (int i = top; i < lines.size() && i < top + rows; i++, lineY += h) {
			g.drawString((String) lines.elementAt(i), 10, lineY, Graphics.TOP | Graphics.LEFT);
		}
		if (top > 0) {
			Resources.drawUpArrow(g, MainCanvas.canvasWidth - 22, boxY + rowHeight() + 2);
		}
		if (top + rows < lines.size()) {
			Resources.drawDownArrow(g, MainCanvas.canvasWidth - 22, boxY + height - 14);
		}
		g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
	}

	public boolean scrollUp() {
		if (top > 0) {
			top--;
			return true;
		}
		return false;
	}

	public boolean scrollDown() {
		if (top + rows < lines.size()) {
			top++;
			return true;
		}
		return false;
	}

	// ---- tab entry of ItemList: a browser page (kind 7) or a kind with its conversation

	public Attribute(PageCache page) {
		// Kind 7 marks a browser-page tab, which holds a page instead of a conversation.
		kind = 7;
		this.page = page;
	}

	public Attribute(int kind, Attribute conversation) {
		this.kind = kind;
		chat = conversation;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	// ---- conversation: chatType 1 private, 2 group chat, 3 room; contactType is the handle type

	public Attribute(Profile contact, int contactType, String id, int chatType, MainCanvas ui) {
		this.contact = contact;
		handleType = contactType;
		this.chatType = chatType;
		owner = ui;
		name = id;
		targetId = id;
		if (chatType > 1) {
			groupName = id;
		}
		expanded = chatType == 2;   // a group chat's tab is there because the user is in it
		// A conversation with a contact takes the contact's rowId as its id; one without a contact
		// uses -1.
		ident = contact != null ? contact.rowId : -1;
		lines = new Vector();
		colors = new Vector();
		messages = new Vector();
		// The font in use is cached so that draw can detect a changed size setting and rewrap.
		font = font();
	}

	public int getChatType() {
		return chatType;
	}

	public int getHandleType() {
		return handleType;
	}

	public void setHandleType(int handleType) {
		this.handleType = handleType;
	}

	// a private chat that became a group chat (ItemList.renameItem): known by its new name alone,
	// as one that a group message opens
	public void setChatType(int chatType) {
		this.chatType = chatType;
		contact = null;
		ident = -1;
		groupName = targetId = name;
		expanded = true;
	}

	public int getGroupId() {
		// The contact's parentId, or -1 for a conversation with no contact.
		return contact != null ? contact.parentId : -1;
	}

	public String getSessionId() {
		return targetId;
	}

	// the contact's handle on the conversation's handle type
	public String getHandle() {
		return contact == null ? null : handle(contact, handleType);
	}

	// a contact's handle on a handle type
	public static String handle(Profile contact, int handleType) {
		// Handle types 2 and 3, like any other unlisted type, give null.
		switch (handleType) {
			case 1:
				return contact.type1Handle;
			case 4:
				return contact.type4Handle;
			case 5:
				return contact.type5Handle;
			case 6:
				return contact.type6Handle;
			case 7:
				return contact.type7Handle;
			case 8:
				return contact.type8Handle;
			default:
				return null;
		}
	}

	public String getName() {
		if (contact == null) {
			return null;
		}
		// The contact's label is preferred; without one, the handle is used.
		return contact.label != null ? contact.label : getHandle();
	}

	public boolean matches(int type, String handle) {
		// getHandle is null when the contact has no handle on that type, so such a conversation
		// matches no handle.
		return handleType == type && getHandle() != null && getHandle().equals(handle);
	}

	// adds a line: lineType 0 own, 1 incoming, 2 error, 3 notice; lineColor is a colour or -1.
	// True for an incoming line, which may beep.
	public boolean update(int lineType, String sender, String message, String comment2, short contentType, int param1, int lineColor, String comment) {
		// The line reads "sender: message", or is the message alone when there is no sender.
		String line = sender == null ? message : sender + ": " + message;
		int color = lineColor != -1 ? lineColor : Resources.getRecordInt(lineType == 0 ? 84 : lineType == 1 ? 47 : 48);
		// Locks lines, the same lock draw holds while it rewraps, so a message from another thread
		// is not wrapped in the middle of a rewrap.
		synchronized (lines) {
			// atEnd means the view showed the last line before this message, so the view follows
			// the new rows; a reader scrolled back stays put. For example, with top 10, rows 5 and
			// 15 lines, two new rows move top to 17 - 5 = 12.
			boolean atEnd = top + rows >= lines.size();
			Object[] whole = {line, new Integer(color)};
			// The unwrapped line and its colour are kept so that draw can rewrap everything when
			// the font changes.
			messages.addElement(whole);
			wrap(whole);
			if (atEnd) {
				top = Math.max(0, lines.size() - rows);
			}
		}
		if (owner != null) {
			owner.requestRepaint(2);
		}
		return lineType == 1;
	}

	// the chat's font: the large one with Display > Large text (setting 11) on
	private Font font() {
		return owner != null && owner.fontSize == 2 ? MainCanvas.largeFont : Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	// adds a whole line's rows in the chat's font
	private void wrap(Object[] whole) {
		// Every wrapped row gets its message's colour, so lines and colors stay matched index for
		// index.
		Vector wrapped = Resources.wrapText((String) whole[0], font, MainCanvas.canvasWidth - 20, " ", 0);
		for (int i = 0; i < wrapped.size(); i++) {
			lines.addElement(wrapped.elementAt(i));
			colors.addElement(whole[1]);
		}
	}

	// draws a row with each emoticon keyword in it (MainCanvas.matchKeywords) as its image; returns
	// a keyword whose image is not yet stored, for the server to be asked as the emoticon grid does
	private String drawRow(Graphics g, String row, int x, int y) {
		String found = owner == null ? null : owner.matchKeywords(row, null);
		// The keywords matchKeywords returns are split on spaces into the list searched for below.
		String[] keys = found == null ? new String[0] : Resources.split(found, " ");
		String missing = null;
		int from = 0;
		// At each position the first keyword starting there wins. Text before an image is drawn
		// first, and from moves past the keyword. For example, row "hi :) x" with ":)" stored
		// draws "hi ", the image, then " x".
		for (int i = 0; i < row.length(); i++) {
			for (int k = 0; k < keys.length; k++) {
				if (!row.startsWith(keys[k], i)) {
					continue;
				}
				Attribute item = owner.getItem(keys[k]);
				Image image = item == null ? null : item.frames != null ? item.frames[0] : item.image;
				// A keyword with no stored item stays as text and is reported as missing. An item
				// with neither frames nor image also stays as text but is not reported.
				if (item == null) {
					missing = keys[k];
				}
				if (image != null) {
					g.drawString(row.substring(from, i), x, y, Graphics.TOP | Graphics.LEFT);
					x += g.getFont().stringWidth(row.substring(from, i));
					g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
					x += image.getWidth() + 1;
					from = i + keys[k].length();
				}
				// Skips the rest of a matched keyword, whether or not it was drawn, so no keyword
				// is matched inside another.
				i += keys[k].length() - 1;
				break;
			}
		}
		g.drawString(row.substring(from), x, y, Graphics.TOP | Graphics.LEFT);
		return missing;
	}

	private boolean scrollTo(int first) {
		// Clamps first to the range 0 to lines - rows and reports whether top moved. For example,
		// with 20 lines and rows 8, scrollTo(30) gives 12; with fewer lines than rows, top is 0.
		first = Math.max(0, Math.min(first, lines.size() - rows));
		if (first == top) {
			return false;
		}
		top = first;
		return true;
	}

	public boolean scrollLineUp() {
		return scrollTo(top - 1);
	}

	public boolean scrollLineDown() {
		return scrollTo(top + 1);
	}

	public boolean scrollPageUp() {
		return scrollTo(top - rows);
	}

	public boolean scrollPageDown() {
		return scrollTo(top + rows);
	}

	public boolean scrollToTop() {
		return scrollTo(0);
	}

	public boolean scrollToBottom() {
		// Passing lines.size() is clamped to the last full page.
		return scrollTo(lines.size());
	}

	public void draw(Graphics g) {
		int y = MainCanvas.tabBarHeight;
		int height = MainCanvas.canvasHeight - y;
		Resources.drawButtonFrame(g, 0, y, 2, MainCanvas.canvasWidth, height, false, false);
		String missing = null;
		synchronized (lines) {
			// When the font size setting has changed since the last draw, every stored message is
			// rewrapped in the new font. Setting top to lines.size() lets the clamp below show the
			// last page.
			if (font.getSize() != font().getSize()) {
				font = font();
				lines.removeAllElements();
				colors.removeAllElements();
				for (int i = 0; i < messages.size(); i++) {
					wrap((Object[]) messages.elementAt(i));
				}
				top = lines.size();
			}
			int h = font.getHeight();
			g.setFont(font);
			// Rows come from the height below the tab bar minus 8 pixels, never fewer than 1.
			rows = Math.max(1, (height - 8) / h);
			// Top is clamped again because rows or the line count may have changed since it was
			// set.
			top = Math.max(0, Math.min(top, lines.size() - rows));
			for (int i = top; i < lines.size() && i < top + rows; i++) {
				g.setColor(((Integer) colors.elementAt(i)).intValue());
				String key = drawRow(g, (String) lines.elementAt(i), 6, y + 4 + (i - top) * h);
				// When several rows have missing keywords, the last one found is requested.
				missing = key != null ? key : missing;
			}
			if (top > 0) {
				Resources.drawUpArrow(g, MainCanvas.canvasWidth - 14, y + 4);
			}
			if (top + rows < lines.size()) {
				Resources.drawDownArrow(g, MainCanvas.canvasWidth - 14, MainCanvas.canvasHeight - 16);
			}
		}
		if (missing != null) {
			owner.requestResource(missing, 0);   // out of the lock on lines: requestResource locks the canvas
		}
		g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
		Resources.drawCorners(g, 0, y, 2, MainCanvas.canvasWidth, height);
	}

	// ---- stored resource item: type 0 alias, 1/2 image, 3 frames, 4 animation

	public Attribute(int type, String id, String title, String source, Image image, Image[] frames, byte[] data) {
		this.type = type;
		this.id = id;
		this.title = title;
		this.source = source;
		this.image = image;
		this.frames = frames;
		this.data = data;
	}

	// ---- icon grid (owner, flag) and its cells: a resource (source, key, image) or an icon index

	public Attribute(MainCanvas owner, boolean flag) {
		children = new Vector();
		this.owner = owner;
	}

	public Attribute(String source, String id, Image image) {
		this.source = source;
		this.id = id;
		this.image = image;
	}

	public Attribute(int index) {
		icon = index;
	}

	public synchronized void clear() {
		// A record with wrapped lines, such as a conversation or notice, loses its lines, its
		// messages and its scroll position. Any other record loses all children and its selection
		// while it holds their lock.
		if (lines != null) {
			lines.removeAllElements();
			if (messages != null) {
				messages.removeAllElements();
			}
			top = 0;
			return;
		}
		synchronized (children) {
			children.removeAllElements();
			position = 0;
			top = 0;
		}
	}

	public void addChild(Attribute cell) {
		children.addElement(cell);
	}

	// fills the cell waiting for this key, or adds a new one
	public void addProperty(String source, Image image, String id) {
		synchronized (children) {
			for (int i = 0; i < children.size(); i++) {
				Attribute cell = (Attribute) children.elementAt(i);
				// The id must not be null. A matching cell gets the picture, so drawContent shows
				// it instead of reporting the key as missing.
				if (id.equals(cell.id)) {
					cell.source = source;
					cell.image = image;
					return;
				}
			}
			children.addElement(new Attribute(source, id, image));
		}
	}

	private static int columns() {
		return Math.max(1, (MainCanvas.canvasWidth - 4) / CELL);
	}

	private static int gridRows() {
		// Counts the rows of cells below the title line. For example, a height of 208 with a
		// lineHeight of 14 gives (208 - 14 - 8) / 20 = 9.
		return Math.max(1, (MainCanvas.canvasHeight - MainCanvas.lineHeight - 8) / CELL);
	}

	private boolean moveTo(int index) {
		// Refuses indexes outside the cells and the current index, so moving up from the top row
		// or right from the last cell returns false. moveLeft from a row's first cell goes to the
		// previous row's last cell.
		if (index < 0 || index >= children.size() || index == position) {
			return false;
		}
		position = index;
		// Scrolls by whole rows to keep the selected cell's row on screen.
		int row = position / columns();
		if (row < top) {
			top = row;
		} else if (row >= top + gridRows()) {
			top = row - gridRows() + 1;
		}
		return true;
	}

	public boolean moveUp() {
		return moveTo(position - columns());
	}

	public boolean moveDown() {
		return moveTo(position + columns());
	}

	public boolean moveLeft() {
		return moveTo(position - 1);
	}

	public boolean moveRight() {
		return moveTo(position + 1);
	}

	public boolean stepForward() {
		// A page is columns * gridRows cells, stopping at the last cell. For example, with 8
		// columns, 9 rows and 100 cells, stepping forward from 95 lands on 99.
		return moveTo(Math.min(position + columns() * gridRows(), children.size() - 1));
	}

	public boolean stepBack() {
		return moveTo(Math.max(position - columns() * gridRows(), 0));
	}

	// draws the visible cells; returns the key of a visible cell whose picture is not loaded yet
	public String drawContent(Graphics g) {
		String missing = null;
		int titleHeight = MainCanvas.lineHeight + 2;
		Resources.drawButtonFrame(g, 0, 0, 2, MainCanvas.canvasWidth, MainCanvas.canvasHeight, false, false);
		g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
		int[] gradient = Resources.interpolateColors(Resources.getRecordInt(62), Resources.getRecordInt(63), titleHeight);
		for (int i = 0; gradient != null && i < titleHeight; i++) {
			g.setColor(gradient[i]);
			g.drawLine(0, i, MainCanvas.canvasWidth, i);
		}
		synchronized (children) {
			int cols = columns();
			// Centres the columns. For example, 8 cells of 20 pixels on a 176-pixel canvas leave 8
			// pixels on each side.
			int left = (MainCanvas.canvasWidth - cols * CELL) / 2;
			// Runs from the first cell of row top to the end of the last visible row.
			for (int i = top * cols; i < children.size() && i < (top + gridRows()) * cols; i++) {
				Attribute cell = (Attribute) children.elementAt(i);
				int x = left + i % cols * CELL;
				int y = titleHeight + 4 + (i / cols - top) * CELL;
				if (i == position) {
					Resources.drawFilledBevel(g, x, x + CELL - 1, y, y + CELL - 1,
							Resources.getRecordInt(66), Resources.getRecordInt(67), Resources.getRecordInt(68));
					String caption = cell.source != null ? cell.source : cell.id;
					if (caption != null) {
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						g.setColor(Resources.getRecordInt(64));
						g.drawString(Resources.truncateText(caption, MainCanvas.canvasWidth - 8, g), MainCanvas.canvasWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);
					}
				}
				if (cell.image != null) {
					g.drawImage(cell.image, x + CELL / 2, y + CELL / 2, Graphics.VCENTER | Graphics.HCENTER);
				} else if (cell.id != null) {
					// Only the first visible cell that is waiting for its picture is reported.
					if (missing == null) {
						missing = cell.id;
					}
				} else {
					// A cell with neither a picture nor a key shows the icon at its index.
					Resources.drawIcon(g, cell.icon, x + (CELL - 12) / 2, y + (CELL - 12) / 2, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (top > 0) {
				Resources.drawUpArrow(g, MainCanvas.canvasWidth - 14, titleHeight + 2);
			}
			if ((top + gridRows()) * cols < children.size()) {
				Resources.drawDownArrow(g, MainCanvas.canvasWidth - 14, MainCanvas.canvasHeight - 14);
			}
		}
		return missing;
	}

	// ---- chat-room list (owner) and its entries: type 1 category, 2 room, 3 more/loading
	// (itemId is then its category), 4 link; a category shows its children while open

	public Attribute(MainCanvas owner) {
		children = new Vector();
		this.owner = owner;
	}

	public Attribute(String title, int type, int itemId, int icon, String url, Object extra) {
		this.title = title;
		text = title;
		this.type = type;
		this.itemId = itemId;
		this.icon = icon;
		this.url = url;
		this.extra = extra;
		// A more/loading entry keeps its category in itemId. Setting parentId as well makes it
		// hide with the category's children and be placed among them.
		if (type == 3) {
			parentId = itemId;
		}
	}

	public int getCount() {
		return children.size();
	}

	public int getSelectedIndex() {
		return position;
	}

	public Attribute getItemAt(int index) {
		return (Attribute) children.elementAt(index);
	}

	public Vector getChildren() {
		return children;
	}

	// the open entries, whose children are asked for again after a reconnect
	public Vector getOpenItems() {
		Vector result = new Vector();
		for (int i = 0; i < children.size(); i++) {
			if (getItemAt(i).open) {
				result.addElement(children.elementAt(i));
			}
		}
		return result;
	}

	private boolean shown(int index) {
		// Top-level entries are always shown. A child is shown while its category is open, or when
		// its category is not in the list.
		Attribute entry = getItemAt(index);
		if (entry.parentId == -1) {
			return true;
		}
		Attribute parent = getItemById(entry.parentId);
		return parent == null || parent.open;
	}

	private int step(int from, int dir) {
		// Finds the next shown index from "from" in direction dir, or -1 if there is none.
		// step(-1, 1) finds the first shown entry and step(size, -1) the last.
		for (int i = from + dir; i >= 0 && i < children.size(); i += dir) {
			if (shown(i)) {
				return i;
			}
		}
		return -1;
	}

	private boolean selectEntry(int index) {
		if (index < 0 || index == position) {
			return false;
		}
		position = index;
		return true;
	}

	// next entry; at the end it wraps to the first unless stop is set
	public synchronized boolean selectNext(boolean stop) {
		int next = step(position, 1);
		// With no shown entry after the selection, wraps to the first one unless stop is set.
		// selectEntry refuses -1 and the current index, and then returns false.
		return selectEntry(next == -1 && !stop ? step(-1, 1) : next);
	}

	public synchronized boolean selectPrevious() {
		int previous = step(position, -1);
		// Moving back from the first shown entry always wraps to the last.
		return selectEntry(previous == -1 ? step(children.size(), -1) : previous);
	}

	public synchronized void pageUp() {
		// Moves up by at most rows - 1 shown entries and stops at the first; for example, 9 steps
		// when rows is 10. pageDown works the same way in the other direction.
		for (int i = 1; i < rows && step(position, -1) != -1; i++) {
			position = step(position, -1);
		}
	}

	public synchronized void pageDown() {
		for (int i = 1; i < rows && step(position, 1) != -1; i++) {
			position = step(position, 1);
		}
	}

	public synchronized boolean jumpToStart() {
		return selectEntry(step(-1, 1));
	}

	public synchronized boolean jumpToEnd() {
		return selectEntry(step(children.size(), -1));
	}

	public synchronized void setOpen(boolean open, Attribute entry) {
		entry.open = open;
		position = children.indexOf(entry);
	}

	// the more/loading entry of a category
	public Attribute findLoadingItem(int id) {
		for (int i = 0; i < children.size(); i++) {
			if (getItemAt(i).type == 3 && getItemAt(i).itemId == id) {
				return getItemAt(i);
			}
		}
		return null;
	}

	public Attribute getItemById(int id) {
		for (int i = 0; i < children.size(); i++) {
			// Loading entries are skipped because their itemId holds their category's id and would
			// otherwise be found in the category's place.
			if (getItemAt(i).type != 3 && getItemAt(i).itemId == id) {
				return getItemAt(i);
			}
		}
		return null;
	}

	// a child goes after its category's other children and replaces its loading entry
	public synchronized void addItem(Attribute entry, boolean select) {
		// An entry without a parent in the list is appended. A child's index walks past its
		// category's children and stops at the category's loading entry, so new children go before
		// it.
		int index = children.size();
		Attribute parent = entry.parentId == -1 ? null : getItemById(entry.parentId);
		if (parent != null) {
			index = children.indexOf(parent) + 1;
			while (index < children.size() && getItemAt(index).parentId == parent.itemId && getItemAt(index).type != 3) {
				index++;
			}
			Attribute loading = findLoadingItem(parent.itemId);
			// Once a real child arrives, a hidden loading entry is removed; a visible one stays.
			if (entry.type != 3 && loading != null && !loading.visible) {
				removeEntry(loading);
			}
			// Marks the category as holding children; removeChildren clears the mark.
			parent.expanded = true;
		}
		children.insertElementAt(entry, Math.min(index, children.size()));
		// The first entry added to an empty list is selected even without select.
		if (select || children.size() == 1) {
			position = children.indexOf(entry);
		}
	}

	private void removeEntry(Attribute entry) {
		// Keeps the selection on the same entry when one before it is removed, and pulls it back
		// when the removed entry was the last and selected. For example, removing index 2 moves
		// position 5 to 4.
		int index = children.indexOf(entry);
		children.removeElementAt(index);
		if (position > index || position == children.size()) {
			position = Math.max(0, position - 1);
		}
	}

	// drops the children of a category
	public synchronized void removeChildren(int id) {
		// Walks backwards so that removals do not skip entries. The category's loading entry is
		// kept.
		for (int i = children.size() - 1; i >= 0; i--) {
			if (getItemAt(i).parentId == id && getItemAt(i).type != 3) {
				removeEntry(getItemAt(i));
			}
		}
		Attribute parent = getItemById(id);
		if (parent != null) {
			parent.expanded = false;
		}
	}

	public void drawList(Graphics g) {
		int y = MainCanvas.tabBarHeight;
		int height = MainCanvas.canvasHeight - y;
		int h = rowHeight();
		Resources.drawButtonFrame(g, 0, y, 2, MainCanvas.canvasWidth, height, false, false);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		synchronized (this) {
			rows = Math.max(1, (height - 4) / h);
			if (children.isEmpty()) {
				g.setColor(Resources.getRecordInt(48));
				// With no entries, string resource 238 is centred in the list area.
				g.drawString(Resources.getString(238), MainCanvas.canvasWidth / 2, y + height / 2 - h / 2, Graphics.TOP | Graphics.HCENTER);
			}
			// the visible entries, scrolled so that the selected one is on screen
			Vector visibleRows = new Vector();
			int selectedRow = 0;
			for (int i = 0; i < children.size(); i++) {
				if (shown(i)) {
					if (i == position) {
						selectedRow = visibleRows.size();
					}
					visibleRows.addElement(children.elementAt(i));
				}
			}
			// Top first moves up to the selected row if it is above the view, then down so the
			// selected row is the last visible one if it is below. For example, with rows 6,
			// selectedRow 10 and top 0, top becomes 5.
			top = Math.max(0, Math.min(top, selectedRow));
			if (selectedRow >= top + rows) {
				top = selectedRow - rows + 1;
			}
			for (int r = top; r < visibleRows.size() && r < top + rows; r++) {
				Attribute entry = (Attribute) visibleRows.elementAt(r);
				int rowY = y + 2 + (r - top) * h;
				// Children are indented to 16 pixels, and top-level entries start at 4.
				int x = entry.parentId == -1 ? 4 : 16;
				if (r == selectedRow) {
					Resources.drawFilledBevel(g, 2, MainCanvas.canvasWidth - 3, rowY, rowY + h - 1,
							Resources.getRecordInt(66), Resources.getRecordInt(67), Resources.getRecordInt(68));
				}
				if (entry.type == 1) {
					// A category shows a checkbox that is ticked while it is open.
					Resources.drawCheckbox(g, entry.open, x, rowY + (h - 12) / 2);
					x += 14;
				}
				if (entry.icon >= 0) {
					Resources.drawIcon(g, entry.icon, x, rowY + (h - 12) / 2, Graphics.TOP | Graphics.LEFT);
					x += 14;
				}
				// Entries that are not visible are drawn in colour record 48; the selected entry
				// uses 83 and the others 84.
				g.setColor(Resources.getRecordInt(!entry.visible ? 48 : r == selectedRow ? 83 : 84));
				g.drawString(Resources.truncateText(entry.title, MainCanvas.canvasWidth - x - 16, g), x, rowY + 1, Graphics.TOP | Graphics.LEFT);
			}
			if (top > 0) {
				Resources.drawUpArrow(g, MainCanvas.canvasWidth - 14, y + 2);
			}
			if (top + rows < visibleRows.size()) {
				Resources.drawDownArrow(g, MainCanvas.canvasWidth - 14, MainCanvas.canvasHeight - 14);
			}
		}
		g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
		Resources.drawCorners(g, 0, y, 2, MainCanvas.canvasWidth, height);
	}

	// ---- file-browser row: kind is also its icon, value the path

	public Attribute(int kind, int unused, String value, String label) {
		this.kind = kind;
		this.value = value;
		this.label = label;
	}

	// ---- page-cache entry: expires is -1 for never, else an absolute time in ms

	public Attribute(Image image, long expires) {
		this.image = image;
		this.expires = expires;
	}

	// ---- image-cache record

	public Attribute(String key, String storeName, long lastUsed) {
		// The key names the cached image and storeName where it is stored. lastUsed is the time of
		// its last use.
		this.key = key;
		this.storeName = storeName;
		this.lastUsed = lastUsed;
	}
}
