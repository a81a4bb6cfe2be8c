package com.quavovia.Roshan;

import app.Attribute;
import app.ChatController;
import app.Form2;
import app.ItemList;
import app.Packet;
import app.Profile;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import joe.Canvas;
import joe.Display;
import joe.TextBox;

public final class MainCanvas extends Canvas implements CommandListener, Runnable {
	public static boolean animating;
	public static int repaintFlags;
	public static String[] menuLabels;
	public static Packet currentSetting;
	public static String host;
	public static boolean groupEnabled;
	public static boolean flagI;
	public static byte colorMode;
	public static Font labelFont;
	public static Graphics gfx;
	public static Font smallFont;
	public static boolean dirty;
	public static Font largeFont;
	public static boolean inputLocked;
	public static boolean hasPhotos;
	public static boolean hasFriends;
	public static boolean hasLogin;
	public static String statusText;
	public static boolean flagH;
	public static boolean flagJ;
	public static boolean flagK;
	public static boolean chatEnabled;
	public static String idText;
	public static int maxItems;
	public static String cachedText;
	public static int cursorIndex;
	public static int tabIndex;
	public static int mode;

	private Command okCommand;

	private Command activeCommand;
	private TextBox inputBox;
	private Config configStore;
	private Command[] menuCommands;
	private TextBox searchBox;
	private Attribute editMenu;
	private Vector pendingItems;
	private Vector groupItems;
	private Command clearCommand;
	private Vector history3;
	private Command backCommand3;
	public Vector entries;
	public Form2 progress;
	public Display display;
	public ChatController accountInfo;
	public ItemList itemList;
	public Resources connection2;
	public Attribute chatSession;
	public Hashtable entryIndex;
	public Form2 chatMenu;
	public Attribute activeMenu;
	public Vector alertItems;
	public Vector history;
	public Vector menuItemsB;
	public Vector childItems;
	public Vector itemList2;
	public Vector filteredItems;
	public boolean hasUnread;
	public boolean autoScroll;

