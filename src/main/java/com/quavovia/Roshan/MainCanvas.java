package com.quavovia.Roshan;

import app.Static;
import app.ItemList;
import app.Form2;
import app.VideoSnapshot;
import app.Profile;
import app.ChatController;
import app.ChatPanel;
import app.Packet;
import app.Attribute;
import app.FileBrowser;
import app.PageCache;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import joe.Canvas;
import joe.Display;
import joe.Form;
import joe.TextBox;

/**
 * The canvas is its own Runnable, for the thread started in the constructor, and the
 * CommandListener for itself, for both text boxes and for the camera form, all registered in run's
 * start-up block.
 */
public final class MainCanvas extends Canvas implements CommandListener, Runnable {
   /**
    * True while at least one startBlinking call has no matching stopBlinking; the run loop then
    * flips blinkOn every 750 ms and redraws only the tab bar with flag 1, or ticks faster when
    * chatTicking is also set.
    */
   public static boolean animating;
   /**
    * Bit set of what paint must redraw, or Integer.MAX_VALUE for everything: 1 is the tab bar, 2,
    * 64 and 128 the selected tab's content, 4 the top menu, 8 the top dialog and 16 the progress
    * box, while a value of exactly 32 skips soft-key binding. paint sets it back to 0 when it
    * finishes and on most of its early returns.
    */
   public static int repaintFlags;
   private static int requestedFlags;   // asked for since the last paint began: a paint running meanwhile clears repaintFlags
   /**
    * Counts 250 ms ticks while animating and chatTicking are both set on screen 6; on reaching 2
    * the run loop flips blinkOn and restarts it at 0, so one blink phase lasts three ticks.
    */
   public static int blinkTicks;
   public static String[] menuLabels;
   /**
    * Numbered integer settings, loaded lazily from record store "49" by loadCurrentSetting;
    * getSetting fills in defaults in memory and storeSetting rewrites the whole packet to the
    * store.
    */
   public static Packet settings;
   /**
    * Name of the single resource asked of the server and not yet answered; requestResource sends
    * only while this is null, and clearResourceRequest sets it back to null so the next request
    * can go out.
    */
   public static String requestedResource;
   public static String pendingTitle;
   public static String pendingBody;
   /**
    * Keywords split from the second text given to setKeywords; matchKeywords tries them at a
    * position only when no primary keyword matched there, and refreshKeywords puts them after the
    * primary ones in the grid.
    */
   public static Vector secondaryKeywords;
   /**
    * Text that advanceState shows as a dialog when announcementMode is 1; when it or startPage is
    * set, the announcement step of advanceState is not skipped.
    */
   public static String announcement;
   public static boolean onNetworkC;
   /**
    * Canvas height below the tab bar; the constructor and sizeChanged compute it, and sizeChanged
    * gives chatPanel and contactList a height 4 px smaller.
    */
   public static int bodyHeight;
   /**
    * Address loaded into a page tab when FIRE is pressed on a contact-list row of kind 6 while
    * connected.
    */
   public static String currentTitle;
   /**
    * Width of "..." in boldFont, measured once in the constructor.
    */
   public static int boldEllipsisWidth;
   public static boolean hasNetworkD;
   /**
    * 1, the default from cinitclone, makes advanceState show announcement as a mode-14 dialog; any
    * other value makes it load startPage directly in mode 14.
    */
   public static byte announcementMode;
   public static Font labelFont;
   /**
    * Graphics of a 1x1 off-screen image, used only to measure the small proportional font in the
    * constructor before anything has been painted.
    */
   public static Graphics gfx;
   /**
    * Maps an image URL to the record store holding its bytes, or to "" for a URL known to have no
    * stored image. run fills it from store "40"; cacheImage, loadCachedImage and evictOldestImages
    * all lock it while reading or changing it.
    */
   public static Hashtable cacheMap;
   public static Image bannerImage;
   /**
    * Configuration packet from loadConfig: the copy in store "33" when it belongs to the current
    * user, otherwise the bundled resource.
    */
   public static Packet config;
   /**
    * Starts true in cinitclone; advanceState, writeSms and showCallForm each choose a branch on
    * it.
    */
   public static boolean firstRun;
   /**
    * Read from the MIDlet-Version application property in the constructor.
    */
   public static String appVersion;
   /**
    * 1 when setting 10 was 1 at construction, otherwise 2. advanceState compares it with the
    * current setting 10, and appendLogEntry writes it into every log line.
    */
   public static int transport;
   public static Font boldFont;
   public static String lastUrl;
   public static Image bannerImage2;
   /**
    * Last measured canvas width; sizeChanged reacts only when the new width differs from this
    * non-zero value.
    */
   public static int canvasWidth;
   public static Packet fontSetting;
   /**
    * Online flags for networks A to E. buildPrivateChatMenu offers a handle type other than 1 only
    * when its network is online, the account menus switch their labels on them, and restartSession
    * clears all five.
    */
   public static boolean onNetworkA;
   public static Font largeFont;
   /**
    * Packet of localised text, from loadLanguage at construction or from the last successful
    * saveLanguage.
    */
   public static Packet languagePack;
   /**
    * Number that showCallForm puts into the label-201 item of the call form, shown with a leading
    * "+".
    */
   public static String ownNumber;
   public static boolean onNetworkB;
   public static int canvasHeight;
   /**
    * Compared by substring during the camera probe to give one device model a fixed 116x108
    * preview instead of 120x160.
    */
   public static String deviceModel;
   /**
    * Account and application packet kept as record 1 of store "46". Entries 1 and 2 are the two
    * arguments run passes to startLogin, 5, 7 and 8 are the sign-in toggles, 6 is the language
    * code and 9 the prefix for relative image paths. The constructor adds defaults for entries 1
    * to 11.
    */
   public static Packet appSettings;
   public static boolean onNetworkD;
   /**
    * lineHeight plus 9; a 12 px line gives 21 px. Content areas, the room and contact lists and
    * the page cache start below it.
    */
   public static int tabBarHeight;
   public static String emptyText;
   /**
    * bodyHeight less 4 px.
    */
   public static int contentHeight;
   public static boolean onNetworkE;
   /**
    * Number kept by writeSms until the text box comes back in mode 1 and answerTextBox passes it
    * to sendSms.
    */
   public static String smsNumber;
   public static int contentWidth;
   /**
    * Per-network flags A to E: the accounts menu lists the networks that have them set, the
    * add-account menu offers the others, and buildAddMenu, signInNextNetwork and buildNetworkMenu
    * test them too.
    */
   public static boolean hasNetworkA;
   /**
    * Address that advanceState and the OK of the mode-14 dialog load into a new page tab.
    */
   public static String startPage;
   public static int ellipsisWidth;
   public static boolean hasNetworkB;
   public static String baseUrl;              // Base URL that relative links are resolved against
   /**
    * Width of "(25/25)"; the constructor measures it with labelFont and then with boldFont, so the
    * bold width is what stays.
    */
   public static int counterWidth;
   public static boolean hasNetworkC;
   public static int spaceWidth;
   public static boolean hasNetworkE;
   public static String searchText;
   public static boolean chatEnabled;
   /**
    * Height from getLineHeight on the small font; tab and title bar heights and pictureSize are
    * derived from it.
    */
   public static int lineHeight;
   /**
    * Record 1 of session store "32" as text, also set by storeSession. startLogin clears the
    * stored contacts when it is non-null and the contact list is not loaded or not synced.
    */
   public static String idText;
   public static int textHeight;
   /**
    * Record 2 of session store "32", the timestamp text that storeSession also sets.
    */
   public static String cachedText;
   public static boolean showHelp;
   /**
    * 12 from cinitclone until the constructor reads setting 12, whose default in getSetting is
    * also 12.
    */
   public static int maxLines;
   /**
    * Set when advanceState shows the announcement dialog, cleared when that dialog's OK is
    * handled.
    */
   public static boolean announcementShown;
   /**
    * lineHeight plus 6, e.g. 18 px for a 12 px line.
    */
   public static int titleBarHeight;
   /**
    * While set, the run loop redraws the content (flag 2) every 250 ms, but only on screen 6; on
    * any other screen the loop clears it together with blinkTicks.
    */
   public static boolean chatTicking;
   /**
    * Edge in pixels sent as the w and h parameters for relative image paths. It is 25 until the
    * constructor computes ((lineHeight + 6) << 1) - 2, which is 34 for a 12 px line.
    */
   public static int pictureSize;
   /**
    * Latched by saveSession after its first failed write; every later saveSession call deletes the
    * store and returns false without writing.
    */
   public static boolean storeFailed;
   /**
    * When 1, the camera probe sets the preview display size before starting the player.
    */
   public static int quality;
   /**
    * Screen shown on the canvas: paint draws by it and keys and commands branch on it. pushDialog
    * also sets it from its argument, which callers mostly pass as the current value.
    */
   public static int screenId;
   public static int selectedIndex;
   public static int tabIndex;
   /**
    * What the pending text box, photo upload or dialog answer is for; answerTextBox, screenCommand
    * and commandAction branch on it, e.g. 54 sends a status message and 14 continues after an
    * announcement.
    */
   public static int mode;
   private Command okCommand;
   /**
    * Command that FIRE triggers; paint rebinds it together with the soft keys, and showInputBox
    * and openWriteBox set it when they switch to a text box.
    */
   private Command activeCommand;
   /**
    * Keeps the run loop out of its service loop until the start-up block has built the lists,
    * boxes and ChatSender.
    */
   private boolean startingUp = true;
   /**
    * Tab kind remembered by submenu when a photo is to be sent to a chat, -1 when nothing waits;
    * sendScrapbookPhoto finds the tab by this and photoChatName and then resets both.
    */
   private int photoChatKind = -1;
   /**
    * Next camera size to probe, 1 to 8; once it passes 8, by probing or because Cancel set it to
    * 9, the run loop ends the probe on its next pass.
    */
   private int captureStep = 1;
   /**
    * Puts the run loop into camera size probing; selectItem sets it behind a progress box and the
    * loop clears it after the last step.
    */
   private boolean capturing;
   /**
    * Set when showCallForm shows its dialog instead of the form; cleared when a mode-20 or mode-23
    * dialog is answered with OK.
    */
   private boolean awaitingContact;
   private boolean busy;
   /**
    * Number of startBlinking calls not yet matched by stopBlinking; animating stays on while it is
    * positive.
    */
   private int highlightCount;
   private int scrollOffset;
   /**
    * Set by paint when a grid keyword it drew is now found by getItem; the run loop clears it and
    * requests a full repaint.
    */
   private boolean emoticonLoaded;
   /**
    * Set by the clear-cache menu item; the run loop then deletes the stored items, rebuilds the
    * grid and restarts the session on its own thread.
    */
   private boolean clearCacheRequested;
   private Main midlet;
   private FileBrowser filePicker;
   private VideoSnapshot camera;
   private TextBox inputBox;
   private joe.Thread thread;
   /**
    * Network side of the client, created in run after the lists; most menu actions, paint's
    * empty-list requests and the sign-in chain go through it.
    */
   private ChatSender chatSender;
   /**
    * The pair last given to setCommands, index 0 left and 1 right, compared on each call so the
    * same commands are not removed and added again.
    */
   private Command[] softKeys;
   /**
    * Keywords split from setKeywords' first text; matchKeywords locks this vector before
    * secondaryKeywords.
    */
   private Vector primaryKeywords;
   /**
    * Compose box for chat messages with Send, Cancel, Emoticons and More, created in run and
    * answered through answerTextBox.
    */
   private TextBox messageBox;
   /**
    * Grid drawn on screen 59, rebuilt from filteredItems by refreshPinned.
    */
   private Attribute editMenu;
   private String photoChatName;  // Recipient for pending msg
   private Attribute selectedAttribute;
   private Command closeCommand;
   private Command optionsCommand;
   private Command cancelCommand;
   private Command selectCommand;
   private Command sendCommand;
   private Command nextCommand;
   private Command exitCommand;
   private Command refreshCommand;
   private Command changeCommand;
   private Command yesCommand;
   private Command noCommand;
   private Command openCommand;
   private Command continueCommand;
   private Command laterCommand;
   private Command insertCommand;
   private Command emoticonsCommand;
   private Command clearCommand;
   private Command moreCommand;
   private Command pageBackCommand;
   private Command writeCommand;
   private Command rejoinCommand;
   /**
    * Supported content types containing "audio", filled by findAudioTypes.
    */
   private Vector audioTypes;
   /**
    * Primary keywords then secondary ones, rebuilt by refreshKeywords; refreshEmoticons makes one
    * grid cell per element in this order.
    */
   private Vector allKeywords;
   private Vector contactItems;
   /**
    * Stack of incoming contact-request packets: pushRequest adds, peekRequest reads and popRequest
    * removes the newest. paint shows it as a kind-5 dialog with entry 4 as text, and a Yes answer
    * adds entry 1 as a contact.
    */
   private Vector contactRequests;
   private Vector requestQueue;
   public Packet pendingPacket;
   /**
    * Extra items that appendItems inserts into the group-row menu at each item's position; the
    * other vectors named for a menu with "MenuExtras" serve their menus the same way, and
    * clearLists empties most of them.
    */
   public Vector groupRowMenuExtras;
   public Vector pageTabMenuExtras;
   /**
    * Modal busy box. While it is set, most keys are ignored, commandAction handles only Cancel,
    * requestRepaint adds bit 16 to every request and paint binds Cancel unless the box has style
    * 4.
    */
   public Form2 progress;
   public long lastUpdate;
   /**
    * Form shown while the camera is open; commandAction sends its OK to camera.start and any other
    * command to releasing the camera and returning to the canvas.
    */
   public Form cameraForm;
   public Display display;
   public Vector selfMenuExtras;
   public Profile selectedItem;
   /**
    * Panel drawn for tab kind 2 and driven on screen 50; paint asks for updates when nothing in it
    * is selected.
    */
   public ChatPanel chatPanel;
   /**
    * Controller behind the contact-list tab (kind 1, screen 10), holding rows, groups and pending
    * updates that paint flushes.
    */
   public ChatController contactList;
   /**
    * The tab list; its selectedIndex is the tab paint draws, and sendRequest and
    * sendScrapbookPhoto lock it while they change tabs.
    */
   public ItemList itemList;
   /**
    * Instance created in the constructor before any setting is read; storeSession queues packets
    * on it.
    */
   public Resources resources;
   /**
    * Tree behind tab kind 8 (screen 55); the selected item's type decides the rooms menu and what
    * handleSelection does.
    */
   public Attribute roomList;
   public Vector privacyMenuExtras;
   public Profile currentItem;
   /**
    * Maps an entry id to its Attribute and each alias to the id as a String; getItem follows one
    * alias step. It is also the lock for every read and write of the index.
    */
   public Hashtable entryIndex;
   /**
    * Sign-in or reconnect box drawn at the top; menus are drawn below its height, and
    * requestRepaint adds bit 16 while it exists.
    */
   public Form2 loader;
   public Vector updatesMenuExtras;
   /**
    * Form for the current form-type screen; paint builds a new one when its screen field no longer
    * equals screenId.
    */
   public Form2 activeWidget;
   /**
    * Grid of keyword images drawn on screen 7; created in run and replaced when the cache is
    * cleared.
    */
   public Attribute emoticonGrid;
   public Vector contactMenuExtras;
   /**
    * Form drawn on screens 18, 36 and 49; run creates it for screen 49 when no stored login
    * exists.
    */
   public Form2 setupForm;
   public Vector settingsMenuExtras;
   public Vector privateChatMenuExtras;
   public Vector roomsMenuExtras;
   public Vector groupChatMenuExtras;
   public Vector roomChatMenuExtras;
   /**
    * Queue of server alerts; paint turns only the first into a dialog, and commandAction removes
    * it from the front when that dialog is answered.
    */
   public Vector alerts;
   /**
    * Menu stack: the last element receives keys and commands, LEFT pops back to the parent, and
    * paint draws each level 10 px right of the one below.
    */
   public Vector openMenus;
   /**
    * Dialog stack; only the last element is drawn and answered, and pushDialog appends to it.
    */
   public Vector dialogs;
   /**
    * Integers that refreshPinned turns into editMenu cells.
    */
   public Vector filteredItems;
   public Vector notifications;
   public Vector searchResults;
   public boolean autoScroll;
   public boolean canInviteOnNetworkE;
   /**
    * Blink phase used when drawing; only the run loop flips it.
    */
   public boolean blinkOn;
   public boolean inputDirty;
   public boolean active;
   public boolean showTime;
   /**
    * 1 or 2; the display menu toggles it and stores it as setting 11, which run reads at start-up.
    */
   public int fontSize = 1;
   public boolean setupNeeded;
   public boolean loading;
   public boolean showStatus;
   /**
    * Own presence code: 99 until signed in, then the tag chosen in the status menu (1, 4, 3 or
    * 99), or signInPresence when restartSession runs.
    */
   public int presence;
   /**
    * Presence applied when a session restarts: startLogin sets 99 or 1 from appSettings entry 7,
    * run sets 1 before auto sign-in, and restartSession moves it into presence and resets it to
    * 99.
    */
   public int signInPresence;
   public boolean keyRepeat;
   public boolean fullScreen;
   /**
    * Whether the chat menu offers Invite for chats with handle type 4; the B, C, D and E flags do
    * the same for handle types 6, 8, 5 and 7, and restartSession sets D.
    */
   public boolean canInviteOnNetworkA;
   public boolean canInviteOnNetworkB;
   public boolean canInviteOnNetworkC;
   public int selectedIndex2;
   public boolean canInviteOnNetworkD;
   /**
    * Passed to chatPanel.applyLayout when the canvas width changes.
    */
   public boolean repaintOnResize = true;
   public boolean autoRefresh = true;
   /**
    * 85 to 89 select network A to E in signInNextNetwork, getNetworkName and buildNetworkMenu; the
    * account menu items carry the same values as tags.
    */
   public int promptStage = 1;
   /**
    * 1 when advanceState starts the network sign-in chain, 4 once signInNextNetwork finds no
    * further network to sign in.
    */
   public int signInStep;
   public boolean visible;
   public int scrollY;

   static {
      Static.regClass(5);
      // Sets the static defaults; the constructor later recomputes pictureSize and maxLines from
      // the font and the stored settings.
      cinitclone();
   }

   /**
    * Two-item camera menu: choosing label 50 opens buildResolutionMenu through submenu, and label
    * 51 starts the camera size probe in selectItem behind a progress box.
    */
   private static Attribute buildCameraMenu() {
      Attribute menu = new Attribute(62, Resources.getString(48), false);
      menu.addChild(-1, Resources.getString(50), (byte)1, null, 0, false, null);
      menu.addChild(-1, Resources.getString(51), (byte)1, null, 0, false, null);
      menu.layout();
      return menu;
   }

   /**
    * Menu of the shared items only; addCommonItems with false adds no separate exit item.
    */
   private Attribute buildMainMenu() {
      Attribute menu = new Attribute(62, Resources.getString(373), false);
      this.addCommonItems(menu, false);
      menu.layout();
      return menu;
   }

   /**
    * Recomputes the tab layout before asking for a full redraw, so paint uses the new layout.
    */
   public final void refreshView() {
      this.itemList.updateLayout();
      this.requestRepaint(Integer.MAX_VALUE);
   }

   /**
    * Clears the image cache, contacts, tabs, room tree and the URL-to-store map in that order.
    */
   public final void clearAll() {
      Resources.clearImageCache();
      this.contactList.clear();
      this.itemList.reset();
      this.roomList.clear();
      cacheMap.clear();
   }

   /**
    * Stops the controller and its ticker before restartSession(true), which opens the wait box and
    * schedules a SessionTask to sign in again.
    */
   public final void resetAndRestart() {
      ChatController.shutdown();
      this.contactList.stopTicker();
      this.restartSession(true);
   }

   /**
    * Synchronized like requestResource, so clearing cannot interleave with a check-and-set there.
    */
   public final synchronized void clearResourceRequest() {
      requestedResource = null;
   }

   /**
    * Empties the menu-extra vectors and the alert queue, so later menus show only their built-in
    * items.
    */
   public final void clearLists() {
      this.updatesMenuExtras.removeAllElements();
      this.contactMenuExtras.removeAllElements();
      this.groupRowMenuExtras.removeAllElements();
      this.settingsMenuExtras.removeAllElements();
      this.roomsMenuExtras.removeAllElements();
      this.privacyMenuExtras.removeAllElements();
      this.privateChatMenuExtras.removeAllElements();
      this.selfMenuExtras.removeAllElements();
      this.alerts.removeAllElements();
      this.groupChatMenuExtras.removeAllElements();
      this.pageTabMenuExtras.removeAllElements();
   }

   /**
    * Vibrates for a fixed 500 ms whatever the argument; an exception from the display is ignored.
    */
   public final void vibrate(int type) {
      try {
         this.midlet.display.vibrate(500);
      } catch(Exception e) {
         ;
      }

   }

   /**
    * Lays the menu out before pushing it, so paint finds it ready; it becomes the top that
    * peekMenu returns and that keys act on.
    */
   public final void addMenu(Attribute menu) {
      menu.layout();
      this.openMenus.addElement(menu);
   }

   /**
    * Passes a row and column change on to itemList.
    */
   public final void updateRow(int row, int column) {
      this.itemList.notifyItem(row, column);
   }

   /**
    * State 1 enables and 2 disables every item by connection; selectItem returns at once for state
    * 2, so offline these items do nothing. The 372 item needs any network flag and any online
    * flag, not necessarily for the same network.
    */
   private static Attribute buildAddMenu() {
      byte state;
      if(!ChatSender.connected) {
         state = 2;
      } else {
         state = 1;
      }

      Attribute menu = new Attribute(62, Resources.getString(12), false);
      menu.addChild(-1, Resources.getString(40), state, null, -1, false, null);
      menu.addChild(-1, Resources.getString(39), state, null, -1, false, null);
      menu.addChild(-1, Resources.getString(15), state, null, -1, false, null);
      if((hasNetworkA || hasNetworkB || hasNetworkC || hasNetworkD || hasNetworkE) && (onNetworkA || onNetworkB || onNetworkC || onNetworkD || onNetworkE)) {
         menu.addChild(-1, Resources.getString(372), state, null, -1, false, null);
      }

      menu.layout();
      return menu;
   }

   /**
    * Locks the vector itself, as peekRequest does; paint later shows the newest request as a
    * dialog.
    */
   public final void pushRequest(Packet packet) {
      synchronized(contactRequests) {
         this.contactRequests.addElement(packet);
      }
   }

   /**
    * Menu type 39 with items 225 and 79 that follow the connection, then the shared items with
    * exit and privacyMenuExtras inserted at their positions.
    */
   private Attribute buildPrivacyMenu() {
      byte state;
      if(!ChatSender.connected) {
         state = 2;
      } else {
         state = 1;
      }

      Attribute menu = new Attribute(39, Resources.getString(110), false);
      menu.addChild(-1, Resources.getString(225), state, null, -1, false, null);
      menu.addChild(-1, Resources.getString(79), state, null, -1, false, null, true);
      this.addCommonItems(menu, true);
      Attribute result = this.appendItems(menu, this.privacyMenuExtras);
      result.layout();
      return result;
   }

   /**
    * Resets the static defaults; run from the static initializer before any instance exists.
    */
   public static void cinitclone() {
      firstRun = true;
      maxLines = 12;
      pictureSize = 25;
      announcementMode = 1;
      emptyText = "";
      smsNumber = "";
   }

   /**
    * Drops every pending startBlinking call at once and stops the blink.
    */
   public final synchronized void resetBlinking() {
      highlightCount = 0;
      animating = false;
   }

   /**
    * Menu for the signed-in user, titled with appSettings entry 1: status message (323), status
    * choice (287) and 210, then the shared items with exit and selfMenuExtras.
    */
   private Attribute buildSelfMenu() {
      byte state;
      if(!ChatSender.connected) {
         state = 2;
      } else {
         state = 1;
      }

      Attribute menu = new Attribute(51, appSettings.getString((short)1), false);
      menu.addChild(-1, Resources.getString(323), state, null, -1, false, null);
      menu.addChild(-1, Resources.getString(287), state, null, -1, true, null);
      menu.addChild(-1, Resources.getString(210), state, null, -1, false, null, true);
      this.addCommonItems(menu, true);
      Attribute result = this.appendItems(menu, this.selfMenuExtras);
      result.layout();
      return result;
   }

   // Deletes every record store whose name starts with "e".
   public final boolean clearRecordStores() {
      // Holds the entryIndex lock for the whole deletion, so getItem cannot reload entries while
      // stores are deleted. A store that fails to delete is skipped; false comes only when listing
      // the stores fails.
      synchronized(entryIndex) {
         this.entryIndex.clear();

         try {
            String[] names = RecordStore.listRecordStores();

            for(int i = 0; i < names.length; ++i) {
               if(names[i].startsWith("e")) {
                  try {
                     RecordStore.deleteRecordStore(names[i]);
                  } catch(Exception e) {
                     ;
                  }
               }
            }

            return true;
         } catch(Exception e) {
            return false;
         }
      }
   }

   /**
    * Contacts menu; the third item shows 360 while offline contacts are hidden and 359 while they
    * are shown, and selectItem flips showOffline for either label.
    */
   private Attribute buildContactsMenu() {
      byte state;
      if(!ChatSender.connected) {
         state = 2;
      } else {
         state = 1;
      }

      Attribute menu = new Attribute(62, Resources.getString(128), false);
      menu.addChild(-1, Resources.getString(12), state, null, -1, true, null);
      menu.addChild(-1, Resources.getString(90), state, null, -1, false, null);
      String label;
      if(!this.contactList.showOffline) {
         label = Resources.getString(360);
      } else {
         label = Resources.getString(359);
      }

      menu.addChild(-1, label, state, null, -1, false, null);
      menu.addChild(-1, Resources.getString(324), state, null, -1, false, null);
      menu.layout();
      return menu;
   }

   /**
    * Sets the global mode and screenId before queuing the dialog, because commandAction reads mode
    * when the dialog is answered. kind goes to the Attribute constructor; callers pass 5 for
    * contact requests, 7 to 9 for alerts, and paint binds soft keys by the dialog's itemType.
    */
   public final void pushDialog(String text, int newMode, String title, int newScreenId, int kind, int style) {
      mode = newMode;
      screenId = newScreenId;
      Attribute menu = new Attribute(kind, title, false, false);
      menu.style = style;
      menu.setText(text);
      this.dialogs.addElement(menu);
   }

   /**
    * Opened by the '#' key and the 9 item; itemList's model is returned as it is, not rebuilt.
    */
   private Attribute buildOpenChatsMenu() {
      return this.itemList.getModel();
   }

