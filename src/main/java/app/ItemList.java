/*
 * Keeps an ordered list of items and draws them as a horizontal bar, with one selected entry shown
 * wider and carrying its label, and a scrolling window of visible entries. All list changes and
 * painting lock the items vector, and every change to the selection or contents recomputes the
 * visible window (firstVisible to lastVisible), the selected entry's width and the screen id in
 * MainCanvas. Incoming messages and status events find or create the matching entry, update its
 * data, mark it highlighted when it isn't selected and may play an alert sound. The class also
 * runs as a thread: selection changes to certain kinds notify it, and it clears needsRefresh once
 * the selection has stayed the same for 400 ms.
 */
package app;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Resources;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ItemList extends joe.Thread {
	public final PageCache getPage(int idx) {
		return ((Attribute) items.elementAt(idx)).page;
	}

	public final Attribute getChat(int idx) {
		return ((Attribute) items.elementAt(idx)).chat;
	}

	public final int getItemType(int idx) {
		return ((Attribute) items.elementAt(idx)).kind;
	}

	/**
	 * Uses the same kind-to-id mapping as applyScreenId, so both must be changed together; kinds
	 * 3 to 6 share one id and unknown kinds give -1.
	 */
	public final int getScreenId(int i) {
		switch (((Attribute) items.elementAt(i)).kind) {
		case 2:
			return 50;

		case 1:
			return 10;

		case 7:
			return 48;

		default:
			return -1;

		case 8:
			return 55;

		case 3:
		case 4:
		case 5:
		case 6:
			return 6;
		}
	}

	/**
	 * Writes the selected kind's id into the static MainCanvas.screenId; unknown kinds leave the
	 * previous value in place.
	 */
	private void applyScreenId(int idx) {
		switch (((Attribute) items.elementAt(idx)).kind) {
		case 1:
			MainCanvas.screenId = 10;
			break;

		case 2:
			MainCanvas.screenId = 50;
			break;

		case 7:
			MainCanvas.screenId = 48;
			break;

		default:
			break;

		case 8:
			MainCanvas.screenId = 55;
			break;

		case 3:
		case 4:
		case 5:
		case 6:
			MainCanvas.screenId = 6;
			break;
		}
	}

	/**
	 * dir 1 steps back and dir 2 steps forward, each wrapping around the ends. Any other value
	 * leaves the index alone but still restyles, remeasures and repaints.
	 */
	public final void moveSelection(int dir) {
		PageCache page;
		synchronized (items) {
			if (dir == 1) {
				if (selectedIndex == 0) {
					// Wrapping from the first to the last item anchors the window at its right
					// end; with 8 items and 5 visible this gives lastVisible 7 and firstVisible 3.
					selectedIndex = items.size() - 1;
					lastVisible = selectedIndex;
					updateFirstVisible();
				} else {
					selectedIndex--;
					// Scroll only when the selection leaves the window on the left; the window's
					// left edge then follows the selection.
					if (selectedIndex < firstVisible) {
						firstVisible = selectedIndex;
						updateLastVisible();
					}
				}
			} else if (dir == 2)
				if (selectedIndex != items.size() - 1) {
					selectedIndex++;
					if (selectedIndex > lastVisible) {
						lastVisible = selectedIndex;
						updateFirstVisible();
					}
				} else {
					selectedIndex = 0;
					firstVisible = 0;
					updateLastVisible();
				}
			applyScreenId(selectedIndex);
			updateSelectedWidth(measureSelectedLabel());
			setItemHighlight(selectedIndex, false);
			// For kinds 7, 8, 1 and 2 the background thread is woken so that it can clear
			// needsRefresh once the selection settles; the notify needs the monitor of this, so it
			// is taken here while the items lock is still held.
			if (getItemType(selectedIndex) == 7
					|| getItemType(selectedIndex) == 8
					|| getItemType(selectedIndex) == 1
					|| getItemType(selectedIndex) == 2) {
				needsRefresh = true;
				try {
					synchronized (this) {
						notify();
					}
				} catch (Exception e) {
				}
			} else {
				needsRefresh = false;
			}
			ui.requestRepaint(Integer.MAX_VALUE);
			page = selectedPage();
		}
		wake(page);
	}

	/**
	 * The page of the selected tab, or null. Its own thread waits while its tab is not shown, so
	 * selecting the tab wakes it to fetch the page's images: outside the items lock, which page
	 * code takes after its own.
	 */
	private PageCache selectedPage() {
		return getItemType(selectedIndex) == 7 ? getPage(selectedIndex) : null;
	}

	private static void wake(PageCache page) {
		if (page != null)
			synchronized (page) {
				page.notify();
			}
	}

	/**
	 * Moves the selection to any index and re-centres the window if needed. The caller must pass a
	 * valid index in items.
	 */
	public final void selectTab(int s) {
		PageCache page;
		synchronized (items) {
			int old = selectedIndex;
			selectedIndex = s;
			// An index outside the window becomes the new right edge; the two updates that follow
			// rebuild both edges. With 8 items, 5 visible, window 3..7 and s = 1: lastVisible 1
			// gives firstVisible 0, then lastVisible 4, so the window 0..4 contains 1.
			if (selectedIndex > lastVisible || selectedIndex < firstVisible) {
				lastVisible = selectedIndex;
			}
			updateSelectedWidth(measureSelectedLabel());
			updateFirstVisible();
			updateLastVisible();
			applyScreenId(selectedIndex);
			setItemHighlight(selectedIndex, false);
			if (getItemType(selectedIndex) == 7
					|| getItemType(selectedIndex) == 8
					|| getItemType(selectedIndex) == 1
					|| getItemType(selectedIndex) == 2) {
				// Unlike moveSelection, the thread is only woken when the index really changed.
				if (old != s) {
					needsRefresh = true;
					try {
						synchronized (this) {
							notify();
						}
					} catch (Exception e) {
					}
				}
			} else {
				needsRefresh = false;
			}
			page = selectedPage();
		}
		wake(page);
	}

	/**
	 * An index of -1 is ignored, so results of the indexOf methods can be passed in directly.
	 */
	public final void removeTab(int s) {
		synchronized (items) {
			if (s == -1) {
				return;
			}
			items.removeElementAt(s);
			// Removing an item frees a place, so the limit alert in addItem may be shown again.
			alertShown = false;
			// Items after the removed one move down by one, so a selection at or after the removed
			// index is shifted to keep the same item.
			if (s <= selectedIndex) {
				selectedIndex--;
			}
			// The window's left edge is pulled back one place so that the window stays filled
			// after the list shrinks.
			if (firstVisible > 0 && s <= lastVisible) {
				firstVisible--;
			}
			updateLastVisible();
			applyScreenId(selectedIndex);
			updateSelectedWidth(measureSelectedLabel());
		}
		return;
	}

	public final void rejoinRooms() {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				if (((Attribute) items.elementAt(i)).kind == 5)
					ui.joinRoom(
							((Attribute) items.elementAt(i)).chat.name,
							true);
			}

		}
	}

	/**
	 * Asks processQueue of kind-7 items. If the selected item is kind 7 and its call returns true,
	 * the loop is skipped and the result is false; otherwise the result is true at the first
	 * kind-7 item whose call returns true, which may call the selected item again.
	 */
	public final boolean hasPendingAction() {
		synchronized (items) {
			boolean sendPending = false;
			if (getItemType(selectedIndex) == 7) {
				sendPending = getItemAt(selectedIndex).page.processQueue();
			}
			if (!sendPending) {
				for (int i = 0; i < items.size(); i++) {
					if (((Attribute) items.elementAt(i)).kind == 7
							&& ((Attribute) items.elementAt(i)).page
									.processQueue()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public final void updateLayout() {
		synchronized (items) {
			updateSelectedWidth(measureSelectedLabel());
		}
	}

	// waits for a selection change, then clears the refresh flag once the
	// selection has stayed the same for 400 ms
	public final void run() {
		// The wait is entered with waiting set, so other code can see whether the thread is idle.
		// After a wake-up it samples selectedIndex every 400 ms and leaves the inner loop only
		// when two samples match, so rapid key presses keep needsRefresh set. Exceptions are
		// ignored and the outer loop waits again.
		int idx = 0;
		do {
			try {
				synchronized (this) {
					waiting = true;
					wait();
				}
				waiting = false;
				idx = selectedIndex;
				do {
					joe.Thread.sleep(400L);
					if (selectedIndex == idx) {
						break;
					}
					idx = selectedIndex;
				} while (true);

				needsRefresh = false;
				ui.requestRepaint(Integer.MAX_VALUE);
			} catch (Exception e) {
			}
		} while (true);
	}

	/**
	 * Picks the same label text as drawItem for the selected kind and returns its width in
	 * MainCanvas.boldFont. With an empty list the default resource string is measured, so
	 * selectedIndex is not read.
	 */
	private int measureSelectedLabel() {
		String listItem = Resources.getString(128);
		if (items.size() > 0) {
			switch (((Attribute) items.elementAt(selectedIndex)).kind) {
			case 1:
				listItem = Resources.getString(128);
				break;

			case 2:
				listItem = Resources.getString(324);
				break;

			case 5:
				if (((Attribute) items.elementAt(selectedIndex)).chat != null)
					listItem = ((Attribute) items.elementAt(selectedIndex)).chat.name;
				else
					listItem = Resources.getString(66);
				break;

			case 7:
				listItem = getPage(selectedIndex).getTitle();
				break;

			case 3:
			case 6:
				listItem = ((Attribute) items.elementAt(selectedIndex)).chat
						.getName();
				break;

			case 4:
				listItem = Resources.getString(135);
				break;

			case 8:
				if (((Attribute) items.elementAt(selectedIndex)).chat != null)
					listItem = ((Attribute) items.elementAt(selectedIndex)).chat.name;
				else
					listItem = Resources.getString(66);
				break;

			}
		}
		return MainCanvas.boldFont.stringWidth(listItem);
	}

	/**
	 * Anchors the window at lastVisible. With 8 items, visibleCount 5 and lastVisible 6,
	 * firstVisible becomes 2; when everything fits, or lastVisible is still within the first
	 * visibleCount places, it is 0.
	 */
	private void updateFirstVisible() {
		if (items.size() > visibleCount && lastVisible > visibleCount - 1)
			firstVisible = (lastVisible - visibleCount) + 1;
		else
			firstVisible = 0;
	}

	/**
	 * Anchors the window at firstVisible: with 3 items and room for 5 it is 2; with 8 items and
	 * firstVisible 2 it is 6. An empty list gives -1.
	 */
	private void updateLastVisible() {
		if (items.size() <= visibleCount)
			lastVisible = items.size() - 1;
		else
			lastVisible = (firstVisible + visibleCount) - 1;
	}

	/**
	 * When all items fit, the selected entry gets its label width plus 23 pixels of padding and
	 * icon room, but is capped so that it and the other square entries fill at most maxWidth. With
	 * 3 items, label width 40 gives 63 (63 + 42 is at most 162); width 120 gives 162 - 42 = 120.
	 * When the list scrolls it uses scrollingWidth, so a full window always spans maxWidth.
	 */
	private void updateSelectedWidth(int labelWidth) {
		if (items.size() <= visibleCount) {
			if (labelWidth + 12 + 9 + 2
					+ (items.size() - 1) * itemWidth > maxWidth) {
				selectedWidth = maxWidth - (items.size() - 1) * itemWidth;
			} else {
				selectedWidth = labelWidth + 12 + 9 + 2;
			}
		} else {
			selectedWidth = scrollingWidth;
		}
	}

	/**
	 * Fixes the geometry once from the canvas width. For a 176-pixel canvas: maxWidth 162,
	 * visibleCount 1 + (162 - 61) / 21 = 5, then scrollingWidth 162 - 4 * 21 = 78, the width left for
	 * the selected entry when four square entries share the bar.
	 */
	public ItemList(MainCanvas ui, ChatController cc) {
		firstVisible = -1;
		lastVisible = -1;
		lastAlertTime = System.currentTimeMillis();
		itemWidth = 21;
		scrollingWidth = 61;
		selectedWidth = scrollingWidth;
		maxWidth = MainCanvas.canvasWidth - 14;
		visibleCount = 1 + (maxWidth - scrollingWidth) / itemWidth;
		scrollingWidth = maxWidth - (visibleCount - 1) * itemWidth;
		items = new Vector();
		this.ui = ui;
		contacts = cc;
		// reset adds the fixed items and needs items, ui and the geometry fields set above;
		// loadGradients must run before the first paint.
		reset();
		loadGradients();
	}

	/**
	 * Builds one colour per pixel row: the three entry gradients cover tabBarHeight - 3 rows,
	 * starting at row 3 inside an entry, and the background covers the full bar height. Call again
	 * after the colour resources change.
	 */
	public final void loadGradients() {
		selectedGradient = Resources.interpolateColors(Resources.getRecordInt(5),
				Resources.getRecordInt(6), MainCanvas.tabBarHeight - 3);
		unselectedGradient = Resources.interpolateColors(Resources
				.getRecordInt(8), Resources.getRecordInt(9),
				MainCanvas.tabBarHeight - 3);
		highlightGradient = Resources.interpolateColors(Resources.getRecordInt(
				11), Resources.getRecordInt(12),
				MainCanvas.tabBarHeight - 3);
		backgroundGradient = Resources.interpolateColors(Resources
				.getRecordInt(3), Resources.getRecordInt(4),
				MainCanvas.tabBarHeight);
	}

	public final Attribute getItemAt(int i) {
		return (Attribute) items.elementAt(i);
	}

	/**
	 * Highlighting is only set for an entry that isn't selected; a request to set it on the
	 * selected entry clears it instead. startBlinking and stopBlinking are called only when the flag
	 * actually changes, so each acquire is matched by exactly one release.
	 */
	public final void setItemHighlight(int s, boolean b) {
		synchronized (items) {
			if (s != -1)
				if (b && s != selectedIndex) {
					if (!((Attribute) items.elementAt(s)).isHighlighted()) {
						((Attribute) items.elementAt(s)).setHighlighted(true);
						ui.startBlinking();
					}
				} else if (((Attribute) items.elementAt(s)).isHighlighted()) {
					((Attribute) items.elementAt(s)).setHighlighted(false);
					ui.stopBlinking();
				}
		}
		return;
	}

	/**
	 * Returns false when the list already holds more than 25 items, so at most 26 entries exist;
	 * the menu entry for this is added only once until removeTab or reset clears alertShown. A
	 * non-null chatState takes precedence over type and info.
	 */
	public final boolean addItem(int type, Attribute info, PageCache chatState,
			boolean select) {
		synchronized (items) {
			if (items.size() > 25) {
				if (!alertShown) {
					ui.pushDialog(Resources.getString(338),
							43, Resources
									.getString(120), MainCanvas.screenId,
							2, -1);
					alertShown = true;
				}
				return false;
			}
			if (chatState != null)
				items.addElement(new Attribute(chatState));
			else
				items.addElement(new Attribute(type, info));
			// A new selected item becomes the right edge of the window; otherwise only the right
			// edge is widened as far as the window allows.
			if (select) {
				lastVisible = items.size() - 1;
				selectedIndex = lastVisible;
				updateFirstVisible();
			} else {
				updateLastVisible();
			}
			updateSelectedWidth(measureSelectedLabel());
			if (select) {
				applyScreenId(selectedIndex);
			}
		}
		return true;
	}

	/**
	 * Draws one entry with its left edge at xPos and returns its width: selectedWidth for the
	 * selected entry and itemWidth for all others, so unselected entries are square. Only the
	 * selected entry gets a label, truncated to w - 22 pixels and placed 19 pixels from its left
	 * edge after the icon.
	 */
	private int drawItem(int xPos, int i, boolean selected,
			Graphics screenBuffer) {
		int w;
		if (selected)
			w = selectedWidth;
		else
			w = itemWidth;
		if (selected) {
			screenBuffer.setColor(Resources.getRecordInt(14));
		} else {
			screenBuffer.setColor(Resources.getRecordInt(15));
		}
		// tab outline: left side, top, right side
		screenBuffer.drawLine(xPos, 2, xPos, MainCanvas.tabBarHeight - 1);
		screenBuffer.drawLine(xPos + 1, 1, (xPos + w - 1) - 2, 1);
		screenBuffer.drawLine((xPos + w - 1) - 1, 2,
				(xPos + w - 1) - 1,
				MainCanvas.tabBarHeight - 1);
		if (!selected) {
			screenBuffer.setColor(Resources.getRecordInt(10));
		} else {
			screenBuffer.setColor(Resources.getRecordInt(7));
		}
		// inner top line
		screenBuffer.drawLine(xPos + 1, 2,
				(xPos + w - 1) - 2, 2);
		// A highlighted entry that isn't selected switches to the highlight gradient only while
		// ui.blinkOn is set, so it flashes as the canvas toggles that flag.
		if (!selected) {
			if (((Attribute) items.elementAt(i)).isHighlighted()
					&& ui.blinkOn) {
				screenBuffer.setColor(Resources.getRecordInt(13));
				screenBuffer.drawLine(xPos + 1, 2,
						(xPos + w - 1) - 2, 2);
				for (int j = 0; j < MainCanvas.tabBarHeight - 3; j++) {
					screenBuffer.setColor(highlightGradient[j]);
					screenBuffer.drawLine(xPos + 1, 3 + j,
							(xPos + w - 1) - 2,
							3 + j);
				}

			} else {

				for (int j = 0; j < MainCanvas.tabBarHeight - 3; j++) {
					screenBuffer.setColor(unselectedGradient[j]);
					screenBuffer.drawLine(xPos + 1, 3 + j,
							(xPos + w - 1) - 2,
							3 + j);
				}

			}
		} else {
			for (int j = 0; j < MainCanvas.tabBarHeight - 3; j++) {
				screenBuffer.setColor(selectedGradient[j]);
				screenBuffer.drawLine(xPos + 1, 3 + j,
						(xPos + w - 1) - 2,
						3 + j);
			}
		}
		// The base line runs from the screen's left edge up to the selected entry and from its
		// right edge to the canvas edge, leaving a gap under the selected entry only.
		if (selected) {
			screenBuffer.setColor(Resources.getRecordInt(14));
			screenBuffer.drawLine(0, MainCanvas.tabBarHeight - 1, xPos,
						MainCanvas.tabBarHeight - 1);
				screenBuffer.drawLine(xPos + w - 1,
						MainCanvas.tabBarHeight - 1,
						MainCanvas.canvasWidth, MainCanvas.tabBarHeight - 1);
		}
		String listItem = Resources.getString(128);
		int imageId = 0;
		switch (((Attribute) items.elementAt(i)).kind) {

		default:
			break;

		case 4:
			listItem = Resources.getString(135);
			imageId = 57;
			break;

		case 2:
			listItem = Resources.getString(324);
			imageId = 53;
			break;

		case 1:
			imageId = 52;
			listItem = Resources.getString(128);
			break;

		case 5:
			if (((Attribute) items.elementAt(i)).chat != null) {
				listItem = ((Attribute) items.elementAt(i)).chat.name;
			} else {
				listItem = Resources.getString(66);
			}
			imageId = 57;
			break;

		case 7:
			imageId = 56;
			listItem = getPage(i).getTitle();
			break;

		case 3:
		case 6:
			imageId = 58;
			listItem = ((Attribute) items.elementAt(i)).chat.getName();
			break;

		case 8:
			if (((Attribute) items.elementAt(i)).chat != null) {
				listItem = ((Attribute) items.elementAt(i)).chat.name;
			} else {
				listItem = Resources.getString(66);
			}
			imageId = 54;
		}
		Resources.drawIcon(screenBuffer, imageId, xPos + 1 + 3, 4,
				Graphics.TOP | Graphics.LEFT);
		if (selected) {
			screenBuffer.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			String shortItem = Resources.truncateText(listItem, (w
					- 12 - 1)
					- 9, screenBuffer);
			screenBuffer
					.setColor(Resources.getRecordInt(17));
			screenBuffer.drawString(shortItem, (xPos + 1)
					+ 6 + 12,
					3, Graphics.TOP
							| Graphics.LEFT);
		}
		return w;
	}

	// draw the tab bar at the top
	public final void draw(Graphics screenBuffer) {
		synchronized (items) {
			int x = 0;
			boolean flag = false;
			for (int j = 0; j < MainCanvas.tabBarHeight; j++) {
				screenBuffer.setColor(backgroundGradient[j]);
				screenBuffer.drawLine(0, j, MainCanvas.canvasWidth, j);
			}

			// Items scrolled off to the left get an indicator at x 0; it is drawn filled only
			// while some hidden item there is highlighted and blinkOn is set.
			if (firstVisible > 0) {
				for (int j = 0; j < firstVisible; j++) {
					if (((Attribute) items.elementAt(j)).isHighlighted()
							&& selectedIndex != j) {
						if (ui.blinkOn) {
							Resources.drawCheckbox(screenBuffer, true, 0,
									MainCanvas.tabBarHeight / 2 - 6);
							flag = true;
						}
						break;
					}
				}

				if (!flag) {
					Resources.drawCheckbox(screenBuffer, false, 0,
							MainCanvas.tabBarHeight / 2 - 6);
				}
			}
			flag = false;
			// The same indicator rule applies on the right for items past lastVisible, drawn 12
			// pixels from the right edge.
			if (lastVisible < items.size() - 1) {
				for (int j = items.size() - 1; j > lastVisible; j--) {
					if (((Attribute) items.elementAt(j)).isHighlighted()
							&& selectedIndex != j) {

						if (ui.blinkOn) {
							Resources.drawRadio(screenBuffer, true,
									MainCanvas.canvasWidth - 12,
									MainCanvas.tabBarHeight / 2 - 6);
							flag = true;
						}

						break;
					}
				}
				if (!flag) {
					Resources.drawRadio(screenBuffer, false,
							MainCanvas.canvasWidth - 12,
							MainCanvas.tabBarHeight / 2 - 6);
				}
			}

			// Entries before the selected one in the window are all itemWidth wide, so its
			// position is computed directly; for example selectedIndex 4 with firstVisible 2 gives
			// x = 7 + 2 * 21 = 49.
			int selectedX = 7 + (selectedIndex - firstVisible)
					* itemWidth;
			x = 7;
			// Unselected entries are drawn first and the selected one is drawn last, so its
			// outline and base line gap overlay its neighbours.
			for (int i = firstVisible; i <= lastVisible; i++) {
				if (i != selectedIndex) {
					x += drawItem(x, i, false, screenBuffer);
				} else {
					x += selectedWidth;
				}
			}
			drawItem(selectedX, selectedIndex, true, screenBuffer);
		}
		return;
	}

	// draw the selected item's icon and label, centered
	public final void drawFooter(Graphics screenBuffer) {
		synchronized (items) {
			int imageId = 0;
			String listItem = Resources.getString(128);
			switch (((Attribute) items.elementAt(selectedIndex)).kind) {
			case 4:
				listItem = Resources.getString(135);
				imageId = 57;
				break;

			case 3:
			case 6:
				imageId = 58;
				listItem = ((Attribute) items.elementAt(selectedIndex)).chat
						.getName();
				break;

			default:
				break;

			case 2:
				listItem = Resources.getString(324);
				imageId = 53;
				break;

			case 1:
				imageId = 52;
				listItem = Resources.getString(128);
				break;

			case 8:
				if (((Attribute) items.elementAt(selectedIndex)).chat != null)
					listItem = ((Attribute) items.elementAt(selectedIndex)).chat.name;
				else
					listItem = Resources.getString(66);
				imageId = 54;
				break;

			case 7:
				imageId = 56;
				Resources.getString(193);
				listItem = getPage(selectedIndex).getTitle();
				break;

			case 5:
				if (((Attribute) items.elementAt(selectedIndex)).chat != null) {
					listItem = ((Attribute) items.elementAt(selectedIndex)).chat.name;
				} else {
					listItem = Resources.getString(66);
				}
				imageId = 57;
				break;
			}

			String shortItem = Resources.truncateText(listItem,
					MainCanvas.canvasWidth - 12 - 9 - 4, screenBuffer);

			int xPos = (MainCanvas.canvasWidth - 4 - 12
					- screenBuffer.getFont().stringWidth(shortItem) - 9) / 2;
			int yPos = MainCanvas.tabBarHeight + MainCanvas.titleBarHeight / 2
					- MainCanvas.lineHeight / 2;

			screenBuffer.drawString(shortItem, xPos + 2 + 6 + 12, yPos,
					Graphics.TOP | Graphics.LEFT);

				Resources.drawIcon(screenBuffer, imageId, xPos + 2, yPos,
						Graphics.TOP | Graphics.LEFT);
			 
			return;
		}
	}

	/**
	 * Kinds 3 and 6 compare getName, kind 4 compares chat.name, and every other kind never
	 * matches, so they always give -1.
	 */
	public final int findTab(int type, String name) {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				if (((Attribute) items.elementAt(i)).kind == type) {
					if (((Attribute) items.elementAt(i)).kind == 3
							|| ((Attribute) items.elementAt(i)).kind == 6) {
						if (((Attribute) items.elementAt(i)).chat
								.getName().equals(name))
							return i;
					} else if (((Attribute) items.elementAt(i)).kind == 4
							&& ((Attribute) items.elementAt(i)).chat.name
									.equals(name)) {
						return i;
					}
				}
			}

			return -1;
		}
	}

	/**
	 * Only kind-5 items are searched, by chat.name; returns false when none matches, so the
	 * caller may create one.
	 */
	public final boolean updateGroupMessage(String chatName, int status,
			int lineType, String message, int color) {
		synchronized (items) {
			int itemIndex = indexOfTypedItem(chatName, 5);
			if (itemIndex != -1) {
				((Attribute) items.elementAt(itemIndex)).chat.update(
						lineType, null, message, null, (short) 6, -1, color,
						null);
				return true;
			}
			return false;
		}
	}

	/**
	 * The window edges are reset to -1 before the fixed items are added, so addItem rebuilds them;
	 * the first item is added selected and the kind-2 item only when setting 17 is 1.
	 */
	public final void reset() {
		synchronized (items) {
			items.removeAllElements();
			alertShown = false;
			firstVisible = -1;
			lastVisible = -1;
			selectedIndex = 0;
			addItem(1, null, null, true);
			addItem(8, null, null, false);
			if (MainCanvas.getSetting(17) == 1)
				addItem(2, null, null, false);
		}
	}

	/**
	 * Takes the first item whose chat matches the mapped network and handle; items without an
	 * chat (the fixed ones) are skipped. The match is renamed, its extra data cleared and it
	 * is turned into a kind-4 item, so its label and width change.
	 */
	public final void renameItem(String name, String handle, byte network) {
		synchronized (items) {
			network = MainCanvas.networkToLevel(network);
			int itemIndex = -1;
			for (int i = 0; i < items.size(); i++)
				if (((Attribute) items.elementAt(i)).chat != null
						&& ((Attribute) items.elementAt(i)).chat.matches(
								network, handle)) {
					itemIndex = i;
					break;
				}

			if (itemIndex != -1) {
				Attribute info = ((Attribute) items.elementAt(itemIndex)).chat;
				info.name = name;
				info.extra = null;
				info.setChatType(2);
				((Attribute) items.elementAt(itemIndex)).kind = 4;
				updateLayout();
			}
		}
	}

	public final int findTabByType(int kind) {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				if (((Attribute) items.elementAt(i)).kind == kind) {
					return i;
				}
			}

			return -1;
		}
	}

	/**
	 * Only kind-7 items are compared, using equals on their PageCache.
	 */
	public final int indexOf(PageCache chatState) {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				if (((Attribute) items.elementAt(i)).kind == 7
						&& ((Attribute) items.elementAt(i)).page
								.equals(chatState)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Matches kind-3 items by the chat's handle, not by display name.
	 */
	public final int indexOfChatByHandle(String handle) {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				if (((Attribute) items.elementAt(i)).kind == 3
						&& ((Attribute) items.elementAt(i)).chat
								.getHandle().equals(handle)) {
					return i;
				}
			}

			return -1;
		}
	}

	/**
	 * Compares chat.name, so every item of the requested kind must have a non-null chat.
	 */
	public final int indexOfTypedItem(String name, int kind) {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				if (((Attribute) items.elementAt(i)).kind == kind
						&& ((Attribute) items.elementAt(i)).chat.name
								.equals(name))
					return i;
			}

			return -1;
		}
	}

	/**
	 * Every kind-3 item receives the same notice line with message and color; other kinds are left
	 * unchanged.
	 */
	public final void addNoticeToChats(String message, int field, int color) {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++)
				switch (((Attribute) items.elementAt(i)).kind) {
				case 3:
					((Attribute) items.elementAt(i)).chat.update(3, null,
							message, null, (short) 6, -1, color, null);
					break;
				}

		}
	}

	/**
	 * Only kinds 3 to 6 become children, each marked with "*" when highlighted. Each child carries
	 * its position i in items; sortChildren then reorders the children, so a child's place need
	 * not equal i.
	 */
	public final Attribute getModel() {
		synchronized (items) {
			Attribute attr = new Attribute(47, Resources.getString(9),
					false);
			for (int i = 0; i < items.size(); i++) {
				Attribute buffer = (Attribute) items.elementAt(i);
				String tip;
				switch (buffer.kind) {
				case 3:
				case 6:
					attr.addChild(58, buffer.chat.getName(), (byte) 1,
							buffer.isHighlighted() ? "*" : null, i, false, null);
					break;

				case 4:
					tip = Resources.getString(135);
					attr.addChild(57, tip, (byte) 1,
							buffer.isHighlighted() ? "*" : null, i, false, null);
					break;

				case 5:
					tip = buffer.chat.name;
					attr.addChild(57, tip, (byte) 1,
							buffer.isHighlighted() ? "*" : null, i, false, null);
					break;
				}
			}

			attr.layout();
			return attr;
		}
	}

	/**
	 * contactId chooses which of the profile's handles is compared with each item's chat. A
	 * new entry is added and selected with kind 3 when contactId is 1 and kind 6 otherwise; an
	 * existing one switches mode, becomes selected and loses its highlight.
	 */
	public final void addItem(Profile cl, int contactId, int kind) {
		synchronized (items) {
			int index = -1;
			Attribute item = null;
			for (int i = 0; i < items.size(); i++) {
				item = (Attribute) items.elementAt(i);
				if (item.chat != null
						&& (contactId == 1 && item.chat.matches(1, cl.type1Handle)
								|| contactId == 4
								&& item.chat.matches(4, cl.type4Handle)
								|| contactId == 6
								&& item.chat.matches(6, cl.type6Handle)
								|| contactId == 5
								&& item.chat.matches(5, cl.type5Handle) || contactId == 8
								&& item.chat.matches(8, cl.type8Handle) || contactId == 7
								&& item.chat.matches(7, cl.type7Handle))) {
					index = i;
					break;
				}
			}

			if (index == -1) {
				int newKind = -1;
				switch (1) {
				case 1:
					if (contactId == 1)
						newKind = 3;
					else
						newKind = 6;
					break;

				case 2:
					newKind = 4;
					break;

				case 3:
					newKind = 5;
					break;

				default:
					newKind = -1;
					break;
				}
				Attribute item2 = new Attribute(cl, contactId, null, 1, ui);
				addItem(newKind, item2, null, true);
			} else {
				item.chat.setHandleType(contactId);
				selectTab(index);
				setItemHighlight(index, false);
			}
		}
	}

	/**
	 * Searches kinds 3 and 6 by chat id and writes a message built from a resource template
	 * chosen by templateId (1, 3, 4 or a default) with the contact's name. The entry is
	 * highlighted unless it is selected.
	 */
	public final void notifyItem(int id, int templateId) {
		synchronized (items) {
			Attribute buffer = null;
			int index = -1;
			for (int i = 0; i < items.size(); i++) {
				if (((Attribute) items.elementAt(i)).kind != 3
						&& ((Attribute) items.elementAt(i)).kind != 6)
					continue;
				buffer = (Attribute) items.elementAt(i);
				if (buffer.chat.getId() == id) {
					index = i;
					break;
				}
			}

			if (index != -1) {
				Attribute user = buffer.chat;
				String title = Resources.getString(152);
				String data;
				switch (templateId) {
				case 1:
					data = Resources.formatPlaceholder(Resources
							.getString(166), buffer.chat.getName());
					break;

				case 3:
					data = Resources.formatPlaceholder(Resources
							.getString(164), buffer.chat.getName());
					break;

				case 4:
					data = Resources.formatPlaceholder(Resources
							.getString(163), buffer.chat.getName());
					break;

				default:
					data = Resources.formatPlaceholder(Resources
							.getString(165), buffer.chat.getName());
					break;
				}
				user.update(3, title, data, null, (short) 1, -1, -1, null);
				if (selectedIndex != index)
					setItemHighlight(index, true);
				// The sound plays only when setting 2 is 1 and more than 2000 ms have passed since
				// the last alert, so a burst of events gives one sound.
				if (MainCanvas.getSetting(2) == 1
						&& System.currentTimeMillis() - lastAlertTime > 2000L) {
					lastAlertTime = System.currentTimeMillis();
					joe.AlertType.INFO.playSound(ui.display);
				}
			}
		}
		return;
	}

	/**
	 * Finds the entry for an incoming message or creates it, applies the update and then
	 * highlights it and may play a sound. chatType 0 or 1 matches kind 3 or 6 entries by origType
	 * and origData; higher chatType values match kind 4 or 5 entries by id. data must be non-null
	 * because it is trimmed.
	 */
	public final void updateOrAddItem(int recordId, int status, String data,
			int origType, String origData, String name, int chatType,
			String id, String comment2, short mood, int param1, int param2,
			String comment) {
		synchronized (items) {
			int pos = -1;
			Attribute tempItem = null;
			for (int i = 0; i < items.size(); i++) {
				tempItem = (Attribute) items.elementAt(i);
				// The fixed kinds 1, 2, 7 and 8 are skipped first, because their chat may be
				// null. By operator precedence, any kind-6 entry that matches passes, while a
				// kind-3 entry passes only when origType is 1.
				if (tempItem.kind != 2 && tempItem.kind != 1
						&& tempItem.kind != 7
						&& tempItem.kind != 8
						&& (chatType <= 1 ? tempItem.chat.matches(origType,
								origData) && (origType == 1 && tempItem.kind == 3 || tempItem.kind == 6)
								: (tempItem.kind == 4 || tempItem.kind == 5)
										&& tempItem.chat.name.equals(id))) {
					pos = i;
					break;
				}
			}
			boolean beep = false;
			if (pos == -1) {
				boolean noError = false;
				if (chatType <= 1) {
					Profile profile = null;
					// A status other than -1 is looked up as a row in the contact controller; when
					// none is found a temporary Profile named by the sender's name (the handle when
					// there is none) is built with origData written into the field chosen by
					// origType, so the first line names the sender as the next ones do. It keeps the
					// row id, so the chat finds its contact once the contact list has it.
					if (status != -1) {
						profile = contacts.getProfile(contacts
								.indexOfRow(status));
					}

					if (profile == null) {
						profile = new Profile(name, -1, -1, 0);
						profile.rowId = status;
						switch (origType) {
						case 7:
							profile.setField(81, origData);
							break;

						case 8:
							profile.setField(79, origData);
							break;

						case 1:
							profile.setField(57, origData);
							break;

						case 6:
							profile.setField(75, origData);
							break;

						case 4:
							profile.setField(59, origData);
							break;

						case 5:
							profile.setField(77, origData);
							break;

						}
						// origType 1 makes a kind-3 entry and every other type a kind-6 entry, the
						// same rule used in both branches.
						if (origType != 1) {
							noError = addItem(6, new Attribute(profile,
									origType, null, chatType, ui), null, false);
						} else {
							noError = addItem(3, new Attribute(profile,
									origType, null, chatType, ui), null, false);
						}
					} else {
						if (origType != 1) {
							noError = addItem(6, new Attribute(profile,
									origType, null, chatType, ui), null, false);
						} else {
							noError = addItem(3, new Attribute(profile,
									origType, null, chatType, ui), null, false);
						}
					}
				} else {
					tempItem = new Attribute(null, origType, id, chatType, ui);
					// When the id equals the name, recordId is forced to 3; for chatType 2 the
					// name is also replaced by a resource string. Kind 4 is used for chatType 2
					// and kind 5 otherwise.
					if (id.equals(name)) {
						recordId = 3;
						if (chatType == 2)
							name = Resources.getString(135);
					}
					if (chatType != 2) {
						noError = addItem(5, tempItem, null, false);
					} else {
						noError = addItem(4, tempItem, null, false);
					}
				}

				// addItem appends at the end, so the new entry is the last item. If it was refused
				// because of the limit, the method returns without highlighting or a sound.
				if (noError) {
					pos = items.size() - 1;
					Attribute attr = ((Attribute) items.elementAt(pos)).chat;
					if (attr.getName() == null) {
						if (recordId == 3 && attr.getChatType() == 2)
							name = Resources.getString(135);
					} else {
						name = attr.getName();
					}

					beep = attr.update(recordId, name, data.trim(),
							comment2, mood, param1, param2, comment);
					// Only chatType 3 moves the selection to the new entry; other new entries are
					// added in the background and highlighted.
					if (chatType == 3) {
						selectTab(pos);
					}
				} else {
					return;
				}
			} else {
				if (chatType <= 1) {
					// When the sender's name equals its handle, the stored name is kept instead.
					if (origData.equals(name)) {
						name = tempItem.chat.getName();
					}
					beep = tempItem.chat.update(recordId, name,
							data.trim(), comment2, mood, param1, param2, comment);
				} else {
					if (id.equals(name)) {
						recordId = 3;
						if (chatType == 2)
							name = Resources.getString(135);
					}
					beep = tempItem.chat.update(recordId, name,
							data.trim(), comment2, mood, param1, param2, comment);
				}
			}
			if (selectedIndex != pos) {
				setItemHighlight(pos, true);
			} else {
				setItemHighlight(pos, false);
			}
			// beep comes from the update's result, so only updates that report true can play the
			// sound, again limited to once every 2000 ms.
			if (MainCanvas.getSetting(2) == 1) {
				if (beep && System.currentTimeMillis() - lastAlertTime > 2000L) {
					lastAlertTime = System.currentTimeMillis();
					joe.AlertType.INFO.playSound(ui.display);
				}
			}
		}
	}

	/**
	 * Every element is an Attribute; all structural changes and painting lock this vector, and run
	 * reads selectedIndex without that lock.
	 */
	public Vector items; // contained object: Attribute
	private ChatController contacts;
	/**
	 * The window is inclusive at both ends and is -1 while the list is empty.
	 */
	private int firstVisible;
	private int lastVisible;
	/**
	 * Set when a selection of kind 1, 2, 7 or 8 wakes the thread, and cleared by run after the
	 * selection stays the same for 400 ms, or at once for other kinds.
	 */
	public boolean needsRefresh;
	public int selectedIndex;
	public boolean waiting = true;
	private MainCanvas ui;
	/**
	 * Time of the last alert sound, used to keep sounds at least 2000 ms apart.
	 */
	private long lastAlertTime;
	/**
	 * Width of every unselected entry in pixels, as well as the basis for how many entries fit.
	 */
	private int itemWidth;
	/**
	 * Width of the selected entry when the list scrolls, worked out in the constructor so that a
	 * full window fills maxWidth.
	 */
	private int scrollingWidth;
	private int selectedWidth;
	private int visibleCount;
	private int maxWidth;
	private boolean alertShown;

	private int unselectedGradient[];
	private int selectedGradient[];
	private int highlightGradient[];
	private int backgroundGradient[];

}