	public int fontSize = 1;
	public boolean dirty2;
	public int firstVisible;
	public boolean flagW;
	public boolean busy3;
	public int selectedIndex2;
	public boolean dirty3;
	public boolean confirmExit;
	private Attribute buildAccountMenu() {
		Vector vector1 = null;
		Attribute attribute = itemList.getItem(itemList.currentIndex);
		Attribute attribute2 = new Attribute(29, Resources.getString(191), false);
		attribute2.addChild(-1, Resources.getString(342), (byte) 1, null, -1, false, null, true);
		if (attribute.getType() != 3) {
			if (attribute.getType() == 2) {
				attribute2.setTitle(Resources.getString(135));
				if (attribute.getLevel() == 1) {
					attribute2.addChild(-1, Resources.getString(330), (byte) 1, null, 102, true, "*");
				}
				if ((attribute.getLevel() == 1) || ((attribute.getLevel() == 4) && dirty2)
						|| ((attribute.getLevel() == 6) && flagW) || ((attribute.getLevel() == 8) && busy3)
						|| ((attribute.getLevel() == 5) && dirty3) || ((attribute.getLevel() == 7) && confirmExit)) {
					attribute2.addChild(-1, Resources.getString(16), (byte) 1, null, attribute.getLevel(), true, null);
					attribute2.addChild(-1, Resources.getString(237), (byte) 1, null, 101, true, null);
					attribute2.addChild(-1, Resources.getString(157), (byte) 1, null, 103, true, null);
				}
				attribute2.addChild(-1, Resources.getString(292), (byte) 1, null, -1, true, null);
				if (attribute.getLevel() == 1) {
					attribute2.addChild(-1, Resources.getString(133), (byte) 1, null, 100, true, null);
					attribute2.addChild(-1, Resources.getString(32), (byte) 1, null, 105, true, null);
					attribute2.addChild(-1, Resources.getString(259), (byte) 1, null, -1, false, null);
					attribute2.addChild(-1, Resources.getString(45), (byte) 1, null, 106, true, null, true);
				}
				vector1 = history;
			} else {
				attribute2.setTitle(Resources.getString(237));
				if (attribute.getLevel() == 1) {
					attribute2.addChild(-1, Resources.getString(329), (byte) 1, null, -1, false, null);
				}
				if ((attribute.getLevel() == 1) || ((attribute.getLevel() == 4) && dirty2)
						|| ((attribute.getLevel() == 6) && flagW) || ((attribute.getLevel() == 8) && busy3)
						|| ((attribute.getLevel() == 5) && dirty3) || ((attribute.getLevel() == 7) && confirmExit)) {
					attribute2.addChild(-1, Resources.getString(16), (byte) 1, null, attribute.getLevel(), true, null);
				}
				if (attribute.getLevel() == 1) {
					attribute2.addChild(-1, Resources.getString(292), (byte) 1, null, -1, true, null);
				} else {
					attribute2.addChild(-1, Resources.getString(292), (byte) 1, null, -1, true, null, true);
				}
				if (attribute.getLevel() == 1) {
					attribute2.addChild(-1, Resources.getString(133), (byte) 1, null, 100, false, null);
					attribute2.addChild(-1, Resources.getString(32), (byte) 1, null, -1, false, null);
					attribute2.addChild(-1, Resources.getString(45), (byte) 1, null, -1, false, null, true);
					vector1 = entries;
				}
			}
		} else {
			attribute2.setTitle(attribute.title);
			attribute2.addChild(-1, Resources.getString(330), (byte) 1, null, 102, true, "*");
			attribute2.addChild(-1, Resources.getString(237), (byte) 1, null, 101, true, null);
			attribute2.addChild(-1, Resources.getString(157), (byte) 1, null, 103, true, null);
			attribute2.addChild(-1, Resources.getString(133), (byte) 1, null, 100, true, null);
			attribute2.addChild(-1, Resources.getString(171), (byte) 1, null, 104, true, null);
			attribute2.addChild(-1, Resources.getString(32), (byte) 1, null, 105, true, null);
			attribute2.addChild(-1, Resources.getString(259), (byte) 1, null, -1, false, null);
			attribute2.addChild(-1, Resources.getString(45), (byte) 1, null, 106, true, null);
			attribute2.addChild(-1, Resources.getString(358), (byte) 1, null, -1, false, null);
			attribute2.addChild(-1, Resources.getString(267), (byte) 1, null, -1, false, null, true);
			vector1 = menuItemsB;
		}
		attribute2.addChild(-1, Resources.getString(9), (byte) 1, null, -1, true, "#");
		if (attribute.getType() == 3) {
			attribute2.addChild(-1, Resources.getString(270), (byte) 1, null, -1, false, null);
		}
		attribute2.addChild(-1, Resources.getString(194), (byte) 1, null, -1, false, null, true);
		attribute2.addChild(-1, Resources.getString(373), (byte) 1, null, -1, true, null);
		attribute2.addChild(-1, Resources.getString(75), (byte) 1, null, -1, false, null);
		Attribute attribute1 = appendItems(attribute2, vector1);
		attribute1.sort();
		return attribute1;
	}

	public final void requestRepaint(int flags) {
		if ((progress != null) || (chatMenu != null)) {
			repaintFlags |= 0x10;
		}
		repaintFlags |= flags;

		repaint();
	}

	public static int getLineHeight(Graphics graphics) {
		if (graphics.getFont().getBaselinePosition() > 4) {
			return graphics.getFont().getBaselinePosition();
		}
		return graphics.getFont().getHeight();
	}

	private static boolean hasText(TextBox inputBox) {
		if ((inputBox.getString() != null) && (inputBox.getString().length() > 0)) {
			return true;
		}
		return false;
	}