   /**
    * Settings menu. The 302 item shows 223 when setting 2 is 1 and 221 otherwise; the 172 item
    * shows the language code after its last '-' (45), so "en-US" shows "US". Items 183, 151 and 48
    * open submenus.
    */
   private Attribute buildSettingsMenu() {
      byte state;
      if(!ChatSender.connected) {
         state = 2;
      } else {
         state = 1;
      }

      Attribute menu = new Attribute(54, Resources.getString(288), false);
      menu.addChild(-1, Resources.getString(235), state, null, -1, true, null);
      menu.addChild(-1, Resources.getString(183), (byte)1, null, -1, true, null);
      menu.addChild(-1, Resources.getString(151), (byte)1, null, -1, true, null);
      String label = Resources.getString(302);
      String value;
      if(getSetting(2) != 1) {
         value = Resources.getString(221);
      } else {
         value = Resources.getString(223);
      }

      menu.addChild(-1, label, (byte)1, value, -1, false, null);
      menu.addChild(-1, Resources.getString(57), (byte)1, null, -1, false, null);
      menu.addChild(-1, Resources.getString(172), (byte)1, appSettings.getString((short)6).substring(appSettings.getString((short)6).lastIndexOf(45) + 1), -1, true, null);
      menu.addChild(-1, Resources.getString(71), state, null, -1, false, null);
      menu.addChild(-1, Resources.getString(48), (byte)1, null, -1, true, null);
      Attribute result = this.appendItems(menu, this.settingsMenuExtras);
      result.layout();
      return result;
   }

   /**
    * Ignores null and any close failure so every finally block can call it unconditionally.
    */
   public static final void closeStore(RecordStore store) {
      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch(Exception e) {
         ;
      }

   }

   /**
    * Maps a network code to a handle type: 2→4, 3→5, 4→6, 6→8, 7→7, and 5 or any other value to 1.
    */
   public static final byte networkToLevel(byte type) {
      switch(type) {
      case 2:
         return 4;
      case 3:
         return 5;
      case 4:
         return 6;
      case 5:
      default:
         return 1;
      case 6:
         return 8;
      case 7:
         return 7;
      }
   }

   /**
    * Inverse of networkToLevel for handle types 4 to 8, e.g. 8→6 and 5→3; any other value,
    * including 1, gives 1. selectItem uses it to turn a private-chat menu tag into the code
    * openPrivateChat expects.
    */
   private static byte levelToNetwork(byte type) {
      switch(type) {
      case 4:
         return 2;
      case 5:
         return 3;
      case 6:
         return 4;
      case 7:
         return 7;
      case 8:
         return 6;
      default:
         return 1;
      }
   }

   /**
    * Deletes session store "32", ignoring a store that does not exist.
    */
   public static final void deleteSessionStore() {
      try {
         RecordStore.deleteRecordStore("32");
      } catch(Exception e) {
         ;
      }

   }

   /**
    * Forgets the remembered pair without touching the canvas, so the next setCommands call with a
    * non-null command removes and re-adds everything; showInputBox needs this because the canvas
    * is left.
    */
   private void clearSoftKeys() {
      this.softKeys[0] = null;
      this.softKeys[1] = null;
   }

   /**
    * Options for the selected call-form item: 118 and 243 always, plus 119 and 279 when the item's
    * label is string 200; 279 is disabled unless some contact row has kind 1.
    */
   private Attribute buildCallOptionsMenu() {
      Attribute menu = new Attribute(43, Resources.getString(70), false);
      menu.addChild(-1, Resources.getString(118), (byte)1, null, -1, false, null);
      if(this.activeWidget.getLabel(this.activeWidget.getSelectedIndex()).equals(Resources.getString(200))) {
         int found = 0;

         menu.addChild(-1, Resources.getString(119), (byte)1, null, -1, false, null);

         // Stops at the first kind-1 profile, so found is only 0 or 1.
         for(int index = 0; index < this.contactList.getCount(); ++index) {
            if(this.contactList.getProfile(index).kind == 1) {
               ++found;
               break;
            }
         }

         if(found <= 0) {
            menu.addChild(-1, Resources.getString(279), (byte)2, null, -1, false, null);
         } else {
            menu.addChild(-1, Resources.getString(279), (byte)1, null, -1, false, null);
         }
      }

      menu.addChild(-1, Resources.getString(243), (byte)1, null, -1, false, null);
      menu.layout();
      return menu;
   }

   /**
    * Builds the photo-source menu and leaves mode equal to type, which the upload in screenCommand
    * and the 131 item in selectItem read later. The capture and file items are disabled when
    * Resources reports no video capture or no file connection, and type 26 gets no 131 item.
    */
   private static Attribute buildPhotoSourceMenu(int type) {
      Attribute menu = null;
      mode = 55;
      switch(type) {
      case 26:
         menu = new Attribute(28, Resources.getString(326), false);
         break;
      case 55:
         menu = new Attribute(28, Resources.getString(55), false);
         break;
      default:
         menu = new Attribute(28, Resources.getString(292), false);
      }

      // mode now records where the photo goes, e.g. 55 after a setDisplayPicture link; OK on
      // screen 45 or 47 passes it to uploadPhoto.
      mode = type;
      byte state;
      if(!Resources.supportsVideoCapture()) {
         state = 2;
      } else {
         state = 1;
      }

      menu.addChild(-1, Resources.getString(130), state, null, -1, false, null);
      if(!Resources.supportsFileConnection()) {
         state = 2;
      } else {
         state = 1;
      }

      menu.addChild(-1, Resources.getString(129), state, null, -1, false, null);
      if(type != 26) {
         menu.addChild(-1, Resources.getString(131), (byte)1, null, -1, false, null);
      }

      menu.layout();
      return menu;
   }

   /**
    * Updates-tab menu: item 332 opens the selected panel entry's address, then the shared items
    * with exit and updatesMenuExtras.
    */
   private Attribute buildUpdatesMenu() {
      byte state;
      if(!ChatSender.connected) {
         state = 2;
      } else {
         state = 1;
      }

      Attribute menu = new Attribute(62, Resources.getString(220), false);
      menu.addChild(-1, Resources.getString(332), state, null, -1, false, null, true);
      this.addCommonItems(menu, true);
      Attribute result = this.appendItems(menu, this.updatesMenuExtras);
      result.layout();
      return result;
   }

   /**
    * Rooms-tab menu built from the selected room-tree item: type 1 gets an open or close label by
    * its open flag, type 2 gets 169 and 358 plus 256 when marked, any other type gets 132. Then
    * come the open-chats item, 270, refresh (91), the main menu and roomsMenuExtras.
    */
   private Attribute buildRoomsMenu() {
      byte state;
      if(!ChatSender.connected) {
         state = 2;
      } else {
         state = 1;
      }

      Attribute menu = new Attribute(10, Resources.getString(66), false);
      Attribute model = this.itemList.getModel();
      Attribute selected;
      if(this.roomList.getCount() > 0) {
         selected = this.roomList.getItemAt(this.roomList.getSelectedIndex());
         if(selected.type != 1) {
            if(selected.type == 2) {
               if(selected.marked) {
                  menu.addChild(-1, Resources.getString(169), state, null, -1, false, null);
                  menu.addChild(-1, Resources.getString(358), state, null, -1, false, null);
                  menu.addChild(-1, Resources.getString(256), state, null, -1, false, null, true);
               } else {
                  menu.addChild(-1, Resources.getString(169), state, null, -1, false, null);
                  menu.addChild(-1, Resources.getString(358), state, null, -1, false, null, true);
               }
            } else {
               menu.addChild(-1, Resources.getString(132), state, null, -1, false, null);
            }
         } else {
            String label;
            if(selected.open) {
               label = Resources.getString(123);
            } else {
               label = Resources.getString(77);
            }

            menu.addChild(-1, label, state, null, -1, false, null, true);
         }
      }

      // The '#' open-chats item appears only when the tab model has children.
      if(model.children.size() != 0) {
         menu.addChild(-1, Resources.getString(9), state, null, -1, true, "#");
      }

      menu.addChild(-1, Resources.getString(270), state, null, -1, false, null);
      menu.addChild(-1, Resources.getString(91), state, null, -1, false, null, true);
      menu.addChild(-1, Resources.getString(373), state, null, -1, true, null);
      selected = this.appendItems(menu, this.roomsMenuExtras);
      selected.layout();
      return selected;
   }

   /**
    * Three toggles read from appSettings entries 5, 8 and 7, each showing 223 for 1 and 221
    * otherwise; selectItem flips the same entries when the menu type is 62. Item 59 empties stored
    * entry 2.
    */
   private static Attribute buildSignInMenu() {
      byte state;
      if(!ChatSender.connected) {
         state = 2;
      } else {
         state = 1;
      }

      Attribute menu = new Attribute(62, Resources.getString(183), false);
      String firstLabel = Resources.getString(27);
      String firstValue;
      if(appSettings.getInteger((short)5).intValue() == 1) {
         firstValue = Resources.getString(223);
      } else {
         firstValue = Resources.getString(221);
      }

      menu.addChild(-1, firstLabel, state, firstValue, -1, false, null);
      String secondLabel = Resources.getString(252);
      String secondValue;
      if(appSettings.getInteger((short)8).intValue() != 1) {
         secondValue = Resources.getString(221);
      } else {
         secondValue = Resources.getString(223);
      }

      menu.addChild(-1, secondLabel, state, secondValue, -1, false, null);
      String thirdLabel = Resources.getString(184);
      String thirdValue;
      if(appSettings.getInteger((short)7).intValue() != 1) {
         thirdValue = Resources.getString(221);
      } else {
         thirdValue = Resources.getString(223);
      }

      menu.addChild(-1, thirdLabel, state, thirdValue, -1, false, null);
      menu.addChild(-1, Resources.getString(59), state, null, -1, false, null);
      menu.layout();
      return menu;
   }

   /**
    * Opens the input box in mode 54 with string 162 as its initial text; answerTextBox then passes
    * the text to sendStatus as a status message.
    */
   private void showStatusMessageInput() {
      this.showInputBox(Resources.getString(323), Resources.getString(162), 320, TextField.ANY, 54);
   }

   /**
    * Lists each network whose flag is set, tagged 85 to 89, which selectItem turns into
    * promptStage and a network menu. The top item is 294 when no network is online, which starts
    * the sign-in chain, or 295, which signs out every online network. With no network flagged the
    * add-account menu is returned instead.
    */
   private Attribute buildImAccountsMenu() {
      Attribute menu = new Attribute(27, Resources.getString(188), false);
      if(hasNetworkA || hasNetworkB || hasNetworkC || hasNetworkD || hasNetworkE) {
         if(!onNetworkA && !onNetworkB && !onNetworkC && !onNetworkD && !onNetworkE) {
            menu.addChild(-1, Resources.getString(294), (byte)1, null, -1, false, null);
         } else {
            menu.addChild(-1, Resources.getString(295), (byte)1, null, -1, false, null);
         }
      }

      if(hasNetworkA) {
         menu.addChild(-1, Resources.getString(206), (byte)1, null, 85, true, null);
      }

      if(hasNetworkB) {
         menu.addChild(-1, Resources.getString(344), (byte)1, null, 86, true, null);
      }

      if(hasNetworkC) {
         menu.addChild(-1, Resources.getString(141), (byte)1, null, 87, true, null);
      }

      if(hasNetworkD) {
         menu.addChild(-1, Resources.getString(18), (byte)1, null, 88, true, null);
      }

      if(hasNetworkE) {
         menu.addChild(-1, Resources.getString(363), (byte)1, null, 89, true, null);
      }

      if(menu.children.size() > 0) {
         // The extra entry is left out only when every notice type is present.
         if(!hasNetworkA || !hasNetworkB || !hasNetworkC || !hasNetworkD || !hasNetworkE) {
            menu.addChild(-1, Resources.getString(14), (byte)1, null, -1, true, null);
         }
      } else {
         menu = buildAddAccountMenu(false, Resources.getString(14));
      }

      menu.layout();
      return menu;
   }

   /**
    * Account menu; every item follows the connection, and 287, 55 and 92 open submenus through
    * submenu.
    */
   private static Attribute buildMyAccountMenu() {
      byte state;
      if(ChatSender.connected) {
         state = 1;
      } else {
         state = 2;
      }

      Attribute menu = new Attribute(62, Resources.getString(190), false);
      menu.addChild(-1, Resources.getString(210), state, null, -1, false, null);
      menu.addChild(-1, Resources.getString(374), state, null, -1, false, null);
      menu.addChild(-1, Resources.getString(287), state, null, -1, true, null);
      menu.addChild(-1, Resources.getString(55), state, null, -1, true, null);
      menu.addChild(-1, Resources.getString(371), state, null, -1, false, null);
      menu.addChild(-1, Resources.getString(209), state, null, -1, false, null);
      menu.addChild(-1, Resources.getString(54), state, null, -1, false, null);
      menu.addChild(-1, Resources.getString(92), state, null, -1, true, null);
      menu.layout();
      return menu;
   }

   /**
    * Menu for a group row, titled with the row's url: the first item toggles expansion by
    * profile.expanded, 139 renames through an input box in mode 139, and 136 deletes the group.
    */
   private Attribute buildGroupRowMenu(Profile profile) {
      byte state;
      if(ChatSender.connected) {
         state = 1;
      } else {
         state = 2;
      }

      Attribute menu = new Attribute(2, profile.url, false);
      if(profile.expanded) {
         menu.addChild(-1, Resources.getString(123), (byte)1, null, -1, false, null);
      } else {
         menu.addChild(-1, Resources.getString(77), (byte)1, null, -1, false, null);
      }

      menu.addChild(-1, Resources.getString(139), state, null, -1, false, null);
      menu.addChild(-1, Resources.getString(136), state, null, -1, false, null, true);
      this.addCommonItems(menu, true);
      Attribute result = this.appendItems(menu, this.groupRowMenuExtras);
      result.layout();
      return result;
   }

	/**
	 * Options for the current chat tab, by chat type 3, 2 or other. Items tagged 100 to 106, or
	 * with a handle type, carry data that selectItem reads; '*' and '#' are shown beside items
	 * whose actions leyPressed also gives those keys. Only some branches set extras, and
	 * appendItems ignores null.
	 */
	private Attribute buildChatTabMenu() {
		Vector extras = null;
		Attribute chat = itemList.getChat(itemList.selectedIndex);
		Attribute menu = new Attribute(29, Resources.getString(191), false);
		menu.addChild(-1, Resources.getString(342), (byte) 1, null, -1, false, null, true);
		if (chat.getChatType() != 3) {
			if (chat.getChatType() == 2) {
				menu.setTitle(Resources.getString(135));
				if (chat.getHandleType() == 1) {
					menu.addChild(-1, Resources.getString(330), (byte) 1, null, 102, true, "*");
				}
				// Invite (16) is tagged with the chat's handle type and offered for handle type 1
				// always, and for 4, 6, 8, 5 and 7 only when the matching canInviteOnNetwork flag
				// is set.
				if ((chat.getHandleType() == 1) || ((chat.getHandleType() == 4) && canInviteOnNetworkA)
						|| ((chat.getHandleType() == 6) && canInviteOnNetworkB) || ((chat.getHandleType() == 8) && canInviteOnNetworkC)
						|| ((chat.getHandleType() == 5) && canInviteOnNetworkD) || ((chat.getHandleType() == 7) && canInviteOnNetworkE)) {
					menu.addChild(-1, Resources.getString(16), (byte) 1, null, chat.getHandleType(), true, null);
					menu.addChild(-1, Resources.getString(237), (byte) 1, null, 101, true, null);
					menu.addChild(-1, Resources.getString(157), (byte) 1, null, 103, true, null);
				}
				menu.addChild(-1, Resources.getString(292), (byte) 1, null, -1, true, null);
				if (chat.getHandleType() == 1) {
					menu.addChild(-1, Resources.getString(133), (byte) 1, null, 100, true, null);
					menu.addChild(-1, Resources.getString(32), (byte) 1, null, 105, true, null);
					menu.addChild(-1, Resources.getString(259), (byte) 1, null, -1, false, null);
					menu.addChild(-1, Resources.getString(45), (byte) 1, null, 106, true, null, true);
				}
				extras = groupChatMenuExtras;
			} else {
				menu.setTitle(Resources.getString(237));
				if (chat.getHandleType() == 1) {
					menu.addChild(-1, Resources.getString(329), (byte) 1, null, -1, false, null);
				}
				if ((chat.getHandleType() == 1) || ((chat.getHandleType() == 4) && canInviteOnNetworkA)
						|| ((chat.getHandleType() == 6) && canInviteOnNetworkB) || ((chat.getHandleType() == 8) && canInviteOnNetworkC)
						|| ((chat.getHandleType() == 5) && canInviteOnNetworkD) || ((chat.getHandleType() == 7) && canInviteOnNetworkE)) {
					menu.addChild(-1, Resources.getString(16), (byte) 1, null, chat.getHandleType(), true, null);
				}
				if (chat.getHandleType() == 1) {
					menu.addChild(-1, Resources.getString(292), (byte) 1, null, -1, true, null);
				} else {
					menu.addChild(-1, Resources.getString(292), (byte) 1, null, -1, true, null, true);
				}
				// Private chats with handle type 1 also get 133, 32 and 45 and the private-chat
				// extras; other handle types keep extras null.
				if (chat.getHandleType() == 1) {
					menu.addChild(-1, Resources.getString(133), (byte) 1, null, 100, false, null);
					menu.addChild(-1, Resources.getString(32), (byte) 1, null, -1, false, null);
					menu.addChild(-1, Resources.getString(45), (byte) 1, null, -1, false, null, true);
					extras = privateChatMenuExtras;
				}
			}
		} else {
			// Chat type 3 is titled with the chat's name and gets the full tagged set, including
			// 358 and 267, and the extras for that type.
			menu.setTitle(chat.name);
			menu.addChild(-1, Resources.getString(330), (byte) 1, null, 102, true, "*");
			menu.addChild(-1, Resources.getString(237), (byte) 1, null, 101, true, null);
			menu.addChild(-1, Resources.getString(157), (byte) 1, null, 103, true, null);
			menu.addChild(-1, Resources.getString(133), (byte) 1, null, 100, true, null);
			menu.addChild(-1, Resources.getString(171), (byte) 1, null, 104, true, null);
			menu.addChild(-1, Resources.getString(32), (byte) 1, null, 105, true, null);
			menu.addChild(-1, Resources.getString(259), (byte) 1, null, -1, false, null);
			menu.addChild(-1, Resources.getString(45), (byte) 1, null, 106, true, null);
			menu.addChild(-1, Resources.getString(358), (byte) 1, null, -1, false, null);
			menu.addChild(-1, Resources.getString(267), (byte) 1, null, -1, false, null, true);
			extras = roomChatMenuExtras;
		}
		// Common tail for every chat type: open chats, 194 (which selectItem turns into screen 7),
		// the main menu and 75 (which closes the tab).
		menu.addChild(-1, Resources.getString(9), (byte) 1, null, -1, true, "#");
		if (chat.getChatType() == 3) {
			menu.addChild(-1, Resources.getString(270), (byte) 1, null, -1, false, null);
		}
		menu.addChild(-1, Resources.getString(194), (byte) 1, null, -1, false, null, true);
		menu.addChild(-1, Resources.getString(373), (byte) 1, null, -1, true, null);
		menu.addChild(-1, Resources.getString(75), (byte) 1, null, -1, false, null);
		Attribute result = appendItems(menu, extras);
		result.layout();
		return result;
	}

	/**
	 * Adds bit 16 while a progress or loader box exists so paint redraws it, then ORs in the
	 * caller's bits and copies the total into requestedFlags. E.g. requestRepaint(2) with the
	 * loader up leaves 18 in repaintFlags.
	 */
	public final void requestRepaint(int flags) {
		if ((progress != null) || (loader != null)) {
			repaintFlags |= 0x10;
		}
		repaintFlags |= flags;
		requestedFlags |= repaintFlags;

		repaint();
	}

	/**
	 * Uses the baseline position when it exceeds 4 px and the full font height otherwise, e.g.
	 * baseline 11 on a 14 px font gives 11.
	 */
	public static int getLineHeight(Graphics graphics) {
		if (graphics.getFont().getBaselinePosition() > 4) {
			return graphics.getFont().getBaselinePosition();
		}
		return graphics.getFont().getHeight();
	}

	/**
	 * True only for a non-null, non-empty string.
	 */
	private static boolean hasText(TextBox inputBox) {
		if ((inputBox.getString() != null) && (inputBox.getString().length() > 0)) {
			return true;
		}
		return false;
	}

	// Drops a trailing NUL character from input with constraint mode 3.
	private void trimInput() {
		// Constraint 3 is TextField.PHONENUMBER; only then is a final '\000' cut off, one
		// character at most.
		if ((inputBox.getConstraints() == 3) && (inputBox.getString().length() > 0)
				&& (inputBox.getString().charAt(inputBox.getString().length() - 1) == '\000')) {
			inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
		}
	}

	/**
	 * Removes first so the clear command is never added twice when enable is true.
	 */
	public final void setExtraCommand(boolean enable) {
		messageBox.removeCommand(clearCommand);
		if (enable) {
			messageBox.addCommand(clearCommand);
		}
	}

	/**
	 * Only one resource is asked for at a time and only while connected; paint on screen 7 calls
	 * this for a grid keyword that has no entry yet.
	 */
	public final synchronized void requestResource(String name, int index) {
		if ((requestedResource == null) && (ChatSender.connected)) {
			requestedResource = name;
			chatSender.requestResource(name, index);
		}
	}

	/**
	 * Shows a progress box with string 170 unless send is true; ChatSender.joinRoom always
	 * receives false.
	 */
	public final void joinRoom(String text, boolean send) {
		if (!send) {
			startRequest(Resources.getString(170));
		}
		chatSender.joinRoom(text, false);
	}

	/**
	 * Does nothing while request 922 is still pending. A null presence type sends statusMessage;
	 * otherwise the presence code is sent and statusMessage is not used.
	 */
	public final void sendStatus(String presenceType, String statusMessage) {
		if (!chatSender.isPending((short) 922)) {
			if (presenceType == null) {
				chatSender.setStatusMessage(statusMessage);
			} else {
				chatSender.setStatus(presenceType);
			}
		}
	}

	/**
	 * Changes the shown value of the first child of the top menu whose key matches; nothing
	 * changes when none matches.
	 */
	private void updateItemValue(String key, String newValue) {
		Attribute attribute = (Attribute) openMenus.elementAt(openMenus.size() - 1);
		for (int i = 0; i < attribute.children.size(); i++) {
			if (((Attribute) attribute.children.elementAt(i)).key.equals(key)) {
				((Attribute) attribute.children.elementAt(i)).value = newValue;
				break;
			}
		}
	}

	// Inserts each item at its stored position, or at the end when that position is past the last child.
	private static Attribute appendItems(Attribute attribute, Vector items) {
		// Items go in vector order, so an earlier insert shifts later ones. E.g. three children
		// and positions 5 then 1: the first lands at index 3, the end, the second at index 1,
		// leaving five children. Each is enabled and carries the stored key and tag.
		if ((items != null) && (items.size() > 0)) {
			for (int i = 0; i < items.size(); i++) {
				Attribute item = (Attribute) items.elementAt(i);
				if (attribute.children.size() != 0) {
					if (item.position > attribute.children.size() - 1) {
						attribute.insertChild(-1, attribute.children.size(), item.key, (byte) 1, null, item.tag,
								false, null, false);
					} else {
						attribute.insertChild(-1, item.position, item.key, (byte) 1, null, item.tag, false, null,
								false);
					}
				} else {
					attribute.insertChild(-1, 0, item.key, (byte) 1, null, item.tag, false, null, false);
				}
			}
		}
		return attribute;
	}