	// Drops a trailing NUL character from input with constraint mode 3.
	private void trimInput() {
		if ((inputBox.getConstraints() == 3) && (inputBox.getString().length() > 0)
				&& (inputBox.getString().charAt(inputBox.getString().length() - 1) == '\000')) {
			inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
		}
	}

	public final void setExtraCommand(boolean enable) {
		searchBox.removeCommand(clearCommand);
		if (enable) {
			searchBox.addCommand(clearCommand);
		}
	}

	public final synchronized void setName(String name, int index) {
		if ((host == null) && (Config.connected)) {
			host = name;
			configStore.store(name, index);
		}
	}

	public final void showText(String text, boolean send) {
		if (!send) {
			startRequest(Resources.getString(170));
		}
		configStore.storeFlag(text, false);
	}

	public final void sendChat(String presenceType, String statusMessage) {
		if (!configStore.hasKey((short) 922)) {
			if (presenceType == null) {
				configStore.setPending(statusMessage);
			} else {
				configStore.setStatus(presenceType);
			}
		}
	}

	private void updateItemValue(String key, String newValue) {
		Attribute attribute = (Attribute) childItems.elementAt(childItems.size() - 1);
		for (int i = 0; i < attribute.children.size(); i++) {
			if (((Attribute) attribute.children.elementAt(i)).key.equals(key)) {
				((Attribute) attribute.children.elementAt(i)).value = newValue;
				break;
			}
		}
	}

	// Inserts each item at its stored position, or at the end when that position is past the last child.
	private static Attribute appendItems(Attribute attribute, Vector items) {
		if ((items != null) && (items.size() > 0)) {
			for (int i = 0; i < items.size(); i++) {
				Attribute item = (Attribute) items.elementAt(i);
				if (attribute.children.size() != 0) {
					if (item.position > attribute.children.size() - 1) {
						attribute.insertChild(-1, attribute.children.size(), item.key, (byte) 1, null, item.quality,
								false, null, false);
					} else {
						attribute.insertChild(-1, item.position, item.key, (byte) 1, null, item.quality, false, null,
								false);
					}
				} else {
					attribute.insertChild(-1, 0, item.key, (byte) 1, null, item.quality, false, null, false);
				}
			}
		}
		return attribute;
	}

	public static int getSetting(int settingId) {
		if (currentSetting == null) {
			loadProfile();
		}
		int value = 1;
		if (currentSetting.getInteger((short) settingId) == null) {
			switch (settingId) {
			case 5:
				value = flagH ? 1 : 0;
				break;
			case 10:
			case 15:
				value = 2;
				break;
			case 12:
				value = 12;
				break;
			case 3:
			case 4:
			case 7:
			case 8:
			case 9:
			case 17:
			case 18:
			case 21:
				value = 0;
				break;
			}
			currentSetting.addEntry(new Attribute((short) settingId, value));
		} else {
			value = currentSetting.getInteger((short) settingId).intValue();
		}
		return value;
	}

	public final void sendTimeStamp(int eventId, long timestamp) {
		idText = eventId + "";
		cachedText = timestamp + "";

		Packet packet = new Packet((short) 420);
		packet.addEntry(new Attribute((short) 1, eventId));
		packet.addEntry(new Attribute((short) 2, timestamp));
		connection2.sendPacket(packet);
	}

	public final void copySelectedItems() {
		Vector items = chatSession.getChildren();
		String clipboard = "";
		for (int i = 0; i < items.size(); i++) {
			Attribute item = (Attribute) items.elementAt(i);
			if (item.selected) {
				if (clipboard.length() > 0) {
					clipboard = clipboard + item.text + " ";
				} else {
					clipboard = item.text + " ";
				}
			}
		}
		Resources.copyToClipboard(clipboard);
	}

	private Attribute buildGroupMenu(String label, boolean value2) {
		Attribute attribute = new Attribute(8, label, false);
		if (mode == 33) {
			attribute.addChild(-1, Resources.getString(218), (byte) 1, null, -1, false, null);
		}
		Vector vector = accountInfo.getProfiles();
		for (int i = 0; i < vector.size(); i++) {
			attribute.addChild(-1, ((Profile) vector.elementAt(i)).url, (byte) 1, null,
					((Profile) vector.elementAt(i)).parentId, false, null);
		}
		attribute.sort();
		return attribute;
	}