	/**
	 * Reads setting settingId, loading store "49" on first use. A missing entry gets a default
	 * that is added to the in-memory packet only; storeSetting is what writes the store. E.g. 12
	 * gives 12, 5 follows hasNetworkB, 10 and 15 give 2, the listed ids give 0 and any other id
	 * gives 1.
	 */
	public static int getSetting(int settingId) {
		if (settings == null) {
			loadCurrentSetting();
		}
		int value = 1;
		if (settings.getInteger((short) settingId) == null) {
			switch (settingId) {
			case 5:
				value = hasNetworkB ? 1 : 0;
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
			settings.addEntry(new Attribute((short) settingId, value));
		} else {
			value = settings.getInteger((short) settingId).intValue();
		}
		return value;
	}

	/**
	 * Keeps the event id and timestamp as text in idText and cachedText and queues packet 420
	 * carrying both on resources.
	 */
	public final void storeSession(int eventId, long timestamp) {
		idText = eventId + "";
		cachedText = timestamp + "";

		Packet packet = new Packet((short) 420);
		packet.addEntry(new Attribute((short) 1, eventId));
		packet.addEntry(new Attribute((short) 2, timestamp));
		resources.enqueue(packet);
	}

	/**
	 * Saves the text of every open room-tree item, each followed by one space, e.g. "a b ",
	 * through Resources.saveString; an empty string when none is open.
	 */
	public final void saveOpenCategories() {
		Vector items = roomList.getChildren();
		String clipboard = "";
		for (int i = 0; i < items.size(); i++) {
			Attribute item = (Attribute) items.elementAt(i);
			if (item.open) {
				if (clipboard.length() > 0) {
					clipboard = clipboard + item.text + " ";
				} else {
					clipboard = item.text + " ";
				}
			}
		}
		Resources.saveString(clipboard);
	}

	/**
	 * Group picker: one item per group, tagged with its parentId, which selectItem's type-8 branch
	 * passes to addContact; mode 33 adds item 218 at the top.
	 */
	private Attribute buildGroupMenu(String label, boolean value2) {
		Attribute attribute = new Attribute(8, label, false);
		if (mode == 33) {
			attribute.addChild(-1, Resources.getString(218), (byte) 1, null, -1, false, null);
		}
		Vector vector = contactList.getGroups();
		for (int i = 0; i < vector.size(); i++) {
			attribute.addChild(-1, ((Profile) vector.elementAt(i)).url, (byte) 1, null,
					((Profile) vector.elementAt(i)).parentId, false, null);
		}
		attribute.layout();
		return attribute;
	}

	/**
	 * Four presence choices tagged 1, 4, 3 and 99, with "*" beside the current presence;
	 * selectItem moves the mark and sends the chosen tag.
	 */
	private Attribute buildStatusMenu() {
		Attribute attribute = new Attribute(9, Resources.getString(234), false);
		attribute.addChild(8, Resources.getString(224), (byte) 1,
				presence == 1 ? "*" : null, 1, false, null);
		attribute.addChild(9, Resources.getString(28), (byte) 1,
				presence == 4 ? "*" : null, 4, false, null);
		attribute.addChild(10, Resources.getString(35), (byte) 1,
				presence == 3 ? "*" : null, 3, false, null);
		attribute.addChild(11, Resources.getString(26), (byte) 1,
				presence == 99 ? "*" : null, 99, false, null);
		attribute.layout();
		return attribute;
	}

	/**
	 * showTime shows 147 when on and 293 when off; fontSize shows 293 for size 1 and 147
	 * otherwise.
	 */
	private Attribute buildDisplayMenu() {
		Attribute attribute = new Attribute(62, Resources.getString(151), false);
		attribute.addChild(-1, Resources.getString(240), (byte) 1,
				showTime ? Resources.getString(147) : Resources.getString(293), -1, false, null);
		attribute.addChild(-1, Resources.getString(112), (byte) 1,
				fontSize == 1 ? Resources.getString(293) : Resources.getString(147), -1, false, null);
		attribute.layout();
		return attribute;
	}

	/**
	 * One item per probed size, tagged 0 to 8, with "*" beside setting 8. A size is disabled
	 * unless the camera probe stored 1 for it; item 0 (string 49) is always enabled. Choosing one
	 * stores its tag as setting 8.
	 */
	private static Attribute buildResolutionMenu() {
		int currentResolution = getSetting(8);
		Attribute attribute = new Attribute(36, Resources.getString(50), false);
		attribute.addChild(-1, Resources.getString(49), (byte) 1, currentResolution == 0 ? "*" : null, 0, false, null);
		attribute.addChild(-1, "120x160", (byte) (readSizeSupport(1) == 0 ? 2 : 1),
				currentResolution == 1 ? "*" : null, 1, false, null);
		attribute.addChild(-1, "240x320", (byte) (readSizeSupport(2) == 0 ? 2 : 1),
				currentResolution == 2 ? "*" : null, 2, false, null);
		attribute.addChild(-1, "288x352", (byte) (readSizeSupport(3) == 0 ? 2 : 1),
				currentResolution == 3 ? "*" : null, 3, false, null);
		attribute.addChild(-1, "480x640", (byte) (readSizeSupport(4) == 0 ? 2 : 1),
				currentResolution == 4 ? "*" : null, 4, false, null);
		attribute.addChild(-1, "160x120", (byte) (readSizeSupport(5) == 0 ? 2 : 1),
				currentResolution == 5 ? "*" : null, 5, false, null);
		attribute.addChild(-1, "320x240", (byte) (readSizeSupport(6) == 0 ? 2 : 1),
				currentResolution == 6 ? "*" : null, 6, false, null);
		attribute.addChild(-1, "352x288", (byte) (readSizeSupport(7) == 0 ? 2 : 1),
				currentResolution == 7 ? "*" : null, 7, false, null);
		attribute.addChild(-1, "640x480", (byte) (readSizeSupport(8) == 0 ? 2 : 1),
				currentResolution == 8 ? "*" : null, 8, false, null);
		attribute.layout();
		return attribute;
	}

	/**
	 * Offers one item per handle the contact has with a status other than 99, tagged with the
	 * handle type; types other than 1 also need their network online.
	 */
	private static Attribute buildPrivateChatMenu(Profile profile) {
		Attribute attribute = new Attribute(25, Resources.getString(237), false);
		if ((profile.type1Handle != null) && (profile.type1Status != 99)) {
			attribute.addChild(-1, Resources.getString(63), (byte) 1, null, 1, false, null);
		}
		if ((onNetworkA) && (profile.type4Handle != null) && (profile.type4Status != 99)) {
			attribute.addChild(-1, Resources.getString(64), (byte) 1, null, 4, false, null);
		}
		if ((onNetworkB) && (profile.type6Handle != null) && (profile.type6Status != 99)) {
			attribute.addChild(-1, Resources.getString(68), (byte) 1, null, 6, false, null);
		}
		if ((onNetworkC) && (profile.type8Handle != null) && (profile.type8Status != 99)) {
			attribute.addChild(-1, Resources.getString(62), (byte) 1, null, 8, false, null);
		}
		if ((onNetworkD) && (profile.type5Handle != null) && (profile.type5Status != 99)) {
			attribute.addChild(-1, Resources.getString(61), (byte) 1, null, 5, false, null);
		}
		if ((onNetworkE) && (profile.type7Handle != null) && (profile.type7Status != 99)) {
			attribute.addChild(-1, Resources.getString(362), (byte) 1, null, 7, false, null);
		}
		attribute.layout();
		return attribute;
	}

	/**
	 * Offline menu: 242, which selectItem turns into chatSender.reconnect, is disabled while
	 * chatSender.offline is set; 121 exits.
	 */
	private Attribute buildOfflineMenu() {
		Attribute attribute = new Attribute(1, Resources.getString(191), false);
		attribute.addChild(-1, Resources.getString(242), (byte) (chatSender.offline ? 2 : 1), null, -1, false, null,
				true);
		attribute.addChild(-1, Resources.getString(121), (byte) 1, null, -1, false, null);
		attribute.layout();
		return attribute;
	}

	/**
	 * Page-tab menu; 73 follows the focused link and appears only when allowSelection, which
	 * screenCommand passes as "the page has a focus".
	 */
	private Attribute buildPageTabMenu(boolean allowSelection) {
		Attribute attribute = new Attribute(46, Resources.getString(191), false);
		if (allowSelection) {
			attribute.addChild(-1, Resources.getString(73), (byte) 1, null, -1, false, null, true);
		}
		attribute.addChild(-1, Resources.getString(288), (byte) 1, null, -1, false, null, true);
		attribute.addChild(-1, Resources.getString(373), (byte) 1, null, -1, true, null);
		attribute.addChild(-1, Resources.getString(76), (byte) 1, null, -1, false, null);
		Attribute attribute1 = appendItems(attribute, pageTabMenuExtras);
		attribute1.layout();
		return attribute1;
	}

	/**
	 * Lists the networks whose flag is not set, tagged 85 to 89; the caption is used as the title.
	 */
	private static Attribute buildAddAccountMenu(boolean isSearch, String caption) {
		Attribute attribute = new Attribute(27, caption, false);
		if (!hasNetworkA) {
			attribute.addChild(-1, Resources.getString(206), (byte) 1, null, 85, false, null);
		}
		if (!hasNetworkB) {
			attribute.addChild(-1, Resources.getString(344), (byte) 1, null, 86, false, null);
		}
		if (!hasNetworkC) {
			attribute.addChild(-1, Resources.getString(141), (byte) 1, null, 87, false, null);
		}
		if (!hasNetworkD) {
			attribute.addChild(-1, Resources.getString(18), (byte) 1, null, 88, false, null);
		}
		if (!hasNetworkE) {
			attribute.addChild(-1, Resources.getString(363), (byte) 1, null, 89, false, null);
		}
		attribute.layout();
		return attribute;
	}

	/**
	 * Appends the shared items; all follow the connection except exit (121), which only the
	 * addReturn form adds, always enabled, with the separator flag moved onto 145.
	 */
	private static Attribute addCommonItems(Attribute parent, boolean addReturn) {
		byte enabled = (byte) (ChatSender.connected ? 1 : 2);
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

	/**
	 * Prepares and shows inputBox. The maximum size is set before the text because a TextBox
	 * rejects a string longer than its maximum; a prompt that is too long is dropped instead. A
	 * constraints value the device refuses is ignored. Soft-key memory is cleared and mode set, so
	 * answerTextBox knows what the text is for.
	 */
	public final void showInputBox(String title, String prompt, int maxLength, int constraints, int mode) {
		inputBox.setTitle(title);
		inputBox.setString(null);
		try {
			inputBox.setConstraints(constraints);
		} catch (Exception exception) {
		}
		inputBox.setMaxSize(maxLength);
		if ((prompt != null) && (prompt.length() > maxLength)) {
			inputBox.setString(null);
		} else {
			inputBox.setString(prompt);
		}
		clearSoftKeys();
		MainCanvas.mode = mode;
		display.setCurrent(inputBox);
		activeCommand = okCommand;
	}

	/**
	 * Rebuilds the grid in allKeywords order. Indexed keywords use their image, or the first frame
	 * for type 3; keywords with no entry get a cell with only their name. Indexed entries of other
	 * types add no cell.
	 */
	private void refreshEmoticons() {
		emoticonGrid.clear();
		for (int i = 0; i < allKeywords.size(); i++) {
			if (entryIndex.containsKey(allKeywords.elementAt(i).toString())) {
				Attribute attribute = (Attribute) entryIndex.get(allKeywords.elementAt(i).toString());
				switch (attribute.type) {
				case 1:
				case 0:
				case 2:
					emoticonGrid.addChild(new Attribute(attribute.source, attribute.id, attribute.image));
					break;
				case 3:
					emoticonGrid.addChild(new Attribute(attribute.source, attribute.id, attribute.frames[0]));
					break;
				case 4:
					emoticonGrid.addChild(new Attribute(attribute.source, attribute.id, attribute.image));
					break;
				}
			} else {
				emoticonGrid.addChild(new Attribute(null, allKeywords.elementAt(i).toString(), null));
			}
		}
	}

	/**
	 * Rebuilds editMenu with one cell per index in filteredItems.
	 */
	public final void refreshPinned() {
		editMenu.clear();
		for (int i = 0; i < filteredItems.size(); i++) {
			int index = ((Integer) filteredItems.elementAt(i)).intValue();
			editMenu.addChild(new Attribute(index));
		}
	}

	/**
	 * Drops pending 713 and 716 requests so new ones can be sent, then for each open room-tree
	 * item clears its children and asks for its state again.
	 */
	public final void refreshRooms() {
		chatSender.removePending((short) 713);
		chatSender.removePending((short) 716);
		Vector items = roomList.getOpenItems();
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				roomList.removeChildren(((Attribute) items.elementAt(i)).itemId);   // the answer lists them again
				chatSender.setItemState(((Attribute) items.elementAt(i)).text, (byte) 1);
			}
		}
	}

	/**
	 * Keeps every supported content type containing "audio", e.g. "audio/amr"; Manager with a null
	 * protocol lists types for all protocols.
	 */
	public final void findAudioTypes() {
		String[] types = Manager.getSupportedContentTypes(null);
		audioTypes = new Vector();
		for (int i = 0; i < types.length; i++) {
			if (types[i].indexOf("audio") >= 0) {
				audioTypes.addElement(types[i]);
			}
		}
	}

	/**
	 * Touches the canvas commands only when the pair changed, removing all known ones first; the
	 * pair is remembered either way.
	 */
	private void setCommands(Command left, Command right) {
		if ((softKeys[0] != left) || (softKeys[1] != right)) {
			removeAllCommands();
			if (left != null) {
				addCommand(left);
			}
			if (right != null) {
				addCommand(right);
			}
		}
		softKeys[0] = left;
		softKeys[1] = right;
	}

	/**
	 * Looks up an entry under the index lock; a String value is an alias followed once to the id
	 * it names, so alias a → "b" → the entry of "b". A miss falls back to Resources.loadItem, and
	 * a loaded entry is registered without being saved again.
	 */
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

	/**
	 * Registers an image entry of type 1 under key and adds it to the grid, both under the
	 * entryIndex lock.
	 */
	public final void addImage(String key, Image image) {
		synchronized (entryIndex) {
			entryIndex.put(key, new Attribute(1, key, null, Resources.getString(218), image, null, null));
			emoticonGrid.addProperty(Resources.getString(218), image, key);
		}
	}

	/**
	 * Returns the newest request without removing it, or null when none is queued.
	 */
	private Packet peekRequest() {
		synchronized (contactRequests) {
			if (contactRequests.size() > 0) {
				return (Packet) contactRequests.elementAt(contactRequests.size() - 1);
			}
			return null;
		}
	}

	/**
	 * Top dialog, or null.
	 */
	private Attribute peekDialog() {
		synchronized (dialogs) {
			if (!dialogs.isEmpty()) {
				return (Attribute) dialogs.lastElement();
			}
			return null;
		}
	}

	/**
	 * Top menu, or null; paint and every key and command handler act on this one.
	 */
	public final Attribute peekMenu() {
		synchronized (openMenus) {
			if (!openMenus.isEmpty()) {
				return (Attribute) openMenus.lastElement();
			}
			return null;
		}
	}

	/**
	 * Removes the top menu, if there is one.
	 */
	private void popMenu() {
		synchronized (openMenus) {
			if (!openMenus.isEmpty()) {
				openMenus.removeElementAt(openMenus.size() - 1);
			}
		}
	}

    public final void popDialog() {
        synchronized (dialogs) {
            if (!dialogs.isEmpty()) {
                dialogs.removeElementAt(dialogs.size() - 1);
            }
        }
    }

    /**
     * Empties the whole stack, returning to the screen beneath.
     */
    public final void closeMenus() {
        synchronized (openMenus) {
            openMenus.removeAllElements();
        }
    }

    /**
     * Closes under the box's own lock, the lock paint holds while drawing it, so a draw in
     * progress finishes first.
     */
    public final void releaseLoader() {
        if (loader != null) {
            synchronized (loader) {
                loader.close();
                loader = null;
            }
        }
    }

    /**
     * Same pattern for the progress box; paint reads the field once and locks that object.
     */
    public final void releaseRequest() {
        if (progress != null) {
            synchronized (progress) {
                progress.close();
                progress = null;
            }
        }
    }