	private Attribute buildViewMenu() {
		Attribute attribute = new Attribute(9, Resources.getString(234), false);
		attribute.addChild(8, Resources.getString(224), (byte) 1,
				firstVisible == 1 ? "*" : null, 1, false, null);
		attribute.addChild(9, Resources.getString(28), (byte) 1,
				firstVisible == 4 ? "*" : null, 4, false, null);
		attribute.addChild(10, Resources.getString(35), (byte) 1,
				firstVisible == 3 ? "*" : null, 3, false, null);
		attribute.addChild(11, Resources.getString(26), (byte) 1,
				firstVisible == 99 ? "*" : null, 99, false, null);
		attribute.sort();
		return attribute;
	}

	private Attribute buildToggleMenu() {
		Attribute attribute = new Attribute(62, Resources.getString(151), false);
		attribute.addChild(-1, Resources.getString(240), (byte) 1,
				hasUnread ? Resources.getString(147) : Resources.getString(293), -1, false, null);
		attribute.addChild(-1, Resources.getString(112), (byte) 1,
				fontSize == 1 ? Resources.getString(293) : Resources.getString(147), -1, false, null);
		attribute.sort();
		return attribute;
	}

	private static Attribute buildResolutionMenu() {
		int currentResolution = getSetting(8);
		Attribute attribute = new Attribute(36, Resources.getString(50), false);
		attribute.addChild(-1, Resources.getString(49), (byte) 1, currentResolution == 0 ? "*" : null, 0, false, null);
		attribute.addChild(-1, "120x160", (byte) (readCounter((byte) 1) == 0 ? 2 : 1),
				currentResolution == 1 ? "*" : null, 1, false, null);
		attribute.addChild(-1, "240x320", (byte) (readCounter((byte) 2) == 0 ? 2 : 1),
				currentResolution == 2 ? "*" : null, 2, false, null);
		attribute.addChild(-1, "288x352", (byte) (readCounter((byte) 3) == 0 ? 2 : 1),
				currentResolution == 3 ? "*" : null, 3, false, null);
		attribute.addChild(-1, "480x640", (byte) (readCounter((byte) 4) == 0 ? 2 : 1),
				currentResolution == 4 ? "*" : null, 4, false, null);
		attribute.addChild(-1, "160x120", (byte) (readCounter((byte) 5) == 0 ? 2 : 1),
				currentResolution == 5 ? "*" : null, 5, false, null);
		attribute.addChild(-1, "320x240", (byte) (readCounter((byte) 6) == 0 ? 2 : 1),
				currentResolution == 6 ? "*" : null, 6, false, null);
		attribute.addChild(-1, "352x288", (byte) (readCounter((byte) 7) == 0 ? 2 : 1),
				currentResolution == 7 ? "*" : null, 7, false, null);
		attribute.addChild(-1, "640x480", (byte) (readCounter((byte) 8) == 0 ? 2 : 1),
				currentResolution == 8 ? "*" : null, 8, false, null);
		attribute.sort();
		return attribute;
	}