    /**
     * Counts the request and, on the first one, notifies the run thread, which waits on this
     * canvas, so blinking starts at once.
     */
    public final void startBlinking() {
        synchronized (this) {
            highlightCount++;
            if (!animating) {
                animating = true;
                try {
                    notify();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Blinking stops when the count drops to zero or below; the run loop then goes back to
     * waiting.
     */
    public final void stopBlinking() {
        synchronized (this) {
            highlightCount--;
            if (highlightCount <= 0) {
                animating = false;
            }
        }
    }

    /**
     * Removes the newest request, the one peekRequest returned.
     */
    private void popRequest() {
        synchronized (this) {
            contactRequests.removeElementAt(contactRequests.size() - 1);
        }
    }

    /**
     * Wakes the run thread out of wait(30000) so it sees a flag that was just set.
     */
    public final void wakeUp() {
        synchronized (this) {
            try {
                notify();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens the store, creating it when missing, and returns record 1 as text; null when the store
     * is empty or anything fails. run uses it on store "25" to choose between the login form and
     * the setup form.
     */
    public static String readFirstRecord(String storeName) {
        String record = null;
        RecordStore theStore = null;
        try {
            theStore = RecordStore.openRecordStore(storeName, true);
            if (theStore.getNumRecords() != 0) {
                record = new String(theStore.getRecord(1));
            }
        } catch (Exception e) {
        } finally {
            closeStore(theStore);
        }
        return record;
    }

    /**
     * Record 1 or 2 of session store "32", as saveSession wrote them; null when the store is empty
     * or unreadable.
     */
    private static String readSessionRecord(int recordId) {
        String record = null;
        RecordStore theStore = null;
        try {
            theStore = RecordStore.openRecordStore("32", true);
            if (theStore.getNumRecords() != 0) {
                record = new String(theStore.getRecord(recordId));
            }
        } catch (Exception e) {
        } finally {
            closeStore(theStore);
        }
        return record;
    }

    /**
     * True when store "37" holds no readable key, or a key equal to appSettings entry 1;
     * loadConfig deletes the stored config when this is false.
     */
    public static boolean isConfigForUser() {
        String storedKey = null;
        RecordStore theStore = null;
        try {
            theStore = RecordStore.openRecordStore("37", false);

            String record = new String(theStore.getRecord(1));
            storedKey = record;
        } catch (Exception e) {
        } finally {
            closeStore(theStore);
        }
        // a stored key has to match the key in the current settings
        if (storedKey != null
                && (appSettings.getString((short) 1) == null
                        || !appSettings.getString((short) 1).equals(storedKey))) {
            return false;
        }
        return true;
    }

    /**
     * Record 2 of the named image store as a number: the time the image was stored or last read.
     * Any failure gives 0, which sorts that image as oldest in evictOldestImages.
     */
    private static long readStoredLong(String key) {
        RecordStore theStore = null;
        try {
            theStore = RecordStore.openRecordStore(key, false);
            String record = new String(theStore.getRecord(2));
            return Long.parseLong(record);
        } catch (Exception e) {
        } finally {
            closeStore(theStore);
        }
        return 0;
    }

    /**
     * Builds a new Profile with field 57 set to userValue when given and field 1 to message,
     * closes the menus and opens the call form with it.
     */
    private void startCall(String userValue, String message) {
        Profile contact = new Profile(userValue, 1, 1, 0);
        if (userValue != null) {
            contact.setField(57, userValue);
        }
        contact.setField(1, message);
        closeMenus();
        showCallForm(contact);
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Opens a chat tab for handle message on network code utype, reusing the selected contact only
     * when it is kind 1 and its type-1 handle equals message with utype 1.
     */
    private void openPrivateChat(String message, byte utype) {
        // the selected contact with this handle is the chat's own, with its row id and name
        Profile contact = contactList.getProfile(contactList.getSelection());
        // Any other case gets a new Profile built from the handle.
        if (contact == null || contact.kind != 1 || utype != 1 || !message.equals(contact.type1Handle))
            contact = new Profile(message, 1, 1, 0);
        // Each code stores the handle in its own profile field and opens a tab of the matching
        // kind: 6→8, 2→4, 3→5, 4→6, 7→7, anything else 1. These are networkToLevel's pairs, so a
        // menu tag that went through levelToNetwork comes back as the same kind.
        switch (utype) {
            case 6:
                contact.setField(79, message);
                itemList.addItem(contact, 8, 1);
                break;
            case 2:
                contact.setField(59, message);
                itemList.addItem(contact, 4, 1);
                break;
            case 3:
                contact.setField(77, message);
                itemList.addItem(contact, 5, 1);
                break;
            case 4:
                contact.setField(75, message);
                itemList.addItem(contact, 6, 1);
                break;
            case 7:
                contact.setField(81, message);
                itemList.addItem(contact, 7, 1);
                break;
            default:
                contact.setField(57, message);
                itemList.addItem(contact, 1, 1);
                break;
        }
        closeMenus();
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Selects the kind-2 tab, or adds it and asks for updates, then stores setting 17 as 1.
     */
    private void openUpdatesTab() {
        int idx = itemList.findTabByType(2);
        if (idx == -1) {
            itemList.addItem(2, null, null, true);
            chatSender.requestUpdates((byte) 1);
        } else {
            itemList.selectTab(idx);
        }
        storeSetting(17, 1);
        closeMenus();
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Creates and starts a progress box and shows the canvas. Style 4 requests only bit 16, so
     * just the box is drawn, and paint binds Cancel only for other styles, so a style-4 box has no
     * soft key.
     */
    private synchronized void startTask(int formStyle, String description) {
        progress = new Form2(this, formStyle, description);
        display.setCurrent(this);
        if (formStyle != 4) {
            requestRepaint(Integer.MAX_VALUE);
        } else {
            requestRepaint(16);
        }
        progress.start();
    }

    /**
     * Style-3 progress box with message, which paint gives a Cancel soft key.
     */
    private synchronized void startRequest(String message) {
        progress = new Form2(this, 3, message);
        display.setCurrent(this);
        requestRepaint(Integer.MAX_VALUE);
        progress.start();
    }

    /**
     * Screen 57 form listing the groups; title is handed to the form as given.
     */
    private void showInviteScreen(String title) {
        screenId = 57;
        activeWidget = new Form2(Resources.getString(11), screenId, title, contactList.getGroups());
        closeMenus();
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Screen 52 form listing the groups.
     */
    private void showAddContactScreen() {
        screenId = 52;
        activeWidget = new Form2(Resources.getString(15), screenId, null, contactList.getGroups());
        closeMenus();
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Screen 1 form; like screen 52 it lists the groups.
     */
    private void showAddImContactScreen() {
        screenId = 1;
        activeWidget = new Form2(Resources.getString(372), screenId, null, contactList.getGroups());
        closeMenus();
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Screen 23 form without groups.
     */
    private void showHelpScreen() {
        screenId = 23;
        activeWidget = new Form2(Resources.getString(158), screenId, null, null);
        closeMenus();
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Mode 7 makes FIRE send from the message box, which is shown empty with Send as
     * activeCommand.
     */
    private void openWriteBox() {
        mode = 7;
        closeMenus();
        trimInput();
        messageBox.setString("");
        display.setCurrent(messageBox);
        activeCommand = sendCommand;
    }

    /**
     * Removes every canvas command that setCommands may have added; Send, Emoticons, Clear and
     * More are left alone.
     */
    private void removeAllCommands() {
        removeCommand(selectCommand);
        removeCommand(optionsCommand);
        removeCommand(closeCommand);
        removeCommand(nextCommand);
        removeCommand(okCommand);
        removeCommand(exitCommand);
        removeCommand(cancelCommand);
        removeCommand(changeCommand);
        removeCommand(yesCommand);
        removeCommand(noCommand);
        removeCommand(insertCommand);
        removeCommand(laterCommand);
        removeCommand(openCommand);
        removeCommand(continueCommand);
        removeCommand(pageBackCommand);
        removeCommand(writeCommand);
        removeCommand(rejoinCommand);
        removeCommand(refreshCommand);
        trimInput();
    }

    /**
     * Removes the current instances first, because removeCommand matches by object, then creates
     * new ones from the current strings. run calls it before adding commands to the boxes and the
     * camera form.
     */
    public final void buildCommands() {
        removeCommand(sendCommand);
        removeCommand(optionsCommand);
        removeCommand(selectCommand);
        removeCommand(nextCommand);
        removeCommand(okCommand);
        removeCommand(changeCommand);

        removeCommand(closeCommand);
        removeCommand(cancelCommand);
        removeCommand(exitCommand);
        removeCommand(yesCommand);
        removeCommand(noCommand);
        removeCommand(insertCommand);
        removeCommand(emoticonsCommand);
        removeCommand(clearCommand);
        removeCommand(moreCommand);
        removeCommand(laterCommand);
        removeCommand(openCommand);
        removeCommand(continueCommand);
        removeCommand(pageBackCommand);
        removeCommand(writeCommand);
        removeCommand(rejoinCommand);
        removeCommand(refreshCommand);
        sendCommand = new Command(Resources.getString(281), Command.OK, 1);
        optionsCommand = new Command(Resources.getString(191), Command.OK, 1);
        selectCommand = new Command(Resources.getString(278), Command.OK, 1);
        nextCommand = new Command(Resources.getString(106), Command.OK, 1);
        okCommand = new Command(Resources.getString(88), Command.OK, 1);
        changeCommand = new Command(Resources.getString(53), Command.OK, 1);
        closeCommand = new Command(Resources.getString(74), Command.BACK, 1);
        cancelCommand = new Command(Resources.getString(29), Command.BACK, 1);
        exitCommand = new Command(Resources.getString(121), Command.BACK, 1);
        yesCommand = new Command(Resources.getString(348), Command.OK, 1);
        noCommand = new Command(Resources.getString(214), Command.BACK, 1);
        insertCommand = new Command(Resources.getString(153), Command.OK, 1);
        emoticonsCommand = new Command(Resources.getString(154), Command.OK, 1);
        clearCommand = new Command(Resources.getString(60), Command.OK, 1);
        moreCommand = new Command(Resources.getString(155), Command.OK, 1);
        laterCommand = new Command(Resources.getString(103), Command.OK, 1);
        openCommand = new Command(Resources.getString(222), Command.OK, 1);
        continueCommand = new Command(Resources.getString(52), Command.BACK, 1);
        pageBackCommand = new Command(Resources.getString(29), Command.BACK, 1);
        writeCommand = new Command(Resources.getString(342), Command.BACK, 1);
        rejoinCommand = new Command(Resources.getString(251), Command.OK, 1);
        refreshCommand = new Command(Resources.getString(244), Command.BACK, 1);
    }

    // Shows the next enabled prompt after the current stage; when none is left the item state moves on.
    public final synchronized void signInNextNetwork() {
        // Settings 4, 5, 3, 7 and 21 enable networks A to E, signed in with codes 2, 4, 6, 3 and
        // 7. A needs promptStage exactly 85; the others accept any earlier stage. E.g. stage 85
        // with setting 4 off, setting 5 on and hasNetworkB: the stage becomes 86 and code 4 is
        // sent.
        if (getSetting(4) == 1 && promptStage == 85
                && hasNetworkA) {
            chatSender.setNetworkSignIn((short) 206, 2, 1, false);
        } else if (getSetting(5) == 1
                && promptStage <= 86
                && hasNetworkB) {
            promptStage = 86;
            chatSender.setNetworkSignIn((short) 206, 4, 1, false);
        } else if (getSetting(3) == 1
                && promptStage <= 87
                && hasNetworkC) {
            promptStage = 87;
            chatSender.setNetworkSignIn((short) 206, 6, 1, false);
        } else if (getSetting(7) == 1
                && promptStage <= 88
                && hasNetworkD) {
            promptStage = 88;
            chatSender.setNetworkSignIn((short) 206, 3, 1, false);
        } else if (getSetting(21) == 1
                && promptStage <= 89
                && hasNetworkE) {
            promptStage = 89;
            chatSender.setNetworkSignIn((short) 206, 7, 1, false);
        } else {
            signInStep = 4;
        }
    }

    /**
     * Localised name for promptStage 85 to 89; null for any other stage.
     */
    private String getNetworkName() {
        switch (promptStage) {
            case 85:
                return Resources.getString(206);
            case 86:
                return Resources.getString(344);
            case 87:
                return Resources.getString(141);
            case 88:
                return Resources.getString(18);
            case 89:
                return Resources.getString(363);
            default:
                return null;
        }
    }

    /**
     * Hands the URL to the platform and ends the MIDlet; a failure shows a kind-2 dialog with the
     * exception message appended to string 317.
     */
    private void openUrl(String url) {
        try {
            midlet.platformRequest(url);
            midlet.notifyDestroyed();
        } catch (Exception e) {
            pushDialog(Resources.getString(317) + e.getMessage(),
                    mode,
                    Resources.getString(120),
                    screenId,
                    2,
                    -1);
        }
    }

    /**
     * Addresses starting with "http" pass through; a relative path gets appSettings entry 9 in
     * front and a size query, so "/a.jpg" with pictureSize 34 becomes the prefix plus
     * "/a.jpg?w=34&h=34&a=1&c=1".
     */
    public static String buildImageUrl(String relPath) {
        String imgUrl;
        if (relPath.startsWith("http")) {
            imgUrl = relPath;
        } else {
            imgUrl = appSettings.getString((short) 9)
                    + relPath
                    + "?w="
                    + pictureSize
                    + "&h="
                    + pictureSize
                    + "&a=1&c=1";
        }
        return imgUrl;
    }

    /**
     * Finds recordId followed by a space in token, e.g. 12 in "5 12 7 " gives 2; an empty token
     * gives -1.
     */
    public static int indexOfToken(short recordId, String token) {
        if (token.length() != 0) {
            return token.indexOf(String.valueOf(recordId) + " ");
        }
        return -1;
    }

    /**
     * platformRequest returns true when the MIDlet must exit before the request is served, and
     * only then is the MIDlet destroyed; an exception shows a kind-21 dialog.
     */
    public final void dialPhone(String phoneNumber) {
        try {
            boolean success = midlet.platformRequest("tel:" + phoneNumber);
            if (success) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            pushDialog(Resources.getString(315),
                    mode,
                    Resources.getString(120),
                    screenId,
                    21,
                    -1);
        }
    }

    // Stores the image in its own record store and indexes it in store "40";
    // when storage is full, old images are evicted and the call is retried.
    public final boolean cacheImage(String key, byte[] data) {
        // The whole store-and-index sequence runs under the map's lock. Null data records the URL
        // with "" only in memory, which loadCachedImage turns into a placeholder.
        synchronized (cacheMap) {
            RecordStore theStore = null;
            // The store name is "i" plus the current milliseconds: record 1 holds the image bytes
            // and record 2 the same time as text, which loadCachedImage refreshes on each read.
            String imageLabel = Long.toString((new Date()).getTime());
            String urlKey;
            if (key.startsWith("http")) {
                urlKey = key;
            } else {
                urlKey = buildImageUrl(key);
            }
            String imageData;
            if (data != null) {
                imageData = "i" + imageLabel;
                try {
                    theStore = RecordStore.openRecordStore(imageData, true);
                    theStore.addRecord(data, 0, data.length);
                    theStore.addRecord(imageLabel.getBytes(), 0, imageLabel.length());
                } catch (RecordStoreFullException e) {
                    closeStore(theStore);
                    if (!cacheMap.isEmpty()) {
                        try {
                            RecordStore.deleteRecordStore(imageData);
                        } catch (Exception ex) { }
                        evictOldestImages();
                        return cacheImage(key, data);
                    }
                    return false;
                } catch (Exception e) {
                    closeStore(theStore);
                    try {
                        RecordStore.deleteRecordStore(imageData);
                    } catch (Exception ex) { }
                    return false;
                } finally {
                    closeStore(theStore);
                }
                try {
                    // Index record in store "40": the URL and then the store name as two UTF
                    // strings, read back in that order by run at start-up.
                    theStore = RecordStore.openRecordStore("40", true);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);
                    dos.writeUTF(urlKey);
                    dos.writeUTF(imageData);
                    dos.flush();
                    dos.close();
                    theStore.addRecord(bos.toByteArray(), 0, bos.size());
                } catch (RecordStoreFullException e) {
                    closeStore(theStore);
                    if (!cacheMap.isEmpty()) {
                        try {
                            RecordStore.deleteRecordStore(imageData);
                        } catch (Exception ex) {
                        }
                        evictOldestImages();
                        return cacheImage(key, data);
                    }
                    return false;
                } catch (Exception e) {
                    closeStore(theStore);
                    try {
                        RecordStore.deleteRecordStore(imageData);
                    } catch (Exception ex) {
                    }
                    return false;
                } finally {
                    closeStore(theStore);
                }
                // The map learns the URL only after both writes succeeded.
                cacheMap.put(urlKey, imageData);
                return true;
            } else {
                imageData = "";
            }
            cacheMap.put(urlKey, imageData);
            return true;
        }
    }

    /**
     * Prefixes "CT:" and transport, so transport 2 and "x" give "CT:2:x"; any failure is ignored.
     */
    public static void appendLogEntry(String entry, boolean flag) {
        RecordStore theStore = null;
        RecordEnumeration records = null;
        String record = "CT:" + transport + ":" + entry;
        try {
            theStore = RecordStore.openRecordStore("41", true);
            byte[] bytes = record.getBytes();
            // at most three entries are kept: the first one goes before a new one is added
            if (theStore.getNumRecords() >= 3) {
                records = theStore.enumerateRecords(null, null, false);
                theStore.deleteRecord(records.nextRecordId());
            }
            theStore.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        } finally {
            closeStore(theStore);
            if (records != null) {
                records.destroy();
            }
        }
    }

    /**
     * Reads every log line from store "41"; with no comparator, RecordEnumeration does not promise
     * insertion order.
     */
    public static Vector loadRecentEntries() {
        Vector entries = new Vector();
        RecordEnumeration records = null;
        RecordStore theStore = null;
        try {
            theStore = RecordStore.openRecordStore("41", true);
            if (theStore.getNumRecords() > 0) {
                records = theStore.enumerateRecords(null, null, false);
                while (records.hasNextElement()) {
                    entries.addElement(new String(records.nextRecord()));
                }
            }
        } catch (Exception e) {
        } finally {
            closeStore(theStore);
            if (records != null) {
                records.destroy();
            }
        }
        return entries;
    }

    /**
     * Opens without creating, so a missing store gives an empty vector.
     */
    private static Vector readAllRecords(String storeName) {
        RecordStore theStore = null;
        RecordEnumeration records = null;
        Vector entries = new Vector();
        try {
            theStore = RecordStore.openRecordStore(storeName, false);
            records = theStore.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                entries.addElement(new String(records.nextRecord()));
            }
        } catch (Exception e) {
        } finally {
            closeStore(theStore);
            if (records != null) {
                records.destroy();
            }
        }
        return entries;
    }

    // Removes every record equal to the value, then appends the value once.
    private static void storeUniqueRecord(String storeName, String value) {
        // Compares whole record text and deletes matches while enumerating; the store is reopened
        // for the append because the finally block closed it.
        RecordEnumeration records = null;
        RecordStore theStore = null;
        try {
            theStore = RecordStore.openRecordStore(storeName, true);
            records = theStore.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int recordId = records.nextRecordId();
                if (value.compareTo(new String(theStore.getRecord(recordId))) == 0) {
                    theStore.deleteRecord(recordId);
                }
            }
            records.rebuild();
            records.reset();
        } catch (Exception e) {
        } finally {
            closeStore(theStore);
            if (records != null) {
                records.destroy();
            }
        }
        try {
            theStore = RecordStore.openRecordStore(storeName, true);
            theStore.addRecord(value.getBytes(), 0, value.getBytes().length);
        } catch (Exception e) {
        } finally {
            closeStore(theStore);
        }
    }

	// Saves the key/value pair when value is given, otherwise returns the value stored for key
	public static String storeOrFind(final String key, final String value) 
	{
		// Store "42" holds a single pair, key in record 1 and value in record 2. Saving overwrites
		// the pair and returns null; a lookup returns the value only when record 1 equals key,
		// otherwise null.
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("42", true);
			if (value != null) 
			{
				final byte[] bytes = key.getBytes();
				final byte[] valueBytes = value.getBytes();
				if (recordStore.getNumRecords() > 0) 
				{
					recordStore.setRecord(1, bytes, 0, bytes.length);
					recordStore.setRecord(2, valueBytes, 0, valueBytes.length);
				} 
				else 
				{
					recordStore.addRecord(bytes, 0, bytes.length);
					recordStore.addRecord(valueBytes, 0, valueBytes.length);
				}
				return null;
			}
			if (recordStore.getNumRecords() > 0 && new String(recordStore.getRecord(1)).equals(key)) {
				return new String(recordStore.getRecord(2));
			}
		}
		catch (final Exception ex) {
			return null;
		} 
		finally {
			closeStore(recordStore);
		}
		return null;
	}

	/**
	 * Deletes both stores first so each ends with one record. Store "33" gets the packet bytes and
	 * "37" the current appSettings entry 1, which isConfigForUser compares later.
	 */
	public static void saveConfig(final Packet packet)
	{
		RecordStore recordStore = null;
		try {
			RecordStore.deleteRecordStore("33");
			RecordStore.deleteRecordStore("37");
		} catch (Exception ex) {}		
		
		try {
			final byte[] bytes = packet.toBytes();
			recordStore = RecordStore.openRecordStore("33", true);
			recordStore.addRecord(bytes, 0, bytes.length);
		} catch (Exception ex1) {} finally {
			closeStore(recordStore);
		}
		
		try {
			recordStore = RecordStore.openRecordStore("37", true);
			final byte[] bytes = appSettings.getString((short) 1).getBytes();
			recordStore.addRecord(bytes, 0, bytes.length);
		} catch (Exception ex2) {} finally {
			closeStore(recordStore);
		}		
	}

	/**
	 * Returns the language packet: the one in store "45" when its entry 1 equals appSettings entry
	 * 6 and its entry 361 is "1", otherwise the bundled "/en-US" resource, with entry 6 set to
	 * "en-US". With clear true the store is deleted first, forcing the fallback. appSettings is
	 * saved in every case.
	 */
	public final Packet loadLanguage(boolean clear) 
	{
		Packet packet = null;
		RecordStore recordStore = null;
		if (!clear) 
		{
			try {
				recordStore = RecordStore.openRecordStore("45", false);
				packet = new Packet();
	            packet.readFrom(new ByteArrayInputStream(recordStore.getRecord(1)));
			} catch (Exception ex0) {} finally {
				closeStore(recordStore);
			}
		} else {
			try {
				RecordStore.deleteRecordStore("45");
			} 
			catch (Exception ex1) {}			
		}
		
		if(packet!=null && appSettings.getString((short) 6).equals(packet.getString((short) 1)) )
		{ 
			//language files match
			if( packet.getString((short) 361) !=null &&  packet.getString((short) 361).equals("1"))
			{
				appSettings.addEntry(new Attribute((short) 6, packet.getString((short) 1)));
			}
			else
			{	
				appSettings.addEntry(new Attribute((short) 6,"en-US"));
				packet=loadConfigResource("en-US");
			}
		}	
		else
		{
			appSettings.addEntry(new Attribute((short) 6,"en-US"));
			packet=loadConfigResource("en-US");
		}
				
		saveAppSettings();	
		return packet;
	}
	
	/**
	 * Replaces store "45" with packet2; only when the write succeeded does it become languagePack
	 * and its entry 1 the saved language code.
	 */
	public final boolean saveLanguage(Packet packet2) 
	{
		boolean flag = true;
		RecordStore recordStore = null;

		try {
			RecordStore.deleteRecordStore("45");
		} 
		catch (Exception ex1) {}

		try {
			final byte[] bytes = packet2.toBytes();
			recordStore = RecordStore.openRecordStore("45", true);
			recordStore.addRecord(bytes, 0, bytes.length);
		}
		catch (Exception ex2) {
			flag = false;
		}
		finally {
			closeStore(recordStore);
		}
		
		if (flag)
		{
			languagePack=packet2;
			appSettings.addEntry(new Attribute((short) 6,packet2.getString((short) 1)));
			saveAppSettings();
		}
		return flag;
	}

	/**
	 * Updates the in-memory setting and rewrites store "49" with the whole packet as its single
	 * record; being static and synchronized, two callers cannot interleave the delete and the add.
	 */
	public synchronized static void storeSetting(final int n, final int n2) {
		if (settings == null) 
		{
			loadCurrentSetting();
		}
		settings.addEntry(new Attribute((short) n, n2));
		RecordStore recordStore = null;
		try {
			RecordStore.deleteRecordStore("49");
		} 
		catch (Exception ex1) {}
		
		try {
			recordStore = RecordStore.openRecordStore("49", true);
			final byte[] bytes = settings.toBytes();
			recordStore.addRecord(bytes, 0, bytes.length);
		}
		catch (Exception ex2) {
			return;
		} finally {
			closeStore(recordStore);
		}
	}

	/**
	 * Probe result for size 1 to 8, kept as text in stores "17" to "24". A store with no record
	 * gets "0" written and 0 returned; any other index or any failure also returns 0.
	 */
	private static int readSizeSupport(final int i) {
		int n = 0;
		RecordStore recordStore = null;
		try {
			switch (i) {
				case 1:
					recordStore = RecordStore.openRecordStore("17", true);
					break;
				case 2:
					recordStore = RecordStore.openRecordStore("18", true);
					break;
				case 3:
					recordStore = RecordStore.openRecordStore("19", true);
					break;
				case 4:
					recordStore = RecordStore.openRecordStore("20", true);
					break;
				case 5:
					recordStore = RecordStore.openRecordStore("21", true);
					break;
				case 6:
					recordStore = RecordStore.openRecordStore("22", true);
					break;
				case 7:
					recordStore = RecordStore.openRecordStore("23", true);
					break;
				case 8:
					recordStore = RecordStore.openRecordStore("24", true);
					break;
				default:
					recordStore = null;
					break;
			}

			if (recordStore.getNumRecords() == 0) 
			{
				final byte[] bytes = new StringBuffer().append("").append(0).toString().getBytes();
				recordStore.addRecord(bytes, 0, bytes.length);
			} else {
				n = Integer.parseInt(new String(recordStore.getRecord(1)));
			}
		}
		catch (Exception ex) {
			return 0;
		}
		finally {
			closeStore(recordStore);
		}
		return n;
	}

	/**
	 * Writes n as text into record 1 of the store for size lType, adding the record the first
	 * time.
	 */
	private static void writeSizeSupport(final int lType, final int n) {
		RecordStore store = null;
		try {
			switch (lType) {
				case 1:
					store = RecordStore.openRecordStore("17", true);
					break;
				case 2:
					store = RecordStore.openRecordStore("18", true);
					break;
				case 3:
					store = RecordStore.openRecordStore("19", true);
					break;
				case 4:
					store = RecordStore.openRecordStore("20", true);
					break;
				case 5:
					store = RecordStore.openRecordStore("21", true);
					break;
				case 6:
					store = RecordStore.openRecordStore("22", true);
					break;
				case 7:
					store = RecordStore.openRecordStore("23", true);
					break;
				case 8:
					store = RecordStore.openRecordStore("24", true);
					break;
				default:
					store = null;
					break;
			}

			final byte[] bytes = new StringBuffer().append("").append(n).toString().getBytes();
			if (store.getNumRecords() != 0) {
				store.setRecord(1, bytes, 0, bytes.length);
			} else {
				store.addRecord(bytes, 0, bytes.length);
			}
		}
		catch (Exception ex) {
			return;
		}
		finally {
			closeStore(store);
		}
	}

	/**
	 * Stores s as record 1 of recordName, replacing any earlier text; failures are ignored.
	 */
	public static void writeRecord(final String recordName, final String s) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordName, true);
			final byte[] bytes = s.getBytes();
			if (store.getNumRecords() != 0) {
				store.setRecord(1, bytes, 0, bytes.length);
			} else {
				store.addRecord(bytes, 0, bytes.length);
			}
		}
		catch (Exception ex) {
			return;
		} finally {
			closeStore(store);
		}
	}

	/**
	 * Loads a cached image by URL under the map lock. An unknown URL gives null; a URL recorded
	 * with "" gives a placeholder, image 132 when b is true, else the 12x12 region at (108, 12) of
	 * image 129. A stored image is decoded from record 1, and null comes back on any failure.
	 */
	public static Image loadCachedImage(final String s, final boolean b) {
		synchronized (cacheMap) {
			if (!cacheMap.containsKey(s)) 
			{
				return null;
			}
			if (cacheMap.get(s) != "") 
			{
				RecordStore recordStore = null;
				try {
					recordStore = RecordStore.openRecordStore(cacheMap.get(s).toString(), false);
					final byte[] record = recordStore.getRecord(1);
					if (record != null) 
					{
						final Image image = Image.createImage(record, 0, record.length);
						// record 2 keeps the last time the image was read
						final String value = Long.toString(new Date().getTime());
						recordStore.setRecord(2, value.getBytes(), 0, value.getBytes().length);
						return image;
					}
					return null;
				}
				catch (Exception ex) {
					return null;
				} 
				finally {
					closeStore(recordStore);
				}
			}
			if (b) {
				return Resources.loadImage(132);
			}
			return Image.createImage(Resources.loadImage(129), 108, 12, 12, 12, 0);
		}
	}

	/**
	 * Order matters: appSettings must exist before loadConfig, since isConfigForUser reads its
	 * entry 1, and before loadLanguage, which reads entry 6. Lists, fonts and metrics follow, then
	 * the start-up progress box, and last the thread whose run builds everything else.
	 */
	public MainCanvas(Main midlet) 
	{
		this.midlet=midlet;
		
		appVersion=midlet.getAppProperty("MIDlet-Version");	  
		
		// First settings read, which loads store "49"; transport becomes 1 only when setting 10 is
		// 1.
		int x=getSetting(10);
		transport=2;
		if(x==1)
			transport=1;
		
		RecordStore recordStoreServer=null;
		
		resources=new Resources();

		try 
		{
			// Opened without creating, so a missing "Server" store only throws into the empty
			// catch.
			recordStoreServer = RecordStore.openRecordStore("Server",false);

			// a "Server" store with records makes every record store get deleted
			if (recordStoreServer.getNumRecords()>0)
			{
				closeStore(recordStoreServer);
				String[] recordstoreNames=RecordStore.listRecordStores();
				for(int i=0;i<recordstoreNames.length;i++)
				{
					try
					{
						RecordStore.deleteRecordStore(recordstoreNames[i]);
					}
					catch (Exception e){}
				}
			}
		}
		catch (Exception err)
		{
		}
		finally 
		{
			closeStore(recordStoreServer);
		}

		Packet packet2;
		
		recordStoreServer = null;
		// Starts empty; a missing or unreadable store "46" leaves every entry to the defaults
		// below.
		packet2= new Packet();
		try 
		{
			recordStoreServer = RecordStore.openRecordStore("46",false);
			packet2.readFrom(new ByteArrayInputStream(recordStoreServer.getRecord(1)));
		}
		catch (Exception ef)
		{
		}
		finally 
		{
			closeStore(recordStoreServer);
		}
		  
		  // Later code reads entries 1 to 11 with getString or getInteger(...).intValue() without
		  // null checks, so each gets a default here, e.g. 5 and 8 default to 1, 7 to 0 and 6 to
		  // "en-US".
		  if (packet2.getEntry((short) 1) == null)
			  packet2.addEntry(new Attribute((short) 1, ""));
		  
		  if (packet2.getEntry((short) 2) == null)
			  packet2.addEntry(new Attribute((short) 2, ""));
		  
		  if (packet2.getEntry((short) 3) == null)
			  packet2.addEntry(new Attribute((short) 3, ""));		  
		  
		  if (packet2.getEntry((short) 4) == null)
			  packet2.addEntry(new Attribute((short) 4, ""));		  
		  
		  if (packet2.getEntry((short) 5) == null)
			  packet2.addEntry(new Attribute((short) 5, 1));		
		  
		  if (packet2.getEntry((short) 6) == null)
			  packet2.addEntry(new Attribute((short) 6, "en-US"));	
		  
		  if (packet2.getEntry((short) 7) == null)
			  packet2.addEntry(new Attribute((short) 7, 0));			  
		  
		  if (packet2.getEntry((short) 8) == null)
			  packet2.addEntry(new Attribute((short) 8, 1));			   
		  
		  if (packet2.getEntry((short) 9) == null)
			  packet2.addEntry(new Attribute((short) 9, ""));			
		  
		  if (packet2.getEntry((short) 10) == null)
			  packet2.addEntry(new Attribute((short) 10, ""));	
		  
		  if (packet2.getEntry((short) 11) == null)
			  packet2.addEntry(new Attribute((short) 11, (short) 1));	
		
		  appSettings=packet2;
		  config= loadConfig(false);
		  languagePack= loadLanguage(false);
		
		presence=99;
		signInPresence = 99;

		// entryIndex and cacheMap exist before the thread starts, since run, getItem and the cache
		// helpers lock them.
		entryIndex=new Hashtable();  

		softKeys=new Command[2];
		primaryKeywords=new Vector();
		secondaryKeywords=new Vector();
		allKeywords=new Vector();
		contactRequests=new Vector();

		cacheMap=new Hashtable();

		canvasWidth=getWidth();
		canvasHeight=getHeight();
		
		// Font metrics need a Graphics before the canvas has been painted.
		gfx=Image.createImage(1, 1).getGraphics();
		gfx.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));	
		lineHeight=getLineHeight(gfx);
		labelFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		largeFont =Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);		
		ellipsisWidth = labelFont.stringWidth("...");
		boldEllipsisWidth = boldFont.stringWidth("...");
		counterWidth = labelFont.stringWidth("(25/25)");
		counterWidth = boldFont.stringWidth("(25/25)");
		spaceWidth = labelFont.stringWidth(" ");		
		// With a 12 px line, tabBarHeight is 21 and titleBarHeight 18; on a 320 px screen
		// bodyHeight is then 299 and contentHeight 295.
		tabBarHeight=lineHeight+6+3;
			
		bodyHeight=canvasHeight - tabBarHeight;
		titleBarHeight=lineHeight+6;
		
		contentHeight=bodyHeight-4;
		contentWidth=canvasWidth - 4;			
		
		// Fonts of 5 px or less use baseline plus 3 as the text height.
		if (gfx.getFont().getHeight() <= 5) 
		{
			textHeight=gfx.getFont().getBaselinePosition() + 3;} 
		else 
		{
			textHeight=gfx.getFont().getHeight();
		}	
		
		selfMenuExtras = new Vector();
	
		privacyMenuExtras = new Vector();privateChatMenuExtras=new Vector();groupChatMenuExtras= new Vector();groupRowMenuExtras = new Vector();
		updatesMenuExtras = new Vector();
		contactMenuExtras = new Vector();
		settingsMenuExtras = new Vector();
		pageTabMenuExtras = new Vector();
		roomsMenuExtras = new Vector();
		alerts = new Vector();
		roomChatMenuExtras = new Vector();
		
		cameraForm = new Form(Resources.getString(130));		
		// A 12 px line gives ((12 + 6) << 1) - 2 = 34.
		pictureSize=(((getLineHeight(gfx) + 6) << 1) - 2);	
		maxLines=getSetting(12);		

		openMenus = new Vector();
		dialogs = new Vector();
		
		display = Display.getDisplay(midlet);
	
		// Style-4 box, drawn with no Cancel key until run calls releaseRequest at the end of
		// start-up.
		startTask(4, Resources.getString(177));
		
		// From here run finishes start-up on its own thread.
		thread = new joe.Thread(this);
		thread.start();		
	}
	
	/**
	 * Reacts only to a width change after the first measurement; a height-only change keeps the
	 * old sizes. Page content gets 8 px less than the canvas width.
	 */
	protected final void sizeChanged(int w, int h)
	{
		if (canvasWidth != 0 && canvasWidth != getWidth())
		{
			canvasWidth = getWidth();
			canvasHeight=getHeight();
			bodyHeight=canvasHeight -tabBarHeight ;
			
	        PageCache.contentWidth = canvasWidth - 4 - 4;
	        PageCache.contentHeight=canvasHeight - tabBarHeight - 4;
			
			if(chatPanel !=null)
			{
				chatPanel.width = canvasWidth - 4;
				chatPanel.height = bodyHeight - 4;
				chatPanel.applyLayout(repaintOnResize);
			}
			
			if(contactList != null)
			{
				contactList.height=bodyHeight -4;
				contactList.width=canvasWidth -4;
			}
			
			requestRepaint(Integer.MAX_VALUE);
		}
	}
	
	/**
	 * Walks the start-up steps from flag onward. Step 0 shows a mode-20 dialog when setting 10 is
	 * 2 but transport is 1, and that dialog's OK re-enters at 1. From 1 without firstRun, screen
	 * 41 ends the chain; step 2 shows an announcement or loads startPage in mode 14, whose OK
	 * leads to 3; step 3 starts the network sign-in chain at stage 85.
	 */
	public final synchronized void advanceState(final int flag) 
	{
		if (flag == 0 && getSetting(10) == 2 && transport == 1) 
		{
			pushDialog(Resources.getString(354), 20, Resources.getString(152), screenId, 1, -1);
		}
		else 
		{
			if (flag <= 1 && !firstRun) 
			{
				screenId = 41;
				busy = false;
				return;
			}
			if (flag <= 2 && (announcement != null || startPage != null)) 
			{
				if (announcementMode == 1) 
				{
					pushDialog(announcement, 14, Resources.getString(21), screenId, 1, -1);
					announcementShown=true;
					return;
				} 
				mode = 14;
				sendRequest(startPage, null, false, true, null);
				return;
			}
			if (flag <= 3) 
			{
				closeMenus();
				signInStep = 1;
				promptStage = 85;
				signInNextNetwork();
				return;
			}
		}
	}

	/**
	 * With firstRun set, asks for the message text in mode 1 and keeps text as the number, so
	 * answerTextBox calls sendSms with it; otherwise a kind-3 dialog in mode 23.
	 */
	private void writeSms(String text) 
	{
		if (firstRun) 
		{
			currentItem = contactList.getProfile(contactList.getSelection());
			selectedItem = null;
			closeMenus();
			showInputBox(Resources.getString(301), "", 160, TextField.ANY, 1);
			smsNumber = text;
			return;
		}
		pushDialog(Resources.getString(7), 23, Resources.getString(152), screenId, 3, -1);
		requestRepaint(Integer.MAX_VALUE);
	}

	/**
	 * Starts a sign-in behind a loader box. The user name is lowercased before comparing with
	 * appSettings entry 1. The same user keeps stored contacts unless idText is set and the list
	 * is unloaded or unsynced; another user loses stored contacts, stores "43" and "44" and every
	 * tab. The contact tab is selected before connecting.
	 */
	private void startLogin(String userName, String password) 
	{
		signInPresence = appSettings.getInteger((short) 7).intValue() == 1 ? 99 : 1;
		contactList.reset();
		loader = new Form2(this, 5, Resources.getString(83));
		loader.start();
		if (userName.toLowerCase().equals(appSettings.getString((short) 1))) 
		{
			if (idText != null && (!contactList.isLoaded() || !contactList.isSynced())) 
			{
				ChatController.clearStored();
				contactList.reset();
			}
		} 
		else 
		{
			// another user: drop the stored data of the previous one
			ChatController.clearStored();
			contactList.reset();
			try {
				RecordStore.deleteRecordStore("43");
			} catch (Exception ex) {}
			try {
				RecordStore.deleteRecordStore("44");
			} catch (Exception ex) {}
			itemList.reset();
		}
		itemList.selectTab(itemList.findTabByType(1));
		chatSender.connect(userName, password);
		requestRepaint(Integer.MAX_VALUE);
	}

	// Splits both texts at spaces into the two keyword lists
	public final void setKeywords(String primary, String secondary) 
	{
		synchronized (primaryKeywords) 
		{
			int i = 0;
			primaryKeywords.removeAllElements();
			if (primary != null) 
			{
				String trimmed = primary.trim();
				int end;
				// Walks the space-delimited pieces of the trimmed text: "a  b" yields "a" for 0 to
				// 1, nothing for the empty piece at 2, then "b" for 3 to 4.
				for (; i < trimmed.length(); i = end + 1) 
				{
					end = trimmed.indexOf(" ", i);
					if (end == -1) 
						end = trimmed.length();
					if (end > i) // two spaces in a row name no keyword
						primaryKeywords.addElement(trimmed.substring(i, end));
				}
			}
		}
		// The second list is built the same way under its own lock, then allKeywords and the grid
		// are rebuilt.
		int i = 0;
		synchronized (secondaryKeywords) 
		{
			secondaryKeywords.removeAllElements();
			if (secondary != null) 
			{
				String trimmed = secondary.trim();
				int end;
				for (; i < trimmed.length(); i = end + 1) 
				{
					end = trimmed.indexOf(" ", i);
					if (end == -1) 
						end = trimmed.length();
					if (end > i) // two spaces in a row name no keyword
						secondaryKeywords.addElement(trimmed.substring(i, end));
				}
			}
		}
		refreshKeywords();
	}

	// the emoticon grid shows every keyword of both lists
	private void refreshKeywords() 
	{
		// Primary keywords come first, so their grid cells precede the secondary ones.
		allKeywords.removeAllElements();
		for (int i = 0; i < primaryKeywords.size(); i++) 
			allKeywords.addElement(primaryKeywords.elementAt(i));
		for (int i = 0; i < secondaryKeywords.size(); i++) 
			allKeywords.addElement(secondaryKeywords.elementAt(i));
		refreshEmoticons();
	}

	/**
	 * Scans text once and returns found extended with every distinct keyword met, space-separated.
	 * At each position the first matching primary keyword wins, else the first secondary one, and
	 * scanning resumes after it. E.g. ":):)x" with keyword ":)" and found null returns ":)".
	 */
	public final String matchKeywords(final String text, String found) 
	{
		synchronized (primaryKeywords) 
		{
			synchronized (secondaryKeywords) 
			{
				if (found == null) 
					found = null;
				
				for (int i = 0; i < text.length(); ++i) 
				{
					boolean b = false;
					
					for (int j = 0; j < primaryKeywords.size(); ++j) 
					{
						final String keyword = primaryKeywords.elementAt(j).toString();
						if (text.startsWith(keyword, i)) 
						{
							if (found != null) { if (found.indexOf(keyword) < 0) { found = found.concat(new StringBuffer().append(" ").append(keyword).toString()); } }
							else found = keyword;
							
							// Moves to the keyword's last character; the loop's ++i then steps
							// past it.
							i += keyword.length() - 1;
							b = true;
							break;
						}
					}
					
					if (!b) 
					{
						for (int k = 0; k < secondaryKeywords.size(); ++k) 
						{
							final String keyword = secondaryKeywords.elementAt(k).toString();
							if (text.startsWith(keyword, i)) 
							{
								if (found != null) { if (found.indexOf(keyword) < 0) { found = found.concat(new StringBuffer().append(" ").append(keyword).toString()); } }
								else found = keyword;
								
								i += keyword.length() - 1;
								break;
							}
						}
					}
				}
			}
		}
		return found;
	}

	// Sorts the cached images by last use and deletes the older half
	private static void evictOldestImages() 
	{
		// Insertion keeps vec ascending by lastUsed: a value below the first goes to the front,
		// one above the last to the back, and anything else to a binary-searched spot.
		final int n = 0;
		synchronized (cacheMap) 
		{
			final Vector<Attribute> vec = new Vector<Attribute>();
			
			final Enumeration keys = cacheMap.keys();
			while (keys.hasMoreElements()) 
			{
				final Object nextElement = keys.nextElement();
				final Attribute element = new Attribute(nextElement.toString(), cacheMap.get(nextElement).toString(), readStoredLong(cacheMap.get(nextElement).toString()));
				final int size2 = vec.size();
				int elementAt2 = 0;
				if (size2 != 0) {
					final Attribute attr = vec.elementAt(n);
					if (element.lastUsed < attr.lastUsed) {
						vec.insertElementAt(element, 0);
					}
					else if (element.lastUsed > vec.elementAt(size2 - 1).lastUsed) {
						vec.insertElementAt(element, size2);
					} 
					else 
					{
						// The search keeps vec[lo] at or below the value and vec[hi] at or above
						// it; with [10, 20, 40] and 30, mid 1 moves lo to 1, mid 2 moves hi to 2,
						// and 30 goes in at index 2.
						int n3 = size2;
						while (n3 > elementAt2 + 1) 
						{
							final int n4 = elementAt2 + (n3 - elementAt2) / 2;
							if (element.lastUsed > ((Attribute)vec.elementAt(n4)).lastUsed) 
							{
								elementAt2 = n4;
							} 
							else 
							{
								n3 = n4;
							}
						}
						vec.insertElementAt(element, elementAt2 + 1);
					}
				} 
				else 
				{
					vec.insertElementAt(element, elementAt2);
				}
			}
			
			// size / 2 rounds down: five cached images lose the two oldest stores and map entries,
			// and the map is then persisted.
			for (int i = 0; i < vec.size() / 2; ++i) 
			{
				final Attribute attribute = vec.elementAt(i);
				try {
					RecordStore.deleteRecordStore(attribute.storeName);
				}
				catch (Exception ex2) {}
				cacheMap.remove(attribute.key);
			}
			
			Resources.persistCache();
		}
	}

    /**
     * Indexes the entry under its id; entries with an image or frames also get a grid cell and,
     * when useOfflineCache, are saved through Resources, where a failed save returns null. Then
     * each space-separated word of title other than the id becomes an alias pointing at the id.
     */
    private Attribute registerEntry(Attribute dataField, boolean useOfflineCache, byte[] apakData)
    {
        int i;
        synchronized (entryIndex)
        {
            if((dataField.image == null) && (dataField.frames == null))
            {
                entryIndex.put(dataField.id, dataField);
            }
            else
            {
                entryIndex.put(dataField.id, dataField);
                switch(dataField.type)
                {
                case 0:
                case 1:
                case 2:
                case 4:
                    emoticonGrid.addProperty(dataField.source, dataField.image, dataField.id);
                    break;
                case 3:
                    emoticonGrid.addProperty(dataField.source, dataField.frames[0], dataField.id);
                    break;
                default:
                    break;
                }
                if(useOfflineCache && !Resources.saveItem(dataField.type, dataField.id, dataField.title, dataField.source, apakData))
                {
                    return null;
                }
            }
            if((dataField.title == null) || (dataField.title.length() == 0))
            {
                return dataField;
            }
            // every space-separated alias points to the entry's name
            for(int start=0; start<dataField.title.length(); start=i+1)
            {
                // With title "a b" and id "b", "a" is mapped to "b" and "b" itself is skipped.
                i=dataField.title.indexOf(" ", start);
                if(i == -1)
                {
                    i=dataField.title.length();
                }
                String alias=dataField.title.substring(start, i);
                if(!alias.equals(dataField.id))
                {
                    entryIndex.put(dataField.title.substring(start, i), dataField.id);
                    if(useOfflineCache && !Resources.saveItem(0, dataField.id, dataField.title.substring(start, i), null, null))
                    {
                        return null;
                    }
                }
            }
            return dataField;
        }
    }

    /**
     * Adds an entry received with its bytes only when getItem finds none, indexed or stored. Types
     * 0 to 2 decode one image, 3 a frame list, 4 an animation whose first element becomes the
     * image; the bytes are kept with the entry and saved by registerEntry.
     */
    public final void addResource(int dataType, String menubar, String data, String dataItem, byte[] apakData)
    {
        synchronized (entryIndex)
        {
            Image image=null;
            Image frames[]=null;
            if(data != null)
            {
                data=data.trim();
            }
            if(getItem(menubar) == null)
            {
                switch(dataType)
                {
                case 0:
                case 1:
                case 2:
                    image=Image.createImage(apakData, 0, apakData.length);
                    break;
                case 3:
                    frames=decodeFrames(apakData);
                    break;
                case 4:
                    Object animation[]=decodeAnimation(apakData);
                    image=animation == null ? null : (Image)animation[0];
                    break;
                default:
                    break;
                }
                Attribute data2=new Attribute(dataType, menubar, data, dataItem, image, frames, apakData);
                registerEntry(data2, true, apakData);

            }
        }
    }

    /**
     * Reads a count, then for each frame a length and that many image bytes, all ints big-endian:
     * 2, 100, then 100 bytes, 80, then 80 bytes gives two images. Any failure gives null.
     */
    public static Image[] decodeFrames(byte[] data)
    {
        Image[] frames=null;
        ByteArrayInputStream input = null;
        DataInputStream in = null;

        try {
            input = new ByteArrayInputStream(data);
            in = new DataInputStream(input);
            int i = in.readInt();
            frames = new Image[i];
            for (int j = 0; j < i; j++)
            {
                int k = in.readInt();
                byte[] frame = new byte[k];
                in.read(frame, 0, k);
                frames[j] = Image.createImage(frame, 0, k);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            frames = null;
        }
        finally
        {
            if (input != null)
                try
                {
                    input.close();
                }
                catch (Exception e) {
                }
            if (in != null)
                try
                {
                    in.close();
                }
                catch (Exception e) {
                }
        }
        return frames;
    }

    /**
     * Reads a length-prefixed image and a second length-prefixed block kept as a stream: element 0
     * is the image, element 1 the stream, and any failure gives null.
     */
    public static Object[] decodeAnimation(byte[] data)
    {
        Object[] animation = new Object[2];
        ByteArrayInputStream input = null;
        DataInputStream in = null;

        try {
            input = new ByteArrayInputStream(data);
            in = new DataInputStream(input);

            int i = in.readInt();
            byte[] bytes = new byte[i];
            in.read(bytes, 0, i);
            animation[0] = Image.createImage(bytes, 0, i);

            i = in.readInt();
            bytes = new byte[i];
            in.read(bytes, 0, i);
            animation[1] = new ByteArrayInputStream(bytes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            animation = null;
        }
        finally
        {
            if (input != null)
                try
                {
                    input.close();
                }
                catch (Exception e) {
                }
            if (in != null)
                try
                {
                    in.close();
                }
                catch (Exception e) {
                }
        }
        return animation;
    }

    /**
     * Reads the bundled resource "/" + name into a packet; null when reading fails.
     */
    private static Packet loadConfigResource(String name)
    {
        Packet settings = new Packet();
        InputStream inputStream = null;

        try
        {
            inputStream = new Object().getClass().getResourceAsStream("/" + name);
            settings.readFrom(inputStream);
        }
        catch (Exception e)
        {
            settings = null;
        }
        finally
        {
            try
            {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (Exception e)
            {
            }
        }

        return settings;
    }

    /**
     * The stored config is used only when resetFlag is false and it belongs to the current user;
     * otherwise stores "33" and "37" are deleted. Anything unusable falls back to the bundled
     * "vikal" resource.
     */
    public static Packet loadConfig(boolean resetFlag)
    {
        RecordStore store = null;
        Packet settings = null;

        if (resetFlag || !isConfigForUser())
        {
            try {
                RecordStore.deleteRecordStore("33");
                RecordStore.deleteRecordStore("37");
            } catch (Exception e) {
            }
        }
        else
        {
            try
            {
                store = RecordStore.openRecordStore("33", false);

                settings = new Packet();
                settings.readFrom(new ByteArrayInputStream(store.getRecord(1)));
            }
            catch (Exception e) {
                settings = null;
            } finally {
                closeStore(store);
            }
        }

        if (settings == null)
        {
            settings = loadConfigResource("vikal");
        }

        return settings;
    }

    /**
     * Leaves settings non-null even on failure: an empty or unreadable store gives an empty packet
     * whose entries getSetting then defaults.
     */
    private static void loadCurrentSetting() {
        RecordStore store = null;
        settings = new Packet();
        try
        {
            store = RecordStore.openRecordStore("49", true);
            if (store.getNumRecords() > 0)
            {
                settings.readFrom(new ByteArrayInputStream(store.getRecord(1)));
            }
        }
        catch (Exception Ex) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Writes appSettings as record 1 of store "46", adding the record the first time; failures are
     * ignored.
     */
    public static void saveAppSettings()
    {
        RecordStore store = null;

        try {
            byte[] bytes = appSettings.toBytes();
            store = RecordStore.openRecordStore("46", true);
            if (store.getNumRecords() <= 0)
            {
                store.addRecord(bytes, 0, bytes.length);
            }
            else
            {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        }
        catch (Exception Ex)
        {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Rewrites store "32" with the number and date as text records 1 and 2. After one failure
     * storeFailed stays set, and every later call deletes the store and returns false without
     * writing.
     */
    public static final boolean saveSession(int Number, long date) {
        RecordStore store = null;
        boolean storageWorking = false;
        deleteSessionStore();
        if (storeFailed) {
            return storageWorking;
        }
        try {
            store = RecordStore.openRecordStore("32", true);
            byte[] bytes = String.valueOf(Number).getBytes();
            store.addRecord(bytes, 0, bytes.length);
            bytes = String.valueOf((date)).getBytes();
            store.addRecord(bytes, 0, bytes.length);
            storageWorking = true;
        } catch (Exception Ex) {
            deleteSessionStore();
            storeFailed = true;
        } finally {
            closeStore(store);
        }
        return (storageWorking);
    }

    /**
     * Builds the screen-15 login form, prefilled with entries 1 and 2 only when appSettings entry
     * 8 is 1.
     */
    public final void showLoginForm()
    {
        setupNeeded=false;
        screenId = 15;
        activeWidget = new Form2(Resources.getString(183), screenId,null,null);
        boolean myLogin = (appSettings.getInteger((short) 8).intValue() == 1);
        activeWidget.addLoginFields((myLogin)? appSettings.getString((short) 1) : null, (myLogin)? appSettings.getString((short) 2) : null);
    }

    /**
     * Loads url in a page tab under the itemList lock. Addresses not starting with "P" go through
     * Resources.buildUrl. A given cache already in the list is reused and selected when select is
     * true; otherwise a new kind-7 tab is added, and nothing is loaded if adding fails.
     */
    public final void sendRequest(String url, String query, boolean select, boolean useCache, PageCache cache)
    {
        PageCache browser=cache;
        synchronized (itemList) {
            System.out.println("URL:"+url);
            if(!url.startsWith("P"))
            {
                url = Resources.buildUrl(url, null);
            }
            int sessionTabIndex=-1;
            if(browser!=null)
            {
                sessionTabIndex=itemList.indexOf(browser);
            }
            if( browser== null) {
                browser=new PageCache(this, chatSender);
            }
            if( sessionTabIndex==-1) {
                if(!itemList.addItem(7, null,browser,select)) {
                    return;
                } else {
                    sessionTabIndex=itemList.indexOf(browser);
                }
            }
            else if(select)
            {
                itemList.selectTab(sessionTabIndex);
            }
            browser.navigate(url, query, false, useCache);
        }
        closeMenus();
        requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * With firstRun set, fills the screen-17 call form from the profile: the label-200 item gets
     * the phone, or the label, of a kind-1 contact and is removed for other kinds; the label-201
     * item gets ownNumber. Otherwise a kind-3 dialog in mode 23 is shown and awaitingContact set.
     */
    private void showCallForm(Profile profile)
    {
        int j = 0;
        if (firstRun)
        {
            screenId = 17;
            closeMenus();
            activeWidget = new Form2(Resources.getString(186), 17,null,null);
            boolean flag = true;
            for(; j < activeWidget.getItemCount(); j++)
            {
                if(activeWidget.getItemType(j) != 0 && activeWidget.getItemType(j) != 3)
                {
                    continue;
                }
                if(activeWidget.getLabel(j) != null && activeWidget.getLabel(j).equals(Resources.getString(200)))
                {
                    if(profile.kind == 1 && profile.phone != null)
                    {
                        activeWidget.setValue(j, profile.phone);
                        if(profile.type1Handle != null || profile.label != null)
                        {
                            activeWidget.setText(j, (profile.label!=null?profile.label:profile.type1Handle) + " (" + profile.phone + ")");
                        }
                    }
                    else if(profile.kind == 1)
                    {
                        if(profile.label != null)
                        {
                            activeWidget.setValue(j, profile.label!=null?profile.label:profile.type1Handle);
                            activeWidget.setText(j, profile.label!=null?profile.label:profile.type1Handle);
                        }
                    }
                    else
                    {
                        flag = false;
                        // The j-- makes the loop look next at the item that moved into this index.
                        activeWidget.removeItem(j--);
                    }
                }
                else if(activeWidget.getLabel(j) != null && activeWidget.getLabel(j).equals(Resources.getString(201)))
                {
                    activeWidget.setValue(j, ownNumber);
                    activeWidget.setText(j, "+" + ownNumber);
                    // Only when the profile item stayed is the next type-5 item removed; the loop
                    // ends at the label-201 item either way.
                    if(flag)
                    {
                        // drop the next item of tag 5
                        for(; activeWidget.getItemType(j)!=5; j++) { }
                        activeWidget.removeItem(j);
                    }
                    break;
                }
            }

            requestRepaint(Integer.MAX_VALUE);
            return;
        }
        else
        {
            awaitingContact = true;
            pushDialog(Resources.getString(7), 23, Resources.getString(152), screenId, 3, -1);
            requestRepaint(Integer.MAX_VALUE);
            return;
        }
    }

    /**
     * Worker loop. startingUp begins true, so the first pass runs the start-up block below;
     * afterwards one branch runs per pass in this order: camera probe, emoticon repaint, cache
     * clearing, blink and chat ticking, and otherwise a wait of up to 30 s for a notify.
     */
    public final void run()
    {
        do
        {
            while(!startingUp) {
                if(capturing)
                {
                    // probes the camera's snapshot sizes one step at a time
                    if(captureStep <= 8)
                    {
                        // Each pass probes one size with a fresh player, closed in finally
                        // whatever happens.
                        Player player = null;
                        int  i = captureStep;
                        try
                        {
                            String s = null;
                            try
                            {
                                // Falls back to the video capture locator when an image-capture
                                // player cannot be created.
                                player = Manager.createPlayer("capture://image");
                            }
                            catch(Exception exception)
                            {
                                player = Manager.createPlayer("capture://video");
                            }
                            player.realize();
                            VideoControl videocontrol = (VideoControl)player.getControl("VideoControl");
                            videocontrol.initDisplayMode(0, null);
                            if(quality == 1)
                            {
                                // One device model gets a 116x108 preview; every other model
                                // 120x160.
                                if(deviceModel.indexOf("EricssonW300c") >= 0)
                                {
                                    videocontrol.setDisplaySize(116, 108);
                                } else
                                {
                                    videocontrol.setDisplaySize(120, 160);
                                }
                            }
                            player.start();
                            // Steps 1 to 8 match the sizes and order of buildResolutionMenu.
                            switch(i)
                            {
                            case 1:
                                s = "&width=120&height=160";
                                break;
                            case 2:
                                s = "&width=240&height=320";
                                break;
                            case 3:
                                s = "&width=288&height=352";
                                break;
                            case 4:
                                s = "&width=480&height=640";
                                break;
                            case 5:
                                s = "&width=160&height=120";
                                break;
                            case 6:
                                s = "&width=320&height=240";
                                break;
                            case 7:
                                s = "&width=352&height=288";
                                break;
                            case 8:
                                s = "&width=640&height=480";
                                break;
                            default:
                                break;
                            }
                            try
                            {
                                if(s != null)
                                {
                                    // A snapshot that works records 1 for the size and an
                                    // exception records 0; buildResolutionMenu enables sizes from
                                    // these.
                                    videocontrol.getSnapshot("encoding=jpeg" + s);
                                    writeSizeSupport(i, 1);
                                }
                            }
                            catch(Exception e)
                            {
                                writeSizeSupport(i, 0);
                            }
                        }
                        catch(Exception e) { }
                        finally
                        {
                            if(player != null)
                            {
                                try
                                {
                                    player.stop();
                                }
                                catch(Exception e) { }
                                player.close();
                            }
                        }
                        // The message shows the next step times ten, so after probing step 3 it
                        // reads 40%.
                        captureStep++;
                        synchronized(progress)
                        {
                            progress.setMessage(Resources.getString(238) + captureStep * 10 + "%");
                        }
                    } else
                    {
                        // After step 8, or Cancel's 9, setting 9 is stored as 1 and the box
                        // closed.
                        capturing = false;
                        storeSetting(9, 1);
                        releaseRequest();
                        buildCameraMenu();
                        requestRepaint(Integer.MAX_VALUE);
                    }
                    repaint();
                } else
                if(emoticonLoaded)
                {
                    // Repaints after paint found that a grid entry has arrived.
                    emoticonLoaded = false;
                    requestRepaint(Integer.MAX_VALUE);
                } else
                if(clearCacheRequested)
                {
                    // Clearing runs here rather than in a command handler: stored items and
                    // entries go, a new grid is built, and the session restarts.
                    clearCacheRequested = false;
                    Resources.clearCache();
                    clearRecordStores();
                    entryIndex.clear();
                    emoticonGrid = new Attribute(this, false);
                    refreshEmoticons();
                    resetAndRestart();
                } else
                if(animating && !chatTicking)
                {
                    // Blink alone: flip every 750 ms and redraw only the tab bar (flag 1).
                    blinkOn = !blinkOn;
                    requestRepaint(1);
                    try
                    {
                        joe.Thread.sleep(750);
                    }
                    catch(Exception e) {}
                } else if(!animating && chatTicking)
                {
                    // Chat ticking without blink: content redraw every 250 ms, only on screen 6;
                    // leaving screen 6 stops it.
                    if(screenId == 6)
                    {
                        synchronized(this)
                        {
                            try
                            {
                                joe.Thread.sleep(250);
                            }
                            catch(Exception e) {}
                        }
                        requestRepaint(2);
                    } else
                    {
                        chatTicking = false;
                        blinkTicks = 0;
                    }
                } else if(animating && chatTicking)
                {
                    if(screenId != 6)
                    {
                        chatTicking = false;
                        blinkTicks = 0;
                    } else
                    {
                        try
                        {
                            joe.Thread.sleep(250);
                        }
                        catch(Exception e) {}
                        // Both at once: 250 ms ticks redraw the content, and every third tick
                        // flips blinkOn with a full redraw, keeping the blink near 750 ms.
                        if(blinkTicks == 2)
                        {
                            blinkOn = !blinkOn;
                            blinkTicks = 0;
                            requestRepaint(Integer.MAX_VALUE);
                        } else
                        {
                            blinkTicks++;
                            requestRepaint(2);
                        }
                    }
                } else
                {
                    synchronized(this)
                    {
                        try
                        {
                            // Idle: waits up to 30 s, or until startBlinking, wakeUp or paint
                            // notifies.
                            wait(30000);
                        }
                        catch(Exception e) { }
                    }
                }
            }

            // one-time start-up: load the cached map and build the screens
            synchronized(cacheMap)
            {
                RecordStore store = null;
                try
                {
                    // Rebuilds cacheMap from the index records cacheImage wrote, URL then store
                    // name.
                    store = RecordStore.openRecordStore("40", false);
                    if(store.getNumRecords() > 0)
                    {
                        RecordEnumeration recordEnum = store.enumerateRecords(null, null, false);

                        while(recordEnum.hasNextElement())
                        {
                            byte[] record = recordEnum.nextRecord();
                            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                            DataInputStream in = new DataInputStream(bytes);
                            String key = in.readUTF();
                            String value = in.readUTF();
                            cacheMap.put(key, value);
                            in.close();
                            bytes.close();
                        }
                    }
                }
                catch(Exception e) { }
                finally
                {
                    closeStore(store);
                }
            }
            // Session records 1 and 2 of store "32" become idText and cachedText.
            idText = readSessionRecord(1);
            cachedText = readSessionRecord(2);
            fontSize = getSetting(11);
            showTime = getSetting(18) == 1;
            // The lists and the panel exist before the commands and ChatSender, which is handed
            // contactList and itemList.
            contactList = new ChatController(this);
            contactList.start();
            contactList.smileyImagesEnabled = getSetting(20) == 1;
            roomList = new Attribute(this);
            itemList = new ItemList(this, contactList);
            itemList.start();

            chatPanel = new ChatPanel(this);
            chatPanel.start();

            // Commands must exist before the boxes and the camera form add them.
            buildCommands();
            setCommandListener(this);
            messageBox = new joe.TextBox(Resources.getString(343), "", 320, 0);
            messageBox.addCommand(sendCommand);
            messageBox.addCommand(cancelCommand);
            messageBox.addCommand(emoticonsCommand);
            messageBox.addCommand(moreCommand);
            messageBox.setCommandListener(this);
            inputBox = new joe.TextBox("", "", 320, 0);
            inputBox.addCommand(okCommand);
            inputBox.addCommand(cancelCommand);
            inputBox.setCommandListener(this);
            cameraForm.addCommand(okCommand);
            cameraForm.addCommand(closeCommand);
            cameraForm.setCommandListener(this);
            chatSender = new ChatSender(this, midlet, contactList, itemList);
            chatSender.start();
            // A stored user name plus a record in store "25" shows the login form; auto sign-in
            // also needs entries 5 and 8 at 1 and a non-empty entry 2. Otherwise the setup form on
            // screen 49 is shown.
            if(appSettings.getString((short) 1).length() > 0 && readFirstRecord("25") != null)
            {
                showLoginForm();
                if(appSettings.getInteger((short) 5).intValue() == 1 &&
                        appSettings.getInteger((short) 8).intValue() == 1 &&
                        appSettings.getString((short) 1).length() > 0 &&
                        appSettings.getString((short) 2).length() > 0)
                {
                    // Entry 7 other than 1 makes the restart presence 1 instead of 99.
                    if(appSettings.getInteger((short) 7).intValue() != 1)
                    {
                        signInPresence = 1;
                    }
                    startLogin(appSettings.getString((short) 1), appSettings.getString((short) 2));
                }
            } else
            {
                setupNeeded = true;
                setupForm = new Form2(Resources.getString(193), 49,null,null);
                screenId = 49;
            }
            // The grid and the pinned menu are created last; releaseRequest closes the start-up
            // box and clearing startingUp moves the loop into service mode.
            emoticonGrid = new Attribute(this, false);
            editMenu = new Attribute(this, false);
            filteredItems = new Vector();
            releaseRequest();
            startingUp = false;
            requestRepaint(Integer.MAX_VALUE);
        } while(true);
    }

    /**
     * Menu for the network chosen by promptStage: the first item signs in (296) or out (297) by
     * its online flag and carries the network's code; the 27 item shows whether its sign-in
     * setting is on; 255 is enabled only when the network's flag is set.
     */
    public final Attribute buildNetworkMenu()
    {
        String label = Resources.getString(296);
        int item = 0;
        boolean open = false;
        boolean selected = false;
        switch (promptStage)
        {
            case 85:
                if (hasNetworkA)
                    open = true;
                if (getSetting(4) == 1)
                    selected = true;
                if (onNetworkA)
                    label = Resources.getString(297);
                item = 2;
                break;
            case 86:
                if (hasNetworkB)
                    open = true;
                if (getSetting(5) == 1)
                    selected = true;
                if (onNetworkB)
                    label = Resources.getString(297);
                item = 4;
                break;
            case 87:
                if (hasNetworkC)
                    open = true;
                if (getSetting(3) == 1)
                    selected = true;
                if (onNetworkC)
                    label = Resources.getString(297);
                item = 6;
                break;
            case 88:
                if (hasNetworkD)
                    open = true;
                if (getSetting(7) == 1)
                    selected = true;
                if (onNetworkD)
                    label = Resources.getString(297);
                item = 3;
                break;
            case 89:
                if (hasNetworkE)
                    open = true;
                if (getSetting(21) == 1)
                    selected = true;
                if (onNetworkE)
                    label = Resources.getString(297);
                item = 7;
                break;
        }
        Attribute menu = new Attribute(24, getNetworkName(), false);
        menu.addChild(-1, label, (byte) 1, null, item, false, null);
        menu.addChild(-1, Resources.getString(108), (byte) 1, null, -1, false, null, true);
        String settingLabel = Resources.getString(27);
        menu.addChild(-1, settingLabel, (byte) 1, selected ? Resources.getString(223) : Resources.getString(221), -1, false, null);
        String blockLabel = Resources.getString(255);
        menu.addChild(-1, blockLabel, (byte) (open ? 1 : 2), null, -1, false, null);
        menu.layout();
        return menu;
    }

    /**
     * Contact menu titled with the label, else the type-1 handle, else 191. hide drops the top
     * actions; edited or hide gives the management items instead of the shared ones. For presence
     * 99, chat (237) is disabled without a type-1 handle and replaced by 271 with one.
     */
    private Attribute buildContactMenu(Profile profile, boolean edited, boolean hide)
    {
        String title = Resources.isEmpty(profile.label) ? (!Resources.isEmpty(profile.type1Handle) ? profile.type1Handle : Resources.getString(191)) : profile.label;
        Attribute menu = new Attribute(1, title, false);
        byte type = (byte) (ChatSender.connected ? 1 : 2);
        if (!hide)
        {
            if (profile.presence == 99)
            {
                if (profile.type1Handle == null)
                    menu.addChild(-1, Resources.getString(237), (byte) 2, null, -1, false, null);
                else
                    menu.addChild(-1, Resources.getString(271), type, null, -1, false, null);
            }
            else
                menu.addChild(-1, Resources.getString(237), type, null, -1, false, null);
            menu.addChild(-1, Resources.getString(41), type, null, -1, false, null);
            menu.addChild(-1, Resources.getString(299), type, null, -1, false, null);
            if (profile.type1Handle != null)
                menu.addChild(-1, Resources.getString(333), type, null, -1, false, null);
        }
        if (!edited && !hide)
        {
            menu.addChild(-1, Resources.getString(204), type, null, -1, true, null, true);
            addCommonItems(menu, true);
            menu = appendItems(menu, contactMenuExtras);
        }
        else
        {
            if (profile.type1Handle != null)
            {
                menu.addChild(-1, Resources.getString(133), type, null, -1, false, null);
                menu.addChild(-1, Resources.getString(185), type, null, -1, false, null);
                menu.addChild(-1, Resources.getString(38), type, null, -1, false, null);
                if (profile.presence != 99)
                    menu.addChild(-1, Resources.getString(110), type, null, -1, false, null);
                menu.addChild(-1, Resources.getString(334), type, null, -1, false, null);
            }
            menu.addChild(-1, Resources.getString(205), type, null, -1, true, null);
            menu.addChild(-1, Resources.getString(107), type, null, -1, false, null);
            menu.addChild(-1, Resources.getString(96), type, null, -1, false, null);
        }
        menu.layout();
        return menu;
    }

    /**
     * Static menus from here to buildPhoneMenu enable every item only while connected.
     */
    private static Attribute buildExtrasMenu()
    {
        byte type = (byte) (ChatSender.connected ? 1 : 2);
        Attribute menu = new Attribute(59, Resources.getString(195), false);
        menu.addChild(-1, Resources.getString(368), type, null, -1, false, null);
        menu.addChild(-1, Resources.getString(369), type, null, -1, false, null);
        menu.addChild(-1, Resources.getString(194), type, null, -1, false, null);
        menu.addChild(-1, Resources.getString(370), type, null, -1, false, null);
        menu.addChild(-1, Resources.getString(192), type, null, -1, false, null);
        menu.layout();
        return menu;
    }

    private static Attribute buildPrivacySettingsMenu()
    {
        byte type = (byte) (ChatSender.connected ? 1 : 2);
        Attribute menu = new Attribute(62, Resources.getString(235), false);
        menu.addChild(-1, Resources.getString(239), type, null, -1, false, null);
        menu.addChild(-1, Resources.getString(211), type, null, -1, false, null);
        menu.addChild(-1, Resources.getString(43), type, null, -1, false, null);
        menu.addChild(-1, Resources.getString(237), type, null, -1, false, null);
        menu.addChild(-1, Resources.getString(187), type, null, -1, false, null);
        menu.layout();
        return menu;
    }

    private static Attribute buildInfoMenu()
    {
        byte type = (byte) (ChatSender.connected ? 1 : 2);
        Attribute menu = new Attribute(62, Resources.getString(92), false);
        menu.addChild(-1, Resources.getString(69), type, null, -1, false, null);
        menu.addChild(-1, Resources.getString(5), type, null, -1, false, null);
        menu.addChild(-1, Resources.getString(36), type, null, -1, false, null);
        menu.addChild(-1, Resources.getString(313), type, null, -1, false, null);
        menu.layout();
        return menu;
    }

    private static Attribute buildPhoneMenu()
    {
        byte type = (byte) (ChatSender.connected ? 1 : 2);
        Attribute menu = new Attribute(61, Resources.getString(44), false);
        menu.addChild(-1, Resources.getString(41), type, null, -1, false, null);
        menu.addChild(-1, Resources.getString(299), type, null, -1, false, null);
        menu.layout();
        return menu;
    }

    /**
     * Repeats only what a held key should: UP and DOWN anywhere unless a progress box is up, LEFT
     * and RIGHT only on screens 7 and 59 with nothing open. Each repeat goes through leyPressed.
     */
    protected final void keyRepeated(int keyCode)
    {
        int event = getGameAction(keyCode);
        Attribute menu = peekMenu();
        Attribute dialog = peekDialog();
        if (event != UP && event != DOWN)
        {
            if (event != RIGHT && event != LEFT || progress != null || dialog != null || menu != null)
                return;
            switch (screenId)
            {
                case 7:
                case 59:
                    break;
                default:
                    return;
            }
        }
        else
        {
            if (progress != null)
                return;
            if (dialog == null)
            {
                if (menu == null)
                {
                    switch (screenId)
                    {
                        // On screen 10, UP stops at the first row and DOWN uses moveDown(true), a
                        // variant leyPressed does not use.
                        case 10:
                            if (event == UP)
                            {
                                if (contactList.getSelection() != 0)
                                {
                                    leyPressed(keyCode);
                                    return;
                                }
                                return;
                            }
                            if (event == DOWN)
                            {
                                contactList.moveDown(true);
                                return;
                            }
                            return;
                        case 48:
                            leyPressed(keyCode);
                            return;
                        case 55:
                            // On screen 55, DOWN stops when selectNext(true) reports no move, and
                            // UP stops at the first item.
                            if (event != UP)
                            {
                                if (event == DOWN && roomList.getCount() != 0 && roomList.selectNext(true))
                                    requestRepaint(2);
                                return;
                            }
                            if (roomList.getSelectedIndex() != 0)
                            {
                                leyPressed(keyCode);
                                return;
                            }
                            return;
                        default:
                            leyPressed(keyCode);
                            return;
                    }
                }
                // stop repeating at either end of the menu
                if (event == UP && menu.position == 0 || event == DOWN && menu.position == menu.children.size() - 1)
                    return;
                leyPressed(keyCode);
                return;
            }
        }
        leyPressed(keyCode);
    }

    /**
     * Handles one key: a progress box blocks navigation, then the top dialog, the top menu and
     * finally the current screen get it. Keys nobody uses fall through without effect.
     */
    public final void leyPressed(int keyCode)
    {
        int event = getGameAction(keyCode);
        Attribute menu = peekMenu();
        Attribute dialog = peekDialog();
        PageCache page = itemList.getPage(itemList.selectedIndex);
        switch (event)
        {
            case UP:
                if (progress == null)
                {
                    if (dialog == null)
                    {
                        if (menu == null)
                        {
                            // No overlay: UP moves within the current screen's list, form or page;
                            // screens not named here scroll activeWidget.
                            switch (screenId)
                            {
                                case 6:
                                    if (itemList.getChat(itemList.selectedIndex).scrollLineUp())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 7:
                                    if (emoticonGrid.moveUp())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 10:
                                    this.contactList.moveUp();
                                    requestRepaint(2);
                                    return;
                                case 18:
                                case 36:
                                case 49:
                                    setupForm.scrollUp();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 47:
                                    filePicker.moveUp();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 48:
                                    page.scrollUp();
                                    requestRepaint(2);
                                    return;
                                case 50:
                                    if (chatPanel.moveUp())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 55:
                                    if (roomList.selectPrevious())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (editMenu.moveUp())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                default:
                                    activeWidget.scrollUp();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                            }
                            break;
                        }
                        // With a menu open, UP moves its selection and redraws only the menu (flag
                        // 4).
                        menu.moveSelectionUp();
                        requestRepaint(4);
                        return;
                    }
                    // A dialog scrolls; flag 8 redraws just the dialog.
                    if (dialog.scrollUp())
                    {
                        requestRepaint(8);
                        return;
                    }
                }
                break;
            case LEFT:
                // LEFT with nothing open switches tab (direction 1) when there is more than one
                // tab, or moves within grids and the file picker. With menus open it pops back to
                // the parent, but never closes the root.
                if (progress == null && dialogs.isEmpty())
                {
                    if (openMenus.isEmpty())
                    {
                        if (itemList.items.size() != 1)
                        {
                            switch (screenId)
                            {
                                case 6:
                                case 10:
                                case 48:
                                case 50:
                                case 55:
                                    itemList.moveSelection(1);
                                    return;
                                case 7:
                                    if (emoticonGrid.moveLeft())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 47:
                                    if (filePicker.scrollLeft())
                                    {
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (editMenu.moveLeft())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    if (openMenus.size() > 1)
                    {
                        popMenu();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                }
                break;
            case RIGHT:
                // RIGHT mirrors LEFT; on screen 17 it opens call options for a type-3 item, and in
                // a menu it selects the item when canSelect allows.
                if (progress == null && dialogs.isEmpty())
                {
                    if (openMenus.isEmpty())
                    {
                        if (itemList.items.size() != 1)
                        {
                            switch (screenId)
                            {
                                case 6:
                                case 10:
                                case 48:
                                case 50:
                                case 55:
                                    itemList.moveSelection(2);
                                    return;
                                case 7:
                                    if (emoticonGrid.moveRight())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 17:
                                    if (activeWidget.getItemType(activeWidget.getSelectedIndex()) == 3)
                                    {
                                        openMenus.addElement(buildCallOptionsMenu());
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                case 47:
                                    if (filePicker.scrollRight())
                                    {
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (editMenu.moveRight())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    if (menu != null && menu.canSelect())
                    {
                        commandAction(selectCommand, this);
                        return;
                    }
                }
                break;
            case DOWN:
                if (progress == null)
                {
                    if (dialog == null)
                    {
                        if (menu == null)
                        {
                            switch (screenId)
                            {
                                case 6:
                                    if (itemList.getChat(itemList.selectedIndex).scrollLineDown())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 7:
                                    if (emoticonGrid.moveDown())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 10:
                                    this.contactList.moveDown(false);
                                    return;
                                case 18:
                                case 36:
                                case 49:
                                    setupForm.scrollDown();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 47:
                                    filePicker.moveDown();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 48:
                                    page.scrollDown();
                                    requestRepaint(2);
                                    return;
                                case 50:
                                    if (chatPanel.moveDown())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 55:
                                    if (roomList.selectNext(false))
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 59:
                                    if (editMenu.moveDown())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                default:
                                    activeWidget.scrollDown();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                            }
                            break;
                        }
                        menu.moveSelectionDown();
                        requestRepaint(4);
                        return;
                    }
                    if (dialog.scrollDown())
                    {
                        requestRepaint(8);
                        return;
                    }
                }
                break;
            case FIRE:
                // FIRE: with nothing on top the action depends on the screen, and on screen 6 on
                // tab kind and connection; an open menu or dialog takes activeCommand.
                if (progress == null)
                {
                    if (dialogs.isEmpty())
                    {
                        if (openMenus.isEmpty())
                        {
                            if (screenId != 10)
                            {
                                if (screenId != 48)
                                {
                                    if (screenId == 6)
                                    {
                                        // Tab kinds 4 and 5: an expanded chat writes, a collapsed
                                        // kind 4 closes and a collapsed kind 5 rejoins; offline,
                                        // FIRE opens the options menu and selects its first item.
                                        switch (itemList.getItemType(itemList.selectedIndex))
                                        {
                                            case 4:
                                            case 5:
                                                if (ChatSender.connected)
                                                {
                                                    if (!itemList.getChat(itemList.selectedIndex).expanded)
                                                    {
                                                        if (itemList.getItemType(itemList.selectedIndex) == 4)
                                                        {
                                                            commandAction(closeCommand, this);
                                                            return;
                                                        }
                                                        commandAction(rejoinCommand, this);
                                                        break;
                                                    }
                                                    commandAction(writeCommand, this);
                                                    return;
                                                }
                                                commandAction(optionsCommand, this);
                                                commandAction(selectCommand, this);
                                                return;
                                            default:
                                                if (!ChatSender.connected)
                                                {
                                                    commandAction(optionsCommand, this);
                                                    commandAction(selectCommand, this);
                                                    return;
                                                }
                                                commandAction(writeCommand, this);
                                                return;
                                        }
                                        break;
                                    }
                                    if (screenId != 55)
                                    {
                                        if (screenId == 50)
                                        {
                                            if (chatPanel.selectedIndex >= 0)
                                            {
                                                commandAction(activeCommand, this);
                                                commandAction(selectCommand, this);
                                                return;
                                            }
                                            break;
                                        }
                                        if (display.getCurrent() != messageBox)
                                        {
                                            if (activeCommand != null)
                                            {
                                                commandAction(activeCommand, this);
                                                return;
                                            }
                                            break;
                                        }
                                        if (mode == 7)
                                        {
                                            commandAction(sendCommand, this);
                                            return;
                                        }
                                        break;
                                    }
                                    if (ChatSender.connected)
                                    {
                                        commandAction(activeCommand, this);   // Options, as paint offers on the room list
                                        return;
                                    }
                                    break;
                                }
                                // Page tab: when the page is not ready the options menu opens
                                // first and selectCommand then picks from it; when ready,
                                // selectCommand follows the focused link.
                                if (!page.ready)
                                    commandAction(optionsCommand, this);
                                commandAction(selectCommand, this);
                                return;
                            }
                            // Contact tab: the row's kind decides. 6 opens currentTitle and 7 its
                            // address in a page tab when connected, 1 opens the contact menu, 0
                            // toggles the group and 8 acts on the room tree through
                            // handleSelection.
                            Profile profile = this.contactList.getProfile(this.contactList.getSelection());
                            if (profile.kind != 6)
                            {
                                if (profile.kind != 1)
                                {
                                    if (profile.kind != 0)
                                    {
                                        if (profile.kind != 8)
                                        {
                                            if (profile.kind == 7 && ChatSender.connected)
                                            {
                                                sendRequest(this.contactList.getProfile(this.contactList.getSelection()).address, null, true, true, null);
                                                return;
                                            }
                                            break;
                                        }
                                        if (ChatSender.connected)
                                        {
                                            handleSelection();
                                            return;
                                        }
                                        break;
                                    }
                                    this.contactList.setExpanded(!profile.expanded, this.contactList.getSelection());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                openMenus.addElement(buildContactMenu(profile, true, false));
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            if (ChatSender.connected)
                            {
                                sendRequest(currentTitle, null, true, true, null);
                                return;
                            }
                            break;
                        }
                        if (activeCommand != null)
                        {
                            commandAction(activeCommand, this);
                            return;
                        }
                        break;
                    }
                    if (activeCommand != null)
                    {
                        commandAction(activeCommand, this);
                        return;
                    }
                }
                break;
            default:
                // Other keys with nothing open: '#' opens the open-chats menu when it has items,
                // and number keys page or jump where the screen supports it: 3 up and 9 down a
                // page, 1 to the top, 7 to the bottom.
                if (openMenus.isEmpty() && dialogs.isEmpty())
                {
                    // '#' opens the main menu
                    if (keyCode == KEY_POUND && menu == null && dialog == null && progress == null && screenId != 7 && screenId != 59)
                    {
                        if (peekMenu() == null && peekDialog() == null && buildOpenChatsMenu().getChildCount() != 0)
                        {
                            openMenus.addElement(buildOpenChatsMenu());
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        break;
                    }
                    if (screenId == 10)
                    {
                        if (keyCode == KEY_NUM3)
                        {
                            this.contactList.pageUp();
                            return;
                        }
                        if (keyCode == KEY_NUM9)
                        {
                            this.contactList.pageDown();
                            return;
                        }
                        if (keyCode == KEY_NUM1)
                        {
                            this.contactList.scrollToTop();
                            return;
                        }
                        if (keyCode == KEY_NUM7)
                        {
                            this.contactList.scrollToBottom();
                            return;
                        }
                        break;
                    }
                    if (screenId == 48)
                    {
                        if (keyCode == KEY_NUM9)
                        {
                            page.pageDown();
                            return;
                        }
                        if (keyCode == KEY_NUM3)
                        {
                            page.pageUp();
                            return;
                        }
                        break;
                    }
                    if (screenId == 7 || screenId == 59)
                    {
                        if (keyCode == KEY_NUM9)
                        {
                            if (emoticonGrid.stepForward())
                            {
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        if (keyCode == KEY_NUM3 && emoticonGrid.stepBack())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        break;
                    }
                    if (screenId == 50)
                    {
                        if (keyCode == KEY_NUM9)
                        {
                            chatPanel.pageDown();
                            return;
                        }
                        if (keyCode == KEY_NUM3)
                        {
                            chatPanel.pageUp();
                            return;
                        }
                        if (keyCode == KEY_NUM1)
                        {
                            chatPanel.scrollToTop();
                            return;
                        }
                        if (keyCode == KEY_NUM7)
                        {
                            chatPanel.scrollToBottom();
                            return;
                        }
                        break;
                    }
                    if (screenId == 6)
                    {
                        Attribute item = itemList.getChat(itemList.selectedIndex);
                        if (keyCode == KEY_NUM9)
                        {
                            if (item.scrollPageDown())
                            {
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        if (keyCode == KEY_NUM3)
                        {
                            if (item.scrollPageUp())
                            {
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        if (keyCode == KEY_NUM1)
                        {
                            if (item.scrollToTop())
                            {
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        if (keyCode == KEY_NUM7)
                        {
                            if (item.scrollToBottom())
                            {
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        // '*' on a chat tab asks for its participants: chat type 3 through request
                        // 707, type 2 through requestParticipants, each skipped while already
                        // pending.
                        if (keyCode == KEY_STAR && openMenus.size() == 0 && dialogs.size() == 0 && progress == null)
                        {
                            if (item.getChatType() != 3)
                            {
                                if (item.getChatType() == 2 && !chatSender.isPending((short) 754))
                                {
                                    startRequest(Resources.getString(264));
                                    chatSender.requestParticipants(item.targetId, (byte) item.getHandleType());
                                    return;
                                }
                                break;
                            }
                            if (!chatSender.isPending((short) 707))
                            {
                                startRequest(Resources.getString(176));
                                chatSender.send((short) 707, item.targetId);
                                return;
                            }
                        }
                        break;
                    }
                    // The room tree always gets a full redraw after a number key, whether or not
                    // it moved.
                    if (screenId == 55)
                    {
                        if (keyCode == KEY_NUM3)
                        {
                            roomList.pageUp();
                        }
                        else if (keyCode == KEY_NUM9)
                        {
                            roomList.pageDown();
                        }
                        else if (keyCode == KEY_NUM1)
                        {
                            if (roomList.jumpToStart())
                                requestRepaint(2);
                        }
                        else if (keyCode == KEY_NUM7 && roomList.jumpToEnd())
                        {
                            requestRepaint(2);
                        }
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    break;
                }
                // With a menu open, 9 and 3 page it, and '#' closes all menus when the top is the
                // type-47 tab menu.
                if (dialogs.isEmpty())
                {
                    Attribute top = peekMenu();
                    if (keyCode == KEY_NUM9)
                    {
                        top.nextPage();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (keyCode == KEY_NUM3)
                    {
                        top.previousPage();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (keyCode == KEY_POUND && top.type == 47)
                    {
                        closeMenus();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                }
                break;
        }
    }

    // soft keys, menu items and text boxes all end here (RIGHT and FIRE pass the same commands)
    public void commandAction(Command c, javax.microedition.lcdui.Displayable d)
    {
        // Dispatch order: text boxes and Send, camera form, progress box, top dialog, top menu,
        // then the screen; a full repaint follows every command.
        Attribute menu = peekMenu();
        Attribute dialog = peekDialog();
        if (d == inputBox || d == messageBox || c == sendCommand)
        {
            answerTextBox(c);
        }
        else if (d == cameraForm)
        {
            if (c == okCommand)
                camera.start();   // takes the picture and shows it on the canvas
            else
            {
                camera.release();
                display.setCurrent(this);
                itemList.selectTab(itemList.selectedIndex);
            }
        }
        else if (progress != null)
        {
            if (c == cancelCommand && capturing)
                captureStep = 9;   // the capture thread ends the size detection and closes the box
            else if (c == cancelCommand)
                releaseRequest();
        }
        else if (dialog != null)
        {
            // The dialog is popped before it is handled, so any dialog the handler pushes stays on
            // top.
            popDialog();
            switch (dialog.itemType)
            {
                case 5:
                    // Yes on a contact request adds entry 1 to the first group; any answer drops
                    // the request.
                    if (c == yesCommand && contactList.getGroups().size() > 0)
                        chatSender.addContact(peekRequest().getString((short) 1), ((Profile) contactList.getGroups().elementAt(0)).parentId);
                    if (!contactRequests.isEmpty())
                        popRequest();
                    break;
                case 7:
                case 8:
                case 9:
                    // Alert dialogs drop the front alert; Open or Yes, offered only by kinds 8 and
                    // 9, loads the dialog's text, there the alert URL, in a page tab.
                    if (!alerts.isEmpty())
                        alerts.removeElementAt(0);
                    if (c == openCommand || c == yesCommand)
                        sendRequest(dialog.text, null, true, true, null);
                    break;
                default:
                    if (c != okCommand)
                        break;
                    // OK after an announcement (mode 14) loads startPage and continues at step 3;
                    // after modes 20 and 23 it continues at step 1.
                    if (mode == 14)
                    {
                        announcementShown = false;
                        if (startPage != null)
                            sendRequest(startPage, null, false, true, null);
                        advanceState(3);
                    }
                    else if (mode == 20 || mode == 23)
                    {
                        awaitingContact = false;
                        advanceState(1);
                    }
            }
        }
        else if (menu != null)
        {
            // Cancel pops one level; Select acts on the highlighted child.
            if (c == cancelCommand)
                popMenu();
            else if (c == selectCommand && menu.position < menu.children.size())
                selectItem(menu, (Attribute) menu.children.elementAt(menu.position));
        }
        else
        {
            screenCommand(c);
        }
        requestRepaint(Integer.MAX_VALUE);
    }

    private int participantAction;   // the tag of the person item waiting for the participants
    /**
     * Handle chosen last in a participants menu; the 157 group picker adds it as a contact.
     */
    private String participant;

    /**
     * Reads the text before switching back to the canvas: inputBox for OK, messageBox otherwise.
     * mode says what OK means; Send, Clear, Emoticons and More come from the message box.
     */
    private void answerTextBox(Command c)
    {
        String text = (c == okCommand ? inputBox : messageBox).getString();
        display.setCurrent(this);
        if (c == okCommand && mode == 54)
        {
            sendStatus(null, text);
        }
        else if (c == okCommand && mode == 1)
        {
            sendSms(smsNumber, text);
        }
        else if (c == okCommand && mode == 270)
        {
            joinRoom(text, false);
        }
        else if (c == okCommand && mode == 107)
        {
            chatSender.changeContact(contactList.getProfile(contactList.getSelection()).type1Handle, text);
        }
        else if (c == okCommand && (mode == 39 || mode == 139))
        {
            chatSender.changeGroup(mode == 39 ? -1 : contactList.getProfile(contactList.getSelection()).parentId, text);
        }
        else if (c == okCommand)
        {
            // Plain form editing: the text becomes the selected item's value. On login screen 15 a
            // type-5 item moves to the next field, and any other item with text and a filled first
            // field signs in with that text as the second argument.
            int i = activeWidget.getSelectedIndex();
            activeWidget.setValue(i, text);
            activeWidget.setText(i, text);
            if (screenId == 15 && activeWidget.getItemType(i) == 5)
                activeWidget.scrollDown();
            else if (screenId == 15 && hasText(inputBox) && !Resources.isEmpty(activeWidget.getValue(0)))
                startLogin(activeWidget.getValue(0), text);
        }
        else if (c == sendCommand && text.length() > 0)
        {
            // The message is shown in the chat first, then sent: a chat with no group id and a
            // group name gets a group message, everything else a private one.
            Attribute chat = itemList.getChat(itemList.selectedIndex);
            chat.update(0, appSettings.getString((short) 1), text, null, (short) 1, -1, -1, null);
            if (chat.getGroupId() == -1 && chat.groupName != null)
                chatSender.sendGroupMessage((short) chat.getHandleType(), chat.groupName, text, chat.getSessionId(), null, (short) 1, -1);
            else
                chatSender.sendPrivateMessage((short) chat.getHandleType(), chat.getHandle(), chat.getGroupId(), text, null, (short) 1, -1);
            messageBox.setString("");   // sent: the next message starts empty, whichever way it opens the box
        }
        else if (c == clearCommand)
        {
            messageBox.setString("");
            display.setCurrent(messageBox);
        }
        else if (c == emoticonsCommand)
        {
            // Screen 7 is the grid; Insert or Close there returns to the message box.
            screenId = 7;
        }
        else if (c == moreCommand)
        {
            // More opens the chat-tab menu over the canvas.
            addMenu(buildChatTabMenu());
        }
    }

    private void sendSms(String number, String text)
    {
        javax.wireless.messaging.MessageConnection link = null;
        try
        {
            link = (javax.wireless.messaging.MessageConnection) javax.microedition.io.Connector.open("sms://" + number);
            javax.wireless.messaging.TextMessage message = (javax.wireless.messaging.TextMessage) link.newMessage(javax.wireless.messaging.MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            link.send(message);
        }
        catch (Exception e)
        {
            pushDialog(e.toString(), mode, Resources.getString(120), screenId, 2, -1);
        }
        finally
        {
            try
            {
                link.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Commands with no menu or dialog on top. Options builds the menu for the current screen or,
     * on the contact list, for the selected row's kind; the other commands act by screenId.
     */
    private void screenCommand(Command c)
    {
        PageCache page = itemList.getPage(itemList.selectedIndex);
        if (c == optionsCommand)
        {
            Attribute next;
            if (screenId == 6)
                next = buildChatTabMenu();
            else if (screenId == 55)
                next = buildRoomsMenu();
            else if (screenId == 48)
                next = buildPageTabMenu(page.getFocus() != null);
            else if (screenId == 50)
                next = buildUpdatesMenu();
            else if (!ChatSender.connected)
                next = buildOfflineMenu();
            else if (contactList.getCount() == 0)
                next = buildSelfMenu();
            else
            {
                Profile profile = contactList.getProfile(contactList.getSelection());
                next = profile.kind == 1 ? buildContactMenu(profile, false, false) : profile.kind == 0 ? buildGroupRowMenu(profile) : buildSelfMenu();
            }
            openMenus.addElement(next);
        }
        else if (c == writeCommand)
        {
            openWriteBox();
        }
        else if (c == rejoinCommand)
        {
            joinRoom(itemList.getChat(itemList.selectedIndex).name, false);
        }
        else if (c == closeCommand && screenId == 6)
        {
            closeTab();
        }
        else if (screenId == 7)
        {
            // Insert puts the selected keyword's id at the caret; either way the message box comes
            // back.
            if (c == insertCommand && emoticonGrid.position < emoticonGrid.children.size())
                messageBox.insert(((Attribute) emoticonGrid.children.elementAt(emoticonGrid.position)).id, messageBox.getCaretPosition());
            itemList.selectTab(itemList.selectedIndex);
            display.setCurrent(messageBox);
        }
        else if (screenId == 48)
        {
            // Page: Select follows the focused link, anything else goes back when history holds
            // more than one page.
            if (c == selectCommand)
                openLink(page);
            else if (page.history.size() > 1)
                page.navigate(page.goBack(), null, false, true);
        }
        else if (c == exitCommand)
        {
            // Exit logs out first when connected, then ends the MIDlet.
            if (ChatSender.connected)
                chatSender.logout(false);
            midlet.notifyDestroyed();
        }
        else if (c == refreshCommand)
        {
            refreshRooms();
        }
        else if (screenId == 49)
        {
            showLoginForm();
        }
        else if (screenId == 47 && c == okCommand && filePicker.mode == 0)
        {
            // File picker: OK opens the selection in browse mode 0, and Cancel in another mode
            // returns to mode 0.
            filePicker.openSelected();
        }
        else if (screenId == 47 && c == cancelCommand && filePicker.mode != 0)
        {
            filePicker.mode = 0;
        }
        else if (c == okCommand && (screenId == 45 || screenId == 47))
        {
            // the menu's mode says where the photo goes: 26 album, 55 display picture, 292 a chat
            chatSender.uploadPhoto(mode, screenId == 45 ? camera.snapshotData : filePicker.imageData);
            itemList.selectTab(itemList.selectedIndex);
        }
        else if (c == okCommand && activeWidget != null && activeWidget.screen == screenId)
        {
            // OK on a form item opens inputBox with its value; type 10 items use PASSWORD input.
            int i = activeWidget.getSelectedIndex();
            String value = activeWidget.getValue(i);
            showInputBox(activeWidget.getLabel(i), value == null ? "" : value, 320, activeWidget.getItemType(i) == 10 ? TextField.PASSWORD : TextField.ANY, 0);
        }
        else if (c == selectCommand && activeWidget.screen == screenId && activeWidget.getItemType(activeWidget.getSelectedIndex()) == 12)
        {
            // The first type-5 item holds the contact handle; the selected item's value is parsed
            // as the group id.
            int field = 0;
            while (activeWidget.getItemType(field) != 5)
                field++;
            chatSender.addContact(activeWidget.getValue(field), Integer.parseInt(activeWidget.getValue(activeWidget.getSelectedIndex())));
            itemList.selectTab(itemList.selectedIndex);
        }
        else if (c == nextCommand || c == selectCommand)
        {
            activeWidget.scrollDown();
        }
        else
        {
            itemList.selectTab(itemList.selectedIndex);
        }
    }

    /**
     * Acts on the focused item's value only when something has focus.
     */
    private void openLink(PageCache page)
    {
        if (page.getFocus() != null)
            handleMig33Command(page.getFocus().value, page);
    }

    /**
     * Removes the selected tab and selects the index left behind, never below 0.
     */
    private void closeTab()
    {
        // a joined room is left on the server too, which tells its other members
        if (itemList.getItemType(itemList.selectedIndex) == 5 && itemList.getChat(itemList.selectedIndex).expanded)
            chatSender.send((short) 702, itemList.getChat(itemList.selectedIndex).name);
        itemList.removeTab(itemList.selectedIndex);
        itemList.selectTab(Math.max(0, itemList.selectedIndex));
    }

    /**
     * True when key equals localised string id; a null key never matches.
     */
    private static boolean is(String key, int id)
    {
        return key != null && key.equals(Resources.getString(id));
    }

    /**
     * Acts on a chosen menu item. Disabled items (state 2) do nothing. Menus whose items carry
     * data are handled by menu type; other items fall through to submenu, the in-place setting
     * toggles and finally actions chosen by key after the menus close.
     */
    private void selectItem(Attribute menu, Attribute item)
    {
        String key = item.key;
        int tag = item.tag;
        Profile profile = contactList.getCount() > 0 ? contactList.getProfile(contactList.getSelection()) : null;
        Attribute next = null;
        if (item.state == 2)
            return;
        switch (menu.type)
        {
            case 8:
                closeMenus();
                // Type 8 is the group picker: 205 adds the selected contact's type-1 handle, 157
                // the remembered participant, to the group whose id is the tag.
                if (is(menu.title, 205) || is(menu.title, 157))
                    chatSender.addContact(is(menu.title, 205) ? profile.type1Handle : participant, tag);
                return;
            case 30:
                // Type 30 lists handles: Invite sends an invitation on the tag's network; tags 101
                // and 103 open a private chat or the group picker; any other tag calls block, with
                // true only for 106.
                closeMenus();
                participant = key;
                if (is(menu.title, 16))
                {
                    Attribute chat = itemList.getChat(itemList.selectedIndex);
                    chatSender.invite(chat.getChatType(), tag, chat.getChatType() == 1 ? chat.getHandle() : chat.targetId, key);
                }
                else if (tag == 101)
                    openPrivateChat(key, (byte) 1);
                else if (tag == 103)
                    addMenu(buildGroupMenu(Resources.getString(157), false));
                else
                    chatSender.block(key, tag == 106);
                return;
            case 47:
                closeMenus();
                // Type 47 items pass their tag to selectTab.
                itemList.selectTab(tag);
                return;
            case 36:
            case 9:
                // Radio menus: the mark moves to the chosen item; type 36 stores the size index as
                // setting 8, type 9 sets and sends the presence.
                for (int i = 0; i < menu.children.size(); i++)
                    ((Attribute) menu.children.elementAt(i)).value = null;
                item.value = "*";
                if (menu.type == 36)
                {
                    storeSetting(8, tag);
                }
                else
                {
                    presence = tag;
                    sendStatus(String.valueOf(tag), null);
                }
                return;
            case 27:
                // Account items tagged 85 to 89 open the network menu for that stage.
                if (tag >= 85 && tag <= 89)
                {
                    promptStage = tag;
                    addMenu(buildNetworkMenu());
                    return;
                }
                break;
            case 24:
                if (is(key, 27))
                {
                    // Stage to setting: 85→4, 86→5, 87→3, 88→7, 89→21, as in signInNextNetwork;
                    // the label then shows the new state.
                    int setting = promptStage == 85 ? 4 : promptStage == 86 ? 5 : promptStage == 87 ? 3 : promptStage == 88 ? 7 : 21;
                    storeSetting(setting, getSetting(setting) == 1 ? 0 : 1);
                    updateItemValue(key, Resources.getString(getSetting(setting) == 1 ? 223 : 221));
                    return;
                }
                closeMenus();
                // 296 signs in with argument 1 and 297 signs out with 0, on the network code the
                // item carries.
                if (is(key, 296) || is(key, 297))
                    chatSender.setNetworkSignIn((short) 206, tag, is(key, 296) ? 1 : 0, false);
                return;
            case 25:
                closeMenus();
                // The tag is a handle type; levelToNetwork turns it into openPrivateChat's code,
                // e.g. tag 8 → 6, which opens a kind-8 tab.
                openPrivateChat(Attribute.handle(profile, tag), levelToNetwork((byte) tag));
                return;
            case 28:
                // Photo source: 130 opens the camera on screen 45, 129 the file picker on screen
                // 47, and 131 loads the album page only for chat photos (mode 292).
                closeMenus();
                if (is(key, 130))
                {
                    try
                    {
                        cameraForm.deleteAll();
                        camera = new VideoSnapshot(this);
                        screenId = 45;
                        display.setCurrent(cameraForm);
                    }
                    catch (Exception e)
                    {
                        pushDialog(e.getMessage(), mode, Resources.getString(120), screenId, 2, -1);
                    }
                }
                else if (is(key, 129))
                {
                    filePicker = new FileBrowser(this);
                    filePicker.start();
                    screenId = 47;
                }
                else if (is(key, 131) && mode == 292)
                    sendRequest("album?" + COMMAND_SCHEME, null, true, true, null);   // the server writes the album's links in the scheme it is given
                return;
            case 1:
                // Contact menu items open submenus, or the call form and the SMS box after the
                // menus close.
                if (is(key, 237))
                    next = buildPrivateChatMenu(profile);
                else if (is(key, 204))
                    next = buildContactMenu(profile, true, true);
                else if (is(key, 205))
                    next = buildGroupMenu(key, false);
                else if (is(key, 110))
                    next = buildPrivacyMenu();
                else if (is(key, 41) || is(key, 299))
                {
                    closeMenus();
                    if (is(key, 41))
                        showCallForm(profile);
                    else
                        writeSms(profile.phone);
                    return;
                }
                break;
            case 2:
            case 10:
                // Expand and open items: type 2 toggles the group row, type 10 acts on the room
                // tree.
                if (is(key, 123) || is(key, 77) || is(key, 169) || is(key, 132))
                {
                    closeMenus();
                    if (menu.type == 2)
                        contactList.setExpanded(!profile.expanded, contactList.getSelection());
                    else
                        handleSelection();
                    return;
                }
                break;
            case 43:
            case 46:
            case 61:
                if (is(key, 288) || is(key, 373) || is(key, 76))
                    break;   // the settings, the main menu and Close tab, as elsewhere
                // Call form, page tab and phone menus act directly after closing.
                closeMenus();
                if (is(key, 118))
                    dialPhone(activeWidget.getValue(activeWidget.getSelectedIndex()));
                else if (is(key, 119))
                    screenCommand(okCommand);
                else if (is(key, 243))
                {
                    activeWidget.setValue(activeWidget.getSelectedIndex(), null);
                    activeWidget.setText(activeWidget.getSelectedIndex(), "");
                }
                else if (is(key, 279))
                    itemList.selectTab(itemList.findTabByType(1));
                else if (is(key, 73))
                    openLink(itemList.getPage(itemList.selectedIndex));
                else if (is(key, 41))
                    startCall(null, "");
                else if (is(key, 299))
                    writeSms("");
                return;
        }
        // Items that name a submenu open it above the current menu.
        if (next == null)
            next = submenu(key);
        if (next != null)
        {
            addMenu(next);
            return;
        }
        // Setting 2 toggles in place; the menu stays open.
        if (is(key, 302))
        {
            storeSetting(2, getSetting(2) == 1 ? 0 : 1);
            updateItemValue(key, Resources.getString(getSetting(2) == 1 ? 223 : 221));
            return;
        }
        if (is(key, 240) || is(key, 112))
        {
            if (is(key, 240))
                showTime = !showTime;
            else
                fontSize = fontSize == 1 ? 2 : 1;
            // Both display settings are stored whichever changed.
            storeSetting(18, showTime ? 1 : 0);
            storeSetting(11, fontSize);
            updateItemValue(key, Resources.getString((is(key, 240) ? showTime : fontSize != 1) ? 147 : 293));
            return;
        }
        if (menu.type == 62 && (is(key, 27) || is(key, 252) || is(key, 184)))
        {
            // 27, 252 and 184 toggle appSettings entries 5, 8 and 7, the entries buildSignInMenu
            // reads, and save the packet.
            short setting = (short) (is(key, 27) ? 5 : is(key, 252) ? 8 : 7);
            appSettings.addEntry(new Attribute(setting, appSettings.getInteger(setting).intValue() == 1 ? 0 : 1));
            saveAppSettings();
            updateItemValue(key, Resources.getString(appSettings.getInteger(setting).intValue() == 1 ? 223 : 221));
            return;
        }
        // The remaining keys are actions, taken after every menu closes.
        closeMenus();
        if (is(key, 158))
            showHelpScreen();
        else if (is(key, 15))
            showAddContactScreen();
        else if (is(key, 372))
            showAddImContactScreen();
        else if (is(key, 323))
            showStatusMessageInput();
        else if (is(key, 324))
            openUpdatesTab();
        else if (is(key, 332) && chatPanel.getSelectedAddress() != null)
            sendRequest(chatPanel.getSelectedAddress(), null, true, true, null);
        else if (is(key, 342))
            openWriteBox();
        else if (is(key, 145))
            chatSender.logout(false);
        else if (is(key, 121))
            screenCommand(exitCommand);
        else if (is(key, 242))
            chatSender.reconnect();
        else if (is(key, 294))
            advanceState(3);
        else if (is(key, 295))
        {
            // Signs out of each online network with its code, A to E as 2, 4, 6, 3, 7.
            boolean[] online = {onNetworkA, onNetworkB, onNetworkC, onNetworkD, onNetworkE};
            int[] code = {2, 4, 6, 3, 7};
            for (int i = 0; i < code.length; i++)
                if (online[i])
                    chatSender.setNetworkSignIn((short) 206, code[i], 0, false);
        }
        else if (is(key, 59))
        {
            // Empties stored entry 2, the second startLogin argument.
            appSettings.addEntry(new Attribute((short) 2, ""));
            saveAppSettings();
        }
        else if (is(key, 194))
            screenId = 7;
        else if (is(key, 259))
            itemList.getChat(itemList.selectedIndex).clear();
        else if (is(key, 270))
            showInputBox(key, "", 320, TextField.ANY, 270);
        else if (is(key, 367))
            showInviteScreen("");
        else if (is(key, 271))
            openPrivateChat(profile.type1Handle, (byte) 1);
        else if (is(key, 38) || is(key, 45) && menu.type == 29 && itemList.getChat(itemList.selectedIndex).getChatType() == 1)
            chatSender.block(is(key, 38) ? profile.type1Handle : itemList.getChat(itemList.selectedIndex).getHandle(), true);
        else if (is(key, 187))
        {
            // The answer to request 322 comes back through showParticipants, titled 187 with each
            // name tagged 187.
            participantAction = 187;
            chatSender.send((short) 322, null);
        }
        else if (is(key, 90))
        {
            // Drops stored contacts before asking for the list again with 318.
            ChatController.clearStored();
            contactList.reset();
            chatSender.send((short) 318, null);
        }
        else if (is(key, 39))
            showInputBox(key, "", 320, TextField.ANY, 39);
        else if (is(key, 139) || is(key, 107))
            showInputBox(key, is(key, 139) ? profile.url : profile.label, 320, TextField.ANY, is(key, 139) ? 139 : 107);
        else if (is(key, 136) || is(key, 96))
        {
            if (is(key, 136))
                chatSender.changeGroup(profile.parentId, null);
            else
                chatSender.changeContact(profile.type1Handle, null);
            contactList.remove(profile);
        }
        else if (is(key, 133) && (menu.type == 1 || contactList.indexOfRow(itemList.getChat(itemList.selectedIndex).getId()) >= 0))
        {
            // 133 shows the handle and status message of the selected contact, or of the contact
            // whose row matches the chat tab.
            Profile person = menu.type == 1 ? profile : contactList.getProfile(contactList.indexOfRow(itemList.getChat(itemList.selectedIndex).getId()));
            pushDialog(person.type1Handle + (person.statusMessage == null ? "" : ": " + person.statusMessage), 43, person.label, screenId, 1, -1);
        }
        else if (is(key, 91))
            refreshRooms();
        else if (is(key, 358) || is(key, 256))
            chatSender.markRoom(menu.type == 10 ? roomList.getItemAt(roomList.getSelectedIndex()).title : itemList.getChat(itemList.selectedIndex).name, is(key, 358));
        else if (is(key, 75) || is(key, 76))
            closeTab();
        else if (is(key, 359) || is(key, 360))
        {
            contactList.showOffline = !contactList.showOffline;
            contactList.flushPending();
        }
        else if (is(key, 57))
        {
            // Cache clearing is left to the run thread.
            clearCacheRequested = true;
            wakeUp();
        }
        else if (is(key, 51))
        {
            // Starts the camera size probe from step 1 behind a progress box.
            startRequest(Resources.getString(238));
            captureStep = 1;
            capturing = true;
            wakeUp();
        }
        else if (is(key, 330) || menu.type == 29 && (tag == 101 || tag == 103 || tag == 106))
        {
            // Asks for participants, remembering the tag so showParticipants tags each name with
            // it; tag 102 is stored as 0.
            participantAction = tag == 102 ? 0 : tag;
            Attribute chat = itemList.getChat(itemList.selectedIndex);
            if (chat.getChatType() == 3)
            {
                startRequest(Resources.getString(176));
                chatSender.send((short) 707, chat.targetId);
            }
            else
            {
                startRequest(Resources.getString(264));
                chatSender.requestParticipants(chat.targetId, (byte) chat.getHandleType());
            }
        }
    }

    /** The participants of a room or group chat, or the blocked users, as a menu for the item that asked for them. */
    public final void showParticipants(String names)
    {
        // Does nothing unless an item is waiting for a list; an empty first name gives a menu
        // without items.
        if (participantAction == 0)
            return;
        Attribute menu = new Attribute(30, Resources.getString(participantAction == 187 ? 187 : 330), false);
        String[] handles = Resources.split(names, " ");
        for (int i = 0; i < handles.length && handles[0].length() > 0; i++)
            menu.addChild(-1, handles[i], (byte) 1, null, participantAction, false, null);
        participantAction = 0;
        menu.layout();
        addMenu(menu);
        requestRepaint(Integer.MAX_VALUE);
    }

    // the builder whose title is the item's label
    private Attribute submenu(String key)
    {
        // Maps an item key to the builder of its submenu, or null when it has none.
        if (is(key, 9))
            return buildOpenChatsMenu();
        if (is(key, 373))
            return buildMainMenu();
        if (is(key, 195))
            return buildExtrasMenu();
        if (is(key, 190))
            return buildMyAccountMenu();
        if (is(key, 128))
            return buildContactsMenu();
        if (is(key, 12))
            return buildAddMenu();
        if (is(key, 188))
            return buildImAccountsMenu();
        if (is(key, 14))
            return buildAddAccountMenu(false, key);
        if (is(key, 44))
            return buildPhoneMenu();
        if (is(key, 288))
            return buildSettingsMenu();
        if (is(key, 235))
            return buildPrivacySettingsMenu();
        if (is(key, 183))
            return buildSignInMenu();
        if (is(key, 151))
            return buildDisplayMenu();
        if (is(key, 48))
            return buildCameraMenu();
        if (is(key, 50))
            return buildResolutionMenu();
        if (is(key, 92))
            return buildInfoMenu();
        if (is(key, 55))
            return buildPhotoSourceMenu(55);
        if (is(key, 287))
            return buildStatusMenu();
        if (is(key, 16))
        {
            // Invite: the user's contacts with a handle on the chat's network
            int network = itemList.getChat(itemList.selectedIndex).getHandleType();
            // Tags each handle with the network so the type-30 branch of selectItem invites on it.
            Attribute menu = new Attribute(30, key, false);
            Vector contacts = contactList.getContacts();
            for (int i = 0; i < contacts.size(); i++)
            {
                String handle = Attribute.handle((Profile) contacts.elementAt(i), network);
                if (handle != null)
                    menu.addChild(-1, handle, (byte) 1, null, network, false, null);
            }
            return menu;
        }
        if (is(key, 292))
        {
            Attribute chat = itemList.getChat(itemList.selectedIndex);
            photoChatKind = itemList.getItemType(itemList.selectedIndex);   // the tab's kind and name, as findTab takes them
            photoChatName = photoChatKind == 4 ? chat.name : chat.getName();
            return buildPhotoSourceMenu(292);
        }
        return null;
    }

    // while the tabs scroll only the footer is drawn; the frame's flags are done
    private void finishScrollPaint()
    {
        repaintFlags = 0;
    }

    /**
     * Draws what the flags ask for: flags requested meanwhile are merged first, then the content,
     * one overlay (progress, dialog or menus) and the loader are drawn, and last the soft keys are
     * bound for whatever is on top.
     */
    public final void paint(Graphics graphics)
    {
        int contentHeight = 0;
        boolean updateCommands = true;
        Attribute selectedItem = null;
        // Takes over flags set since the last paint began, so none are lost.
        repaintFlags |= requestedFlags;
        requestedFlags = 0;
        if(this.itemList != null)
        {
            selectedItem = this.itemList.getItemAt(this.itemList.selectedIndex);
        }

        if(repaintFlags != 0)
        {
            // Pending contact-list changes are applied on full redraws and on partial ones without
            // bit 64, except on screen 10.
            if((repaintFlags == Integer.MAX_VALUE || (repaintFlags & 64) <= 0) && screenId != 10 && this.contactList != null && this.contactList.pendingCount() > 0)
            {
                this.contactList.flushPending();
                this.contactList.clearPending();
            }

            // Queued alerts and contact requests become dialogs only when nothing is open and a
            // list screen (10, 6 or 50) shows; each stays queued until its dialog is answered.
            if((!this.alerts.isEmpty() || !this.contactRequests.isEmpty()) && this.progress == null && this.loader == null && this.dialogs.isEmpty() && this.openMenus.isEmpty() && this.display.getCurrent() != this.inputBox && this.display.getCurrent() != this.messageBox && (screenId == 10 || screenId == 6 || screenId == 50))
            {
                if(!this.alerts.isEmpty())
                {
                    // Alert kind 2 with flag 1 becomes a kind-7 dialog titled 152 or 337 by
                    // variant, or by its own text; kind 1 becomes a kind-9 or kind-8 dialog by
                    // subKind, with its URL as text and title 241 unless it has a label.
                    Attribute alert = (Attribute)this.alerts.firstElement();
                    if(alert.kind == 2)
                    {
                        if(alert.flag == 1)
                        {
                            if(alert.variant == 0)
                            {
                                String text;
                                if(alert.text == null)
                                {
                                    text = Resources.getString(152);
                                }
                                else
                                {
                                    text = alert.text;
                                }

                                this.pushDialog(alert.key, 43, text, screenId, 7, -1);
                            }
                            else if(alert.variant == 1)
                            {
                                String text;
                                if(alert.text == null)
                                {
                                    text = Resources.getString(337);
                                }
                                else
                                {
                                    text = alert.text;
                                }

                                this.pushDialog(alert.key, 43, text, screenId, 7, -1);
                            }
                        }
                    }
                    else if(alert.kind == 1)
                    {
                        if(alert.subKind == 1)
                        {
                            String label;
                            if(alert.label == null)
                            {
                                label = Resources.getString(241);
                            }
                            else
                            {
                                label = alert.label;
                            }

                            this.pushDialog(alert.url, 51, label, screenId, 9, -1);
                        }
                        else if(alert.subKind == 2)
                        {
                            String label;
                            if(alert.label != null)
                            {
                                label = alert.label;
                            }
                            else
                            {
                                label = Resources.getString(241);
                            }

                            this.pushDialog(alert.url, 51, label, screenId, 8, -1);
                        }
                    }

                    this.requestRepaint(Integer.MAX_VALUE);
                }
                else if(!this.contactRequests.isEmpty())
                {
                    synchronized(this.contactRequests)
                    {
                        this.pushDialog(peekRequest().getString((short)4), mode, Resources.getString(124), screenId, 5, -1);
                    }

                    this.requestRepaint(Integer.MAX_VALUE);
                }
            }

            // Content is redrawn on full and flag-2 paints, when no overlay bit (4, 8, 16) is set,
            // or while a loader is up.
            if(repaintFlags == Integer.MAX_VALUE || repaintFlags == 2 || ((repaintFlags & 4) <= 0 && (repaintFlags & 16) <= 0 && (repaintFlags & 8) <= 0) || this.loader != null)
            {
                // With an overlay open and no overlay bit there is nothing to draw: pending list
                // changes are applied and the paint ends.
                if(repaintFlags != Integer.MAX_VALUE && (!this.dialogs.isEmpty() || !this.openMenus.isEmpty() || this.progress != null) && (repaintFlags & 4) == 0 && (repaintFlags & 16) == 0 && (repaintFlags & 8) == 0)
                {
                    if(this.contactList != null && this.contactList.pendingCount() > 0)
                    {
                        this.contactList.flushPending();
                        this.contactList.clearPending();
                    }
                    return;
                }

                if(screenId != 10 && screenId != 6 && screenId != 50 && screenId != 55 && screenId != 48)
                {
                    if(screenId != 45)
                    {
                        if(screenId == 47)
                        {
                            this.filePicker.paint(graphics);
                            contentHeight = canvasHeight;
                        }
                        else if(screenId != 7 && screenId != 59)
                        {
                            // A form belonging to another screen is replaced by one for this
                            // screen.
                            if(this.activeWidget == null || this.activeWidget.screen != screenId)
                            {
                                switch(screenId)
                                {
                                case 1:
                                    this.activeWidget = new Form2(Resources.getString(372), screenId, null, this.contactList.getGroups());
                                    break;
                                case 9:
                                    this.activeWidget = new Form2(Resources.getString(87), screenId, null, null);
                                    break;
                                case 13:
                                case 54:
                                    this.activeWidget = new Form2(Resources.getString(86), screenId, null, null);
                                    break;
                                case 14:
                                    this.activeWidget = new Form2(Resources.getString(126), screenId, null, null);
                                    break;
                                case 15:
                                    this.showLoginForm();
                                    break;
                                case 17:
                                    this.activeWidget = new Form2(Resources.getString(186), screenId, null, null);
                                    break;
                                case 23:
                                    this.activeWidget = new Form2(Resources.getString(158), screenId, null, null);
                                    break;
                                case 30:
                                    this.activeWidget = new Form2(Resources.getString(248), screenId, null, null);
                                    break;
                                case 40:
                                    this.activeWidget = new Form2(Resources.getString(262), screenId, null, null);
                                    break;
                                case 41:
                                    this.activeWidget = new Form2(Resources.getString(8), screenId, null, null);
                                    break;
                                case 43:
                                    this.activeWidget = new Form2(Resources.getString(340), screenId, null, null);
                                    break;
                                case 52:
                                    this.activeWidget = new Form2(Resources.getString(15), screenId, null, this.contactList.getGroups());
                                    break;
                                case 57:
                                    this.activeWidget = new Form2(Resources.getString(11), screenId, null, this.contactList.getGroups());
                                    break;
                                default:
                                    break;
                                }
                            }

                            if((this.setupForm == null || this.setupForm.screen != screenId) && screenId == 49)
                            {
                                this.setupForm = new Form2(Resources.getString(193), screenId, null, null);
                            }

                            switch(screenId)
                            {
                            case 18:
                            case 36:
                            case 49:
                                this.setupForm.draw(graphics);
                                break;
                            default:
                                this.activeWidget.draw(graphics);
                                break;
                            }

                            contentHeight = canvasHeight;
                        }
                        else
                        {
                            if(screenId == 7)
                            {
                                // drawContent returns a keyword name; an indexed one makes the run
                                // loop repaint, an unindexed one is requested unless already asked
                                // for.
                                String name = this.emoticonGrid.drawContent(graphics);
                                if(name != null && (requestedResource == null || !requestedResource.equals(name)))
                                {
                                    if(this.getItem(name) != null)
                                    {
                                        this.emoticonLoaded = true;
                                        // Wake the thread waiting on this canvas
                                        synchronized(this)
                                        {
                                            try
                                            {
                                                this.notify();
                                            }
                                            catch(Exception ignored)
                                            {
                                            }
                                        }
                                    }
                                    else
                                    {
                                        this.requestResource(name, 0);
                                    }
                                }
                            }
                            else if(screenId == 59)
                            {
                                this.editMenu.drawContent(graphics);
                            }

                            contentHeight = canvasHeight;
                            // Partial grid paints keep the current soft keys.
                            if(repaintFlags != Integer.MAX_VALUE)
                            {
                                updateCommands = false;
                            }
                        }
                    }
                    else if(this.camera.state >= 1)
                    {
                        this.camera.drawPreview(graphics);
                        contentHeight = canvasHeight;
                    }
                }
                else
                {
                    // Bit 1 redraws the tab bar; a paint of just bit 1 stops here.
                    if((repaintFlags & 1) > 0)
                    {
                        this.itemList.draw(graphics);
                        if(repaintFlags == 1)
                        {
                            repaintFlags = 0;
                            return;
                        }

                        // A waiting tab list cancels needsRefresh; otherwise needsRefresh draws
                        // only the frame, pattern and footer.
                        if(this.itemList.waiting && this.itemList.needsRefresh)
                        {
                            this.itemList.needsRefresh = false;
                        }

                        if(this.itemList.needsRefresh)
                        {
                            Resources.drawButtonFrame(graphics, 0, tabBarHeight, 2, canvasWidth, canvasHeight - tabBarHeight, false, false);
                            Resources.drawDotPattern(graphics, 0, tabBarHeight, canvasWidth, canvasHeight - tabBarHeight);
                            this.itemList.drawFooter(graphics);
                            this.finishScrollPaint();
                            return;
                        }
                    }

                    // Content by tab kind: 1 the contacts, partial when bit 64 comes without a
                    // full redraw; 2 the panel; 8 the room tree, which asks for items when empty;
                    // 7 the page with the tab bar over it; others the chat.
                    if((repaintFlags & 2) > 0 || (repaintFlags & 64) > 0 || (repaintFlags & 128) > 0)
                    {
                        int kind = this.itemList.getItemType(this.itemList.selectedIndex);
                        switch(kind)
                        {
                        case 1:
                            if(repaintFlags != Integer.MAX_VALUE && (repaintFlags & 64) > 0)
                            {
                                contentHeight = this.contactList.drawList(graphics, true);
                            }
                            else
                            {
                                contentHeight = this.contactList.drawList(graphics, false);
                            }

                            if(repaintFlags != Integer.MAX_VALUE)
                            {
                                updateCommands = false;
                            }
                            break;
                        case 2:
                            if(this.chatPanel.selectedIndex < 0 && !this.chatSender.isPending((short)940))
                            {
                                this.chatSender.requestUpdates((byte)1);   // the tab came back at a start: its entries are asked for as the room list's are
                            }

                            this.chatPanel.draw(graphics);
                            contentHeight = canvasHeight;
                            if(repaintFlags != Integer.MAX_VALUE)
                            {
                                updateCommands = false;
                            }
                            break;
                        case 8:
                            if(this.roomList.getCount() == 0 && !this.chatSender.isPending((short)713))
                            {
                                this.chatSender.requestItems();
                            }

                            this.roomList.drawList(graphics);
                            contentHeight = canvasHeight;
                            break;
                        case 7:
                            selectedItem.page.paint(graphics);
                            graphics.setClip(0, 0, canvasWidth, canvasHeight);
                            this.itemList.draw(graphics);
                            if(repaintFlags == 128)
                            {
                                updateCommands = false;
                            }

                            contentHeight = canvasHeight;
                            break;
                        default:
                            this.itemList.getChat(this.itemList.selectedIndex).draw(graphics);
                            contentHeight = canvasHeight;
                            if(repaintFlags != Integer.MAX_VALUE)
                            {
                                updateCommands = false;
                            }
                            break;
                        }
                    }
                }
            }

            // Menus start 3 px from the left and 2 px below the loader, if one is up.
            int left = 3;
            int top;
            if(this.loader != null)
            {
                top = this.loader.height + 2;
            }
            else
            {
                top = 2;
            }

            Form2 box = this.progress;   // read once: releaseRequest may null the field meanwhile
            if(box != null)
            {
                synchronized(box)
                {
                    // A progress-only repaint draws the box without its backdrop and ends.
                    if(repaintFlags != Integer.MAX_VALUE && (repaintFlags & 16) > 0)
                    {
                        box.draw(graphics, false);
                        repaintFlags = 0;
                        return;
                    }

                    box.draw(graphics, true);
                }
            }
            else if(!this.dialogs.isEmpty())
            {
                synchronized(this.dialogs)
                {
                    // A full redraw dims the whole canvas behind the dialog.
                    if(repaintFlags == Integer.MAX_VALUE)
                    {
                        graphics.setClip(0, 0, canvasWidth, canvasHeight);
                        Resources.drawDotPattern(graphics, 0, 0, canvasWidth, canvasHeight);
                    }

                    ((Attribute)this.dialogs.lastElement()).draw(graphics, 0);
                    if(repaintFlags != Integer.MAX_VALUE && (repaintFlags & 8) > 0)
                    {
                        repaintFlags = 0;
                        return;
                    }
                }
            }
            else if(!this.openMenus.isEmpty())
            {
                synchronized(this.openMenus)
                {
                    for(int index = 0; index < this.openMenus.size(); ++index)
                    {
                        // Lower menus are drawn only on full redraws; each level moves 10 px
                        // right.
                        if(index == this.openMenus.size() - 1)
                        {
                            if(repaintFlags == Integer.MAX_VALUE)
                            {
                                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                                Resources.drawDotPattern(graphics, 0, 0, canvasWidth, canvasHeight);
                            }

                            ((Attribute)this.openMenus.elementAt(index)).draw(graphics, left, top);
                        }
                        else if(repaintFlags == Integer.MAX_VALUE)
                        {
                            ((Attribute)this.openMenus.elementAt(index)).draw(graphics, left, top);
                        }

                        left += 10;
                    }

                    if(repaintFlags != Integer.MAX_VALUE && (repaintFlags & 4) > 0)
                    {
                        updateCommands = false;
                    }
                }
            }

            Form2 loader = this.loader;   // releaseLoader, on the network thread, may clear the field meanwhile
            if(loader != null)
            {
                synchronized(loader)
                {
                    // The argument tells the loader whether it fits above the content drawn this
                    // frame.
                    loader.draw(graphics, loader.height < canvasHeight - tabBarHeight - 2 - contentHeight);
                    if(repaintFlags == 16)
                    {
                        updateCommands = false;
                    }
                }
            }

            // Soft keys follow what is on top: progress, dialog, menu, then the screen. A value of
            // exactly 32 skips this.
            if(updateCommands)
            {
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                if(repaintFlags != 32)
                {
                    Attribute menu = this.peekMenu();
                    Attribute dialog = this.peekDialog();
                    if(this.progress == null)
                    {
                        if(dialog == null)
                        {
                            if(menu == null)
                            {
                                switch(screenId)
                                {
                                case 1:
                                case 9:
                                case 13:
                                case 14:
                                case 15:
                                case 17:
                                case 23:
                                case 30:
                                case 40:
                                case 41:
                                case 43:
                                case 52:
                                case 53:
                                case 54:
                                case 57:
                                    // Form items of type 5 or 10 edit with OK; screen 15 pairs it
                                    // with Exit, 41 with nothing, others with Cancel.
                                    if(this.activeWidget.getItemType(this.activeWidget.getSelectedIndex()) == 5 || this.activeWidget.getItemType(this.activeWidget.getSelectedIndex()) == 10)
                                    {
                                        if(screenId == 15)
                                        {
                                            this.setCommands(this.okCommand, this.exitCommand);
                                        }
                                        else if(screenId == 41)
                                        {
                                            this.setCommands(this.okCommand, null);
                                        }
                                        else
                                        {
                                            this.setCommands(this.okCommand, this.cancelCommand);
                                        }

                                        this.activeCommand = this.okCommand;
                                    }
                                    else if(screenId == 9 && this.activeWidget.getLabel(this.activeWidget.getSelectedIndex()).compareTo(Resources.getString(197)) == 0)
                                    {
                                        // A screen-9 item labelled 197 offers only Cancel.
                                        this.setCommands(this.cancelCommand, null);
                                    }
                                    else if(screenId == 57 || screenId == 52 || screenId == 30 || screenId == 1)
                                    {
                                        // Type-12 items on the add and invite forms select a
                                        // group; other items step on with Next.
                                        if(this.activeWidget.getItemType(this.activeWidget.getSelectedIndex()) == 12)
                                        {
                                            this.setCommands(this.selectCommand, this.cancelCommand);
                                            this.activeCommand = this.selectCommand;
                                        }
                                        else
                                        {
                                            if(screenId == 15)
                                            {
                                                this.setCommands(this.nextCommand, this.exitCommand);
                                            }
                                            else if(screenId == 41)
                                            {
                                                this.setCommands(this.nextCommand, null);
                                            }
                                            else
                                            {
                                                this.setCommands(this.nextCommand, this.cancelCommand);
                                            }

                                            this.activeCommand = this.nextCommand;
                                        }
                                    }
                                    else
                                    {
                                        if(screenId == 15)
                                        {
                                            this.setCommands(this.nextCommand, this.exitCommand);
                                        }
                                        else if(screenId == 41)
                                        {
                                            this.setCommands(this.nextCommand, null);
                                        }
                                        else
                                        {
                                            this.setCommands(this.nextCommand, this.cancelCommand);
                                        }

                                        this.activeCommand = this.nextCommand;
                                    }
                                    break;
                                case 6:
                                    // Chat tabs follow leyPressed's FIRE rules: write when
                                    // expanded, close or rejoin when not, options when offline.
                                    switch(this.itemList.getItemType(this.itemList.selectedIndex))
                                    {
                                    case 4:
                                    case 5:
                                        if(ChatSender.connected)
                                        {
                                            if(this.itemList.getChat(this.itemList.selectedIndex).expanded)
                                            {
                                                this.setCommands(this.optionsCommand, this.writeCommand);
                                                this.activeCommand = this.writeCommand;
                                            }
                                            else if(this.itemList.getItemType(this.itemList.selectedIndex) == 4)
                                            {
                                                this.setCommands(null, this.closeCommand);
                                                this.activeCommand = this.closeCommand;
                                            }
                                            else
                                            {
                                                this.setCommands(this.rejoinCommand, this.closeCommand);
                                                this.activeCommand = this.rejoinCommand;
                                            }
                                        }
                                        else
                                        {
                                            this.setCommands(this.optionsCommand, null);
                                            this.activeCommand = this.optionsCommand;
                                        }
                                        break;
                                    default:
                                        if(ChatSender.connected)
                                        {
                                            this.setCommands(this.optionsCommand, this.writeCommand);
                                            this.activeCommand = this.writeCommand;
                                        }
                                        else
                                        {
                                            this.setCommands(this.optionsCommand, null);
                                            this.activeCommand = this.optionsCommand;
                                        }
                                        break;
                                    }
                                    break;
                                case 7:
                                    this.setCommands(this.insertCommand, this.closeCommand);
                                    this.activeCommand = this.insertCommand;
                                    break;
                                case 10:
                                    this.setCommands(this.optionsCommand, null);
                                    this.activeCommand = this.optionsCommand;
                                    break;
                                case 18:
                                case 36:
                                    this.setCommands(this.closeCommand, null);
                                    break;
                                case 45:
                                    // The camera's OK appears only when camera.state is 2.
                                    if(this.camera.state == 2)
                                    {
                                        this.setCommands(this.okCommand, this.closeCommand);
                                        this.activeCommand = this.okCommand;
                                    }
                                    else
                                    {
                                        this.setCommands(this.closeCommand, null);
                                    }
                                    break;
                                case 47:
                                    // File picker: browse mode gives OK and Close; other modes
                                    // give OK only once image data exists.
                                    if(this.filePicker.mode != 0)
                                    {
                                        if(this.filePicker.imageData != null)
                                        {
                                            this.setCommands(this.okCommand, this.cancelCommand);
                                            this.activeCommand = this.okCommand;
                                        }
                                        else
                                        {
                                            this.setCommands(this.cancelCommand, null);
                                            this.activeCommand = this.cancelCommand;
                                        }
                                    }
                                    else
                                    {
                                        this.setCommands(this.okCommand, this.closeCommand);
                                        this.activeCommand = this.okCommand;
                                    }
                                    break;
                                case 48:
                                    // Page: Select while ready, Back only with history.
                                    if(selectedItem.page.ready)
                                    {
                                        this.setCommands(this.selectCommand, this.cancelCommand);
                                        this.activeCommand = this.selectCommand;
                                    }
                                    else if(selectedItem.page.history.size() > 1)
                                    {
                                        this.setCommands(this.optionsCommand, this.pageBackCommand);
                                        this.activeCommand = this.optionsCommand;
                                    }
                                    else
                                    {
                                        this.setCommands(this.optionsCommand, null);
                                        this.activeCommand = this.optionsCommand;
                                    }
                                    break;
                                case 49:
                                    this.setCommands(this.okCommand, this.exitCommand);
                                    this.activeCommand = this.okCommand;
                                    break;
                                case 50:
                                    this.setCommands(this.optionsCommand, null);
                                    this.activeCommand = this.optionsCommand;
                                    break;
                                case 55:
                                    if(ChatSender.connected)
                                    {
                                        this.setCommands(this.optionsCommand, this.refreshCommand);
                                    }
                                    else
                                    {
                                        this.setCommands(this.optionsCommand, null);
                                    }

                                    this.activeCommand = this.optionsCommand;
                                    break;
                                case 59:
                                    this.setCommands(this.selectCommand, this.closeCommand);
                                    this.activeCommand = this.selectCommand;
                                    break;
                                default:
                                    break;
                                }
                            }
                            else
                            {
                                this.setCommands(this.selectCommand, this.cancelCommand);
                                this.activeCommand = this.selectCommand;
                            }
                        }
                        else
                        {
                            // Dialog kinds bind their keys: 1 OK, 2 Cancel, 3 OK and Cancel, 5 and
                            // 9 Yes and No, 6 OK and Later, 7 Continue, 8 Open and Later.
                            switch(dialog.itemType)
                            {
                            case 1:
                                this.setCommands(this.okCommand, null);
                                this.activeCommand = this.okCommand;
                                break;
                            case 2:
                                this.setCommands(this.cancelCommand, null);
                                this.activeCommand = this.cancelCommand;
                                break;
                            case 3:
                                this.setCommands(this.okCommand, this.cancelCommand);
                                this.activeCommand = this.okCommand;
                                break;
                            case 5:
                                this.setCommands(this.yesCommand, this.noCommand);
                                this.activeCommand = this.yesCommand;
                                break;
                            case 6:
                                this.setCommands(this.okCommand, this.laterCommand);
                                this.activeCommand = this.okCommand;
                                break;
                            case 7:
                                this.setCommands(this.continueCommand, null);
                                this.activeCommand = this.continueCommand;
                                break;
                            case 8:
                                this.setCommands(this.openCommand, this.laterCommand);
                                this.activeCommand = this.openCommand;
                                break;
                            case 9:
                                this.setCommands(this.yesCommand, this.noCommand);
                                this.activeCommand = this.yesCommand;
                                break;
                            default:
                                this.setCommands(this.selectCommand, this.cancelCommand);
                                this.activeCommand = this.selectCommand;
                                break;
                            }
                        }
                    }
                    else if(this.progress.style != 4)
                    {
                        // Progress boxes of style 4 get no soft key.
                        this.setCommands(this.cancelCommand, null);
                        this.activeCommand = this.cancelCommand;
                    }
                }
            }

            repaintFlags = 0;
        }
    }

    /**
     * Resets the client after a lost session. When connected it ends the MIDlet if an exit was
     * requested, then clears session state, marks chat tabs with message 102, collapses kinds 4
     * and 5 and reloads page tabs. With showWait a loader opens and a SessionTask is scheduled
     * after delayMillis; ChatSender is started either way.
     */
    public final synchronized void restartSession(boolean showWait)
    {
        if(ChatSender.connected)
        {
            if(this.chatSender.exitRequested)
            {
                this.midlet.notifyDestroyed();
            }

            this.releaseRequest();
            this.closeMenus();
            this.itemList.selectTab(this.itemList.selectedIndex);
            this.canInviteOnNetworkD = true;
            ChatSender.connected = false;
            onNetworkA = false;
            onNetworkB = false;
            onNetworkC = false;
            onNetworkD = false;
            onNetworkE = false;
            // The presence chosen at sign-in comes back, and signInPresence returns to 99.
            this.presence = this.signInPresence;
            this.signInPresence = 99;
            this.chatSender.entries.removeAllElements();
            this.chatSender.queued.removeAllElements();
            this.chatSender.reset();
            this.chatSender.stage = 1;
            this.chatSender.pendingKey = null;
            this.contactList.reset();
            String text = Resources.getString(102);
            synchronized(itemList.items)
            {
                for(int index = 0; index < itemList.items.size(); ++index)
                {
                    // Kinds 4 and 5 are also collapsed, so FIRE and paint offer rejoin or close.
                    switch(((Attribute)itemList.items.elementAt(index)).kind)
                    {
                    case 3:
                    case 6:
                        ((Attribute)itemList.items.elementAt(index)).chat.update(2, null, text, null, (short)6, -1, 16711680, null);
                        break;
                    case 4:
                    case 5:
                        ((Attribute)itemList.items.elementAt(index)).chat.update(2, null, text, null, (short)6, -1, 16711680, null);
                        ((Attribute)itemList.items.elementAt(index)).chat.expanded = false;
                        break;
                    default:
                        break;
                    }
                }
            }

            // roomList.expanded makes the next room-tree selection refresh the tree.
            this.roomList.expanded = true;
            itemList = this.itemList;
            synchronized(itemList.items)
            {
                for(int index = 0; index < itemList.items.size(); ++index)
                {
                    if(((Attribute)itemList.items.elementAt(index)).kind == 7)
                    {
                        ((Attribute)itemList.items.elementAt(index)).page.reload();
                    }
                }
            }
        }

        // a lost session (and Reconnect after it) signs in again with the stored user and password
        if(showWait)
        {
            this.loader = new Form2(this, 5, Resources.getString(265));
            this.loader.start();
            this.chatSender.running = true;
            this.chatSender.timer = new Timer();
            this.chatSender.timer.schedule(new SessionTask(this.chatSender), this.chatSender.delayMillis);
        }

        this.chatSender.start();
        this.display.setCurrent(this);
        this.requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Acts on the selected room-tree item by type: 1 toggles a category, fetching it with a
     * loading row the first time, 2 joins, 3 opens its url or collapses, 4 opens its url. Types 1
     * and 3 refresh the whole tree instead while expanded and connected.
     */
    private void handleSelection()
    {
        Attribute selected = this.roomList.getItemAt(this.roomList.getSelectedIndex());
        switch(selected.type)
        {
        case 1:
            if(this.roomList.expanded && ChatSender.connected)
            {
                this.refreshRooms();
                this.closeMenus();
                this.requestRepaint(Integer.MAX_VALUE);
                return;
            }
            else
            {
                Attribute current = this.roomList.getItemAt(this.roomList.getSelectedIndex());
                this.roomList.setOpen(!current.open, current);
                this.saveOpenCategories();
                // A flagged category is fetched once: a hidden loading row (string 238) is added
                // or reused and the category's state requested.
                if(selected.flagged)
                {
                    selected.flagged = false;
                    Attribute existing = this.roomList.findLoadingItem(selected.itemId);
                    if(existing == null)
                    {
                        Attribute created = new Attribute(Resources.getString(238), 3, selected.itemId, 44, null, null);
                        created.visible = false;
                        this.roomList.addItem(created, false);
                    }
                    else
                    {
                        existing.visible = false;
                        existing.title = Resources.getString(238);
                    }

                    this.chatSender.setItemState(selected.itemId, (byte)1);
                }

                this.requestRepaint(2);
                return;
            }
        case 2:
            this.joinRoom(selected.title, false);
            return;
        case 3:
            if(this.roomList.expanded && ChatSender.connected)
            {
                this.refreshRooms();
                this.closeMenus();
                this.requestRepaint(Integer.MAX_VALUE);
                return;
            }

            if(selected.url != null)
            {
                this.sendRequest(selected.url, null, true, true, null);
                break;
            }

            // Under the tree's lock, an expanded item loses its children, becomes a hidden loading
            // row, and its state is set to 0.
            synchronized(this.roomList)
            {
                Attribute current = this.roomList.getItemById(selected.itemId);
                if(current.expanded)
                {
                    this.roomList.removeChildren(current.itemId);
                }

                selected.visible = false;
                selected.title = Resources.getString(238);
                this.chatSender.setItemState(selected.itemId, (byte)0);
                this.requestRepaint(2);
                return;
            }
        case 4:
            this.sendRequest(selected.url, null, true, true, null);
            return;
        default:
            break;
        }
    }

	/** Sends an album photo into the chat that Send photo was chosen in (photoChatKind, photoChatName). */
	public final void sendScrapbookPhoto(String photoId){
		// Finds the chat by remembered kind and name and does nothing if it is gone. A local line
		// (282) is shown, the id sent as message type 5, a selected page tab closed, and the chat
		// selected again by a fresh search, since removing a tab shifts indices.
		int k;
		synchronized(this.itemList){
			k = this.itemList.findTab(photoChatKind,photoChatName);
			if(k != -1){
				Attribute tab = this.itemList.getChat(k);
				tab.update(0,appSettings.getString((short)1),Resources.getString(282),null,(short)1,-1,-1,null);
				// Same rule as answerTextBox: no group id with a group name sends to the group.
				if(tab.getGroupId() == -1){
					if(tab.groupName == null){
						if(tab.getGroupId() == -1 && tab.groupName == null){
							chatSender.sendPrivateMessage((short)tab.getHandleType(),tab.getHandle(),tab.getGroupId(),photoId,null,(short)5,-1);
						}
					}
					else{
						chatSender.sendGroupMessage((short)tab.getHandleType(),tab.groupName,photoId,tab.getSessionId(),null,(short)5,-1);
					}
				}
				else{
					chatSender.sendPrivateMessage((short)tab.getHandleType(),tab.getHandle(),tab.getGroupId(),photoId,null,(short)5,-1);
				}
				// The page tab, if it is the selected one, is closed before the chat is selected
				// again.
				if(this.itemList.getItemType(this.itemList.selectedIndex) == 7){
					this.itemList.removeTab(this.itemList.selectedIndex);
				}
				if((k = this.itemList.findTab(photoChatKind,photoChatName)) != -1){
					this.itemList.selectTab(k);
				}
				photoChatName = null;
				photoChatKind = -1;
			}
		}
	}

	private static final String COMMAND_SCHEME = "mig33:";   // a page's links in this scheme are commands to the client

	/**
	 * Runs a page link: a link in the command scheme is parsed as name(argument) and dispatched,
	 * and any other link is resolved against baseUrl and loaded into the same page.
	 */
	private void handleMig33Command(String command,final PageCache pageCache){
		int k = 0;
		closeMenus();
		if(command.startsWith(COMMAND_SCHEME)){
			String mig33Command = command.substring(COMMAND_SCHEME.length());
			// E.g. "joinChatroom(lobby)" gives function "joinChatroom" and argument "lobby"; the
			// last character is taken to be the closing parenthesis.
			String function = mig33Command.substring(0,mig33Command.indexOf("("));
			String argument = mig33Command.substring(mig33Command.indexOf("(")+1,mig33Command.length()-1);
			if(function.equals("sendScrapbookPhoto")){
				sendScrapbookPhoto(argument);
			}
			else if(function.equals("uploadPhotoToScrapbook")){
				openMenus.addElement(buildPhotoSourceMenu(26));
				requestRepaint(Integer.MAX_VALUE);
			}
			else if(function.equals("invokeNativeBrowser")){
				openUrl(argument);
			}
			else if(function.startsWith("setDisplayPicture")){
				openMenus.addElement(buildPhotoSourceMenu(55));
				requestRepaint(Integer.MAX_VALUE);
			}
			else if(function.equals("inviteFriend")){
				showInviteScreen(argument);
			}
			else if(function.equals("privateChat")){
				openPrivateChat(argument,(byte)1);
			}
			else if(function.equals("call")){
				startCall(null, argument);
			}
			else if(function.equals("sms")){
				writeSms(argument);
			}
			else if(function.equals("updateStatus")){
				showStatusMessageInput();
			}
			else if(function.equals("joinChatroom")){
				joinRoom(argument, false);
			}
			else if(function.equals("closeTab")){
				k = -1;
				// Closes the current tab, then selects tab kind 1, 2 or 8 for argument 0, 1 or 2.
				int l = Integer.parseInt(argument);
				this.itemList.removeTab(this.itemList.selectedIndex);
				switch(l){
					case 0:
						k = this.itemList.findTabByType(1);
						break;
						
					case 1:
						k = this.itemList.findTabByType(2);
						break;
						
					case 2:
						k = this.itemList.findTabByType(8);
						break;
						
					default:
						break;
				}
				if(k != -1){
					this.itemList.selectTab(k);
				}
				requestRepaint(Integer.MAX_VALUE);
			}
			else if(function.equals("focusTab")){
				int l = -1;
				int m = Integer.parseInt(argument);
				// Selects kind 1, 2 or 8 for 0, 1 or 2 when it exists. A missing kind 2 opens the
				// updates tab, and a missing kind 8 is added, refreshed when expanded and
				// connected, and recorded as setting 19.
				switch(m){
					case 0:
						l = this.itemList.findTabByType(1);
						break;
						
					case 1:
						l = this.itemList.findTabByType(2);
						break;
						
					case 2:
						l = this.itemList.findTabByType(8);
						break;
						
					default:
						break;
				}
				if(l != -1){
					this.itemList.selectTab(l);
					requestRepaint(Integer.MAX_VALUE);
					return;
				}
				switch(m){
					case 1:
						openUpdatesTab();
						break;
						
					case 2:
						int i = this.itemList.findTabByType(8);
						if(i == -1){
							this.itemList.addItem(8,null,null,true);
							if(this.roomList.expanded && ChatSender.connected){
								refreshRooms();
							}
							storeSetting(19,1);
						}
						else{
							this.itemList.selectTab(i);
						}
						closeMenus();
						requestRepaint(Integer.MAX_VALUE);
						break;
						
					default:
						break;
				}
			}
			else if(function.equals("close")){
				// Closes the current tab only when it is a page tab.
				synchronized(itemList.items){
					if(itemList.getItemType(itemList.selectedIndex) == 7){
						itemList.removeTab(itemList.selectedIndex);
					}
					return;
				}
			}
			else if(!function.equals("newBrowser")){
				if(function.equals("imMenu")){
					openMenus.addElement(buildImAccountsMenu());
					requestRepaint(Integer.MAX_VALUE);
				}
			}
			else{
				// newBrowser opens the argument in a new page tab.
				sendRequest(argument, null, true, true, null);
			}
		}
		else{
			// Ordinary links are resolved against baseUrl and loaded into the calling page.
			String mig33Url = Resources.resolveUrl(command, baseUrl);
			sendRequest(mig33Url, null, true, true, pageCache);
		}
	}
}