	private static Attribute buildItemMenu(Profile profile) {
		Attribute attribute = new Attribute(25, Resources.getString(237), false);
		if ((profile.author != null) && (profile.mode != 99)) {
			attribute.addChild(-1, Resources.getString(63), (byte) 1, null, 1, false, null);
		}
		if ((dirty) && (profile.artist != null) && (profile.priority != 99)) {
			attribute.addChild(-1, Resources.getString(64), (byte) 1, null, 4, false, null);
		}
		if ((inputLocked) && (profile.album != null) && (profile.format != 99)) {
			attribute.addChild(-1, Resources.getString(68), (byte) 1, null, 6, false, null);
		}
		if ((groupEnabled) && (profile.comment != null) && (profile.bitrate != 99)) {
			attribute.addChild(-1, Resources.getString(62), (byte) 1, null, 8, false, null);
		}
		if ((hasPhotos) && (profile.genre != null) && (profile.quality != 99)) {
			attribute.addChild(-1, Resources.getString(61), (byte) 1, null, 5, false, null);
		}
		if ((hasFriends) && (profile.copyright != null) && (profile.channels != 99)) {
			attribute.addChild(-1, Resources.getString(362), (byte) 1, null, 7, false, null);
		}
		attribute.sort();
		return attribute;
	}

	private Attribute buildStatusMenu() {
		Attribute attribute = new Attribute(1, Resources.getString(191), false);
		attribute.addChild(-1, Resources.getString(242), (byte) (configStore.offline ? 2 : 1), null, -1, false, null,
				true);
		attribute.addChild(-1, Resources.getString(121), (byte) 1, null, -1, false, null);
		attribute.sort();
		return attribute;
	}

	private Attribute buildListMenu(boolean allowSelection) {
		Attribute attribute = new Attribute(46, Resources.getString(191), false);
		if (allowSelection) {
			attribute.addChild(-1, Resources.getString(73), (byte) 1, null, -1, false, null, true);
		}
		attribute.addChild(-1, Resources.getString(288), (byte) 1, null, -1, false, null, true);
		attribute.addChild(-1, Resources.getString(373), (byte) 1, null, -1, true, null);
		attribute.addChild(-1, Resources.getString(76), (byte) 1, null, -1, false, null);
		Attribute attribute1 = appendItems(attribute, alertItems);
		attribute1.sort();
		return attribute1;
	}

	private static Attribute buildOptionsMenu(boolean isSearch, String caption) {
		Attribute attribute = new Attribute(27, caption, false);
		if (!hasLogin) {
			attribute.addChild(-1, Resources.getString(206), (byte) 1, null, 85, false, null);
		}
		if (!flagH) {
			attribute.addChild(-1, Resources.getString(344), (byte) 1, null, 86, false, null);
		}
		if (!flagJ) {
			attribute.addChild(-1, Resources.getString(141), (byte) 1, null, 87, false, null);
		}
		if (!flagI) {
			attribute.addChild(-1, Resources.getString(18), (byte) 1, null, 88, false, null);
		}
		if (!flagK) {
			attribute.addChild(-1, Resources.getString(363), (byte) 1, null, 89, false, null);
		}
		attribute.sort();
		return attribute;
	}

	private static Attribute addStandardItems(Attribute parent, boolean addReturn) {
		byte enabled = (byte) (Config.connected ? 1 : 2);
		parent.addChild(-1, Resources.getString(195), enabled, null, -1, true, null);
		parent.addChild(-1, Resources.getString(190), enabled, null, -1, true, null);
		parent.addChild(-1, Resources.getString(128), enabled, null, -1, true, null);
		parent.addChild(-1, Resources.getString(158), enabled, null, -1, false, null);
		parent.addChild(-1, Resources.getString(140), enabled, null, -1, false, null);
		parent.addChild(-1, Resources.getString(367), enabled, null, -1, false, null, true);
		parent.addChild(-1, Resources.getString(188), enabled, null, -1, true, null);
		parent.addChild(-1, Resources.getString(44), enabled, null, -1, true, null);
		parent.addChild(-1, Resources.getString(288), enabled, null, -1, true, null);
		if (addReturn) {
			parent.addChild(-1, Resources.getString(145), enabled, null, -1, false, null, true);
			parent.addChild(-1, Resources.getString(121), (byte) 1, null, -1, false, null);
		} else {
			parent.addChild(-1, Resources.getString(145), enabled, null, -1, false, null);
		}
		return parent;
	}

	public final void showInputBox(String title, String prompt, int maxLength, int constraints, int mode) {
		inputBox.setTitle(title);
		inputBox.setString(null);
		try {
			inputBox.setConstraints(constraints);
		} catch (Exception exception) {
		}
		inputBox.setMaxSize(maxLength);
		if ((prompt != null) && (prompt.length() >= maxLength)) {
			inputBox.setString(null);
		} else {
			inputBox.setString(prompt);
		}
		clearSoftKeys();
		MainCanvas.mode = mode;
		display.setCurrent(inputBox);
		activeCommand = okCommand;
	}

	private void refreshList() {
		activeMenu.clear();
		for (int i = 0; i < groupItems.size(); i++) {
			if (entryIndex.containsKey(groupItems.elementAt(i).toString())) {
				Attribute attribute = (Attribute) entryIndex.get(groupItems.elementAt(i).toString());
				switch (attribute.type) {
				case 1:
				case 0:
				case 2:
					activeMenu.addChild(new Attribute(attribute.value, attribute.key, attribute.data));
					break;
				case 3:
					activeMenu.addChild(new Attribute(attribute.value, attribute.key, attribute.values[0]));
					break;
				case 4:
					activeMenu.addChild(new Attribute(attribute.value, attribute.key, attribute.data));
					break;
				}
			} else {
				activeMenu.addChild(new Attribute(null, groupItems.elementAt(i).toString(), null));
			}
		}
	}

	public final void refreshPinned() {
		editMenu.clear();
		for (int i = 0; i < filteredItems.size(); i++) {
			int index = ((Integer) filteredItems.elementAt(i)).intValue();
			editMenu.addChild(new Attribute(index));
		}
	}

	public final void reloadMenu() {
		configStore.removeKey((short) 713);
		configStore.removeKey((short) 716);
		Vector items = chatSession.getItems();
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				configStore.storeItem(((Attribute) items.elementAt(i)).text, (byte) 1);
			}
		}
	}

	public final void findAudioTypes() {
		String[] types = Manager.getSupportedContentTypes(null);
		pendingItems = new Vector();
		for (int i = 0; i < types.length; i++) {
			if (types[i].indexOf("audio") >= 0) {
				pendingItems.addElement(types[i]);
			}
		}
	}

	private void setCommands(Command left, Command right) {
		if ((menuCommands[0] != left) || (menuCommands[1] != right)) {
			removeAllCommands();
			if (left != null) {
				addCommand(left);
			}
			if (right != null) {
				addCommand(right);
			}
		}
		menuCommands[0] = left;
		menuCommands[1] = right;
	}

	public final Attribute getItem(String key) {
		synchronized (entryIndex) {
			if (entryIndex.containsKey(key)) {
				if (entryIndex.get(key) instanceof String) {
					key = entryIndex.get(key).toString();
				}
				return (Attribute) entryIndex.get(key);
			}
			Attribute item = Resources.loadItem(key);
			if (item != null) {
				registerEntry(item, false, null);
			}
			return item;
		}
	}

	public final void addImage(String key, Image image) {
		synchronized (entryIndex) {
			entryIndex.put(key, new Attribute(1, key, null, Resources.getString(218), image, null, null));
			activeMenu.addChild(Resources.getString(218), image, key);
		}
	}

	private Packet peekRequest() {
		synchronized (history3) {
			if (history3.size() > 0) {
				return (Packet) history3.elementAt(history3.size() - 1);
			}
			return null;
		}
	}

	private Attribute peekMenu() {
		synchronized (itemList2) {
			if (!itemList2.isEmpty()) {
				return (Attribute) itemList2.lastElement();
			}
			return null;
		}
	}

	public final Attribute peekHistory() {
		synchronized (childItems) {
			if (!childItems.isEmpty()) {
				return (Attribute) childItems.lastElement();
			}
			return null;
		}
	}

	private void popHistory() {
		synchronized (childItems) {
			if (!childItems.isEmpty()) {
				childItems.removeElementAt(childItems.size() - 1);
			}
		}
	}
}
