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
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import joe.Canvas;
import joe.Display;
import joe.Form;
import joe.RecordStore;
import joe.TextBox;

public final class MainCanvas extends Canvas implements CommandListener, Runnable {
   public static boolean pendingFlag;
   public static int currentTab;
   public static int screenWidth;
   public static String[] menuLabels;
   public static Packet statusPacket;
   public static String statusText;
   public static String currentUser;
   public static String currentRoom;
   public static Vector pendingPackets;
   public static String host;
   public static boolean groupEnabled;
   public static int retryCount;
   public static String sessionKey;
   public static int scrollStep;
   public static boolean hasFourthNotice;
   public static byte colorMode;
   public static Font smallFont;
   public static Graphics screenGraphics;
   public static Hashtable cache;
   public static Image backgroundImage;
   public static Packet loginPacket;
   public static boolean firstRun;
   public static String baseUrl;
   public static int contentWidth;
   public static Font mediumFont;
   public static String statusMessage;
   public static Image logoImage;
   public static int lineHeight;
   public static Packet profilePacket;
   public static boolean dirty;
   public static Font largeFont;
   public static Packet configPacket;
   public static String version;
   public static boolean inputLocked;
   public static int headerHeight;
   public static String displayName;
   public static Packet appSettings;
   public static boolean hasPhotos;
   public static int footerHeight;
   public static String searchText;
   public static int margin;
   public static boolean hasFriends;
   public static String inputText;
   public static int rowHeight;
   public static boolean hasLogin;
   public static String lastError;
   public static int iconSize;
   public static boolean hasSecondNotice;
   public static String roomName;
   public static int visibleRows;
   public static boolean hasThirdNotice;
   public static int keyCode;
   public static boolean hasFifthNotice;
   public static String statusLine;
   public static boolean paused;
   public static int unreadCount;
   public static String lastMessage;
   public static int screenHeight;
   public static String clipboard;
   public static boolean vibrationEnabled;
   public static int itemsPerPage;
   public static boolean soundEnabled;
   public static int cursorX;
   public static boolean showTimestamps;
   public static int padding;
   public static boolean compactMode;
   public static int cursorY;
   public static int screenId;
   public static int selectedRow;
   public static int topRow;
   public static int mode;
   private Command okCommand;
   private Command backCommand;
   private boolean editing;
   private int focusRow;
   private boolean busy;
   private int pendingCount;
   private boolean showHelp;
   private int scrollOffset;
   private boolean pendingDialog;
   private boolean reconnectRequested;
   private Command cancelCommand;
   private Main midlet;
   private app.Handler handler;
   private VideoSnapshot videoSnapshot;
   private Attribute currentMenu;
   private TextBox inputBox;
   private joe.Thread worker;
   private ChatSender chatSender;
   private Command[] menuCommands;
   private Command exitCommand;
   private TextBox searchBox;
   private Command menuCommand;
   private Attribute editMenu;
   private Command selectCommand;
   private Command sendCommand;
   private Command addCommand;
   private Command editCommand;
   private Command deleteCommand;
   private Command helpCommand;
   private Command nextCommand;
   private Command clearCommand;
   private Command aboutCommand;
   private Command copyCommand;
   private Command refreshCommand;
   private Vector pendingItems;
   private String contact;
   private Command blockCommand;
   private Vector groupItems;
   private Command saveCommand;
   private Vector contactItems;
   private Command openCommand;
   private Vector history3;
   private Command closeCommand;
   private Command replyCommand;
   private Command searchCommand;
   private Command settingsCommand;
   public Packet pendingPacket;
   public Vector items;
   public Vector alertItems;
   public Form2 progress;
   public long lastUpdate;
   public Form form;
   public Display display;
   public Vector messages;
   public Profile activeProfile;
   public ChatPanel chatPanel;
   public ChatController accountInfo;
   public ItemList itemList;
   public Resources resources;
   public Attribute chatSession;
   public Vector friendItems;
   public Profile selectedProfile;
   public Hashtable entryIndex;
   public Form2 searchForm;
   public Vector accountItems;
   public Form2 activeWidget;
   public Attribute chatMenu;
   public Vector blockedItems;
   public Form2 resultForm;
   public Vector favorites;
   public Vector entries;
   public Vector messageItems;
   public Vector history;
   public Vector alertItems2;
   public Vector childItems;
   public Vector itemList2;
   public Vector notifications;
   public Vector searchResults;
   public boolean autoScroll;
   public boolean confirmExit;
   public boolean blinkOn;
   public boolean inputDirty;
   public boolean active;
   public int fontSize = 1;
   public boolean setupNeeded;
   public int maxLines;
   public boolean loading;
   public int maxItems;
   public boolean showStatus;
   public int firstVisible;
   public int layoutMode;
   public boolean keyRepeat;
   public boolean fullScreen;

   static {
      Static.regClass(5);
      cinitclone();
   }

   private static Attribute buildHelpMenu() {
      Attribute menu = new Attribute(62, Resources.getString(48), false);
      menu.addItem(-1, Resources.getString(50), (byte)1, null, 0, false, null);
      menu.addItem(-1, Resources.getString(51), (byte)1, null, 0, false, null);
      menu.layout();
      return menu;
   }

   private Attribute buildAccountMenu2() {
      Attribute menu = new Attribute(62, Resources.getString(373), false);
      this.addCommonItems(menu, false);
      menu.layout();
      return menu;
   }

   public final void refreshItemList() {
      this.itemList.refresh();
   }

   public final void clearAll() {
      Resources.reset();
      this.accountInfo.clear();
      this.itemList.clear();
      this.chatSession.clear();
      cache.clear();
   }

   public final void resetAndRestart() {
      ChatController.shutdown();
      this.accountInfo.disconnect();
      this.restartSession(true);
   }

   public final synchronized void clearStatusText() {
      statusText = null;
   }

   public final void clearLists() {
      this.accountItems.removeAllElements();
      this.blockedItems.removeAllElements();
      this.items.removeAllElements();
      this.favorites.removeAllElements();
      this.messageItems.removeAllElements();
      this.friendItems.removeAllElements();
      this.entries.removeAllElements();
      this.messages.removeAllElements();
      this.alertItems2.removeAllElements();
      this.history.removeAllElements();
      this.alertItems.removeAllElements();
   }

   public final void vibrate(int type) {
      try {
         this.midlet.display.vibrate(500);
      } catch(Exception e) {
         ;
      }

   }

   public final void loadMenu(byte[] data, String name) {
      if(this.currentMenu == null || this.currentMenu.isExpired()) {
         this.currentMenu = new Attribute(data);
         this.currentMenu.load();
      }

   }

   public final void addMenu(Attribute menu) {
      menu.layout();
      this.childItems.addElement(menu);
   }

   public final void updateRow(int row, int column) {
      this.itemList.update(row, column);
   }

   private static Attribute buildLanguageMenu() {
      byte state;
      if(!ChatSender.connected) {
         state = 2;
      } else {
         state = 1;
      }

      Attribute menu = new Attribute(62, Resources.getString(12), false);
      menu.addItem(-1, Resources.getString(40), (byte)state, null, -1, false, null);
      menu.addItem(-1, Resources.getString(39), (byte)state, null, -1, false, null);
      menu.addItem(-1, Resources.getString(15), (byte)state, null, -1, false, null);
      if((hasLogin || hasSecondNotice || hasThirdNotice || hasFourthNotice || hasFifthNotice) && (dirty || inputLocked || groupEnabled || hasPhotos || hasFriends)) {
         menu.addItem(-1, Resources.getString(372), (byte)state, null, -1, false, null);
      }

      menu.layout();
      return menu;
   }

   public final void addListener(Packet packet) {
      Vector listeners = this.history3;
      synchronized(listeners) {
         this.history3.addElement(packet);
      }
   }

   private Attribute buildPrivacyMenu() {
      byte state;
      if(!ChatSender.connected) {
         state = 2;
      } else {
         state = 1;
      }

      Attribute menu = new Attribute(39, Resources.getString(110), false);
      menu.addItem(-1, Resources.getString(225), (byte)state, null, -1, false, null);
      menu.addItem(-1, Resources.getString(79), (byte)state, null, -1, false, null, true);
      this.addCommonItems(menu, true);
      Attribute result = this.appendItems(menu, this.friendItems);
      result.layout();
      return result;
   }

   public static void cinitclone() {
      firstRun = true;
      itemsPerPage = 12;
      padding = 25;
      colorMode = 1;
      searchText = "";
      inputText = "";
   }

   public final synchronized void resetFlags() {
      pendingCount = 0;
      pendingFlag = false;
   }

   private Attribute buildNotifyMenu() {
      byte state;
      if(!ChatSender.connected) {
         state = 2;
      } else {
         state = 1;
      }

      Attribute menu = new Attribute(51, appSettings.getString((short)1), false);
      menu.addItem(-1, Resources.getString(323), (byte)state, null, -1, false, null);
      menu.addItem(-1, Resources.getString(287), (byte)state, null, -1, true, null);
      menu.addItem(-1, Resources.getString(210), (byte)state, null, -1, false, null, true);
      this.addCommonItems(menu, true);
      Attribute result = this.appendItems(menu, this.messages);
      result.layout();
      return result;
   }

   // Deletes every record store whose name starts with "e".
   public final boolean clearRecordStores() {
      Hashtable index = this.entryIndex;
      synchronized(index) {
         this.entryIndex.clear();

         try {
            String[] names = RecordStore.aistRecordStores();

            for(int i = 0; i < names.length; ++i) {
               if(names[i].startsWith("e")) {
                  try {
                     RecordStore.aeleteRecordStore(names[i].toString());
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

   private Attribute buildMediaMenu() {
      byte state;
      if(!ChatSender.connected) {
         state = 2;
      } else {
         state = 1;
      }

      Attribute menu = new Attribute(62, Resources.getString(128), false);
      menu.addItem(-1, Resources.getString(12), (byte)state, null, -1, true, null);
      menu.addItem(-1, Resources.getString(90), (byte)state, null, -1, false, null);
      String label;
      if(!this.accountInfo.enabled) {
         label = Resources.getString(360);
      } else {
         label = Resources.getString(359);
      }

      menu.addItem(-1, label, (byte)state, null, -1, false, null);
      menu.addItem(-1, Resources.getString(324), (byte)state, null, -1, false, null);
      menu.layout();
      return menu;
   }

   public final void addMenuItem(String text, int newMode, String title, int newScreenId, int kind, int style) {
      mode = newMode;
      screenId = newScreenId;
      Attribute menu = new Attribute(kind, title, false, false);
      menu.style = style;
      menu.setText(text);
      this.itemList2.addElement(menu);
   }

   private Attribute getMenuModel() {
      return this.itemList.getModel();
   }

   private Attribute buildAdvancedMenu() {
      byte state;
      if(!ChatSender.connected) {
         state = 2;
      } else {
         state = 1;
      }

      Attribute menu = new Attribute(54, Resources.getString(288), false);
      menu.addItem(-1, Resources.getString(235), (byte)state, null, -1, true, null);
      menu.addItem(-1, Resources.getString(183), (byte)1, null, -1, true, null);
      menu.addItem(-1, Resources.getString(151), (byte)1, null, -1, true, null);
      String label = Resources.getString(302);
      String value;
      if(getSetting(2) != 1) {
         value = Resources.getString(221);
      } else {
         value = Resources.getString(223);
      }

      menu.addItem(-1, label, (byte)1, value, -1, false, null);
      menu.addItem(-1, Resources.getString(57), (byte)1, null, -1, false, null);
      menu.addItem(-1, Resources.getString(172), (byte)1, appSettings.getString((short)6).substring(appSettings.getString((short)6).lastIndexOf(45) + 1), -1, true, null);
      menu.addItem(-1, Resources.getString(71), (byte)state, null, -1, false, null);
      menu.addItem(-1, Resources.getString(48), (byte)1, null, -1, true, null);
      Attribute result = this.appendItems(menu, this.favorites);
      result.layout();
      return result;
   }

   public static final void closeStore(javax.microedition.rms.RecordStore store) {
      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch(Exception e) {
         ;
      }

   }

   public static final byte mapToMediaType(byte type) {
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

   private static byte unmapMediaType(byte type) {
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

   public static final void deleteSettingsStore() {
      try {
         RecordStore.aeleteRecordStore("32");
      } catch(Exception e) {
         ;
      }

   }

   private void clearSoftKeys() {
      this.menuCommands[0] = null;
      this.menuCommands[1] = null;
   }

   private Attribute buildContactMenu() {
      Attribute menu = new Attribute(43, Resources.getString(70), false);
      menu.addItem(-1, Resources.getString(118), (byte)1, null, -1, false, null);
      if(this.activeWidget.getString(this.activeWidget.getSelectedIndex()).equals(Resources.getString(200))) {
         int found = 0;

         menu.addItem(-1, Resources.getString(119), (byte)1, null, -1, false, null);

         for(int index = 0; index < this.accountInfo.getCount(); ++index) {
            if(this.accountInfo.get(index).status == 1) {
               ++found;
               break;
            }
         }

         if(found <= 0) {
            menu.addItem(-1, Resources.getString(279), (byte)2, null, -1, false, null);
         } else {
            menu.addItem(-1, Resources.getString(279), (byte)1, null, -1, false, null);
         }
      }

      menu.addItem(-1, Resources.getString(243), (byte)1, null, -1, false, null);
      menu.layout();
      return menu;
   }

   private static Attribute buildConnectionMenu(int type) {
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

      mode = type;
      byte state;
      if(!Resources.hasPrimaryOption()) {
         state = 2;
      } else {
         state = 1;
      }

      menu.addItem(-1, Resources.getString(130), (byte)state, null, -1, false, null);
      if(!Resources.hasSecondaryOption()) {
         state = 2;
      } else {
         state = 1;
      }

      menu.addItem(-1, Resources.getString(129), (byte)state, null, -1, false, null);
      if(type != 26) {
         menu.addItem(-1, Resources.getString(131), (byte)1, null, -1, false, null);
      }

      menu.layout();
      return menu;
   }

   private Attribute buildDisplayMenu() {
      byte state;
      if(!ChatSender.connected) {
         state = 2;
      } else {
         state = 1;
      }

      Attribute menu = new Attribute(62, Resources.getString(220), false);
      menu.addItem(-1, Resources.getString(332), (byte)state, null, -1, false, null, true);
      this.addCommonItems(menu, true);
      Attribute result = this.appendItems(menu, this.accountItems);
      result.layout();
      return result;
   }

   private Attribute buildMessageMenu() {
      byte state;
      if(!ChatSender.connected) {
         state = 2;
      } else {
         state = 1;
      }

      Attribute menu = new Attribute(10, Resources.getString(66), false);
      Attribute model = this.itemList.getModel();
      Attribute selected;
      if(this.chatSession.getCount() > 0) {
         selected = this.chatSession.getChild(this.chatSession.getSelectedIndex());
         if(selected.type != 1) {
            if(selected.type == 2) {
               if(selected.marked) {
                  menu.addItem(-1, Resources.getString(169), (byte)state, null, -1, false, null);
                  menu.addItem(-1, Resources.getString(358), (byte)state, null, -1, false, null);
                  menu.addItem(-1, Resources.getString(256), (byte)state, null, -1, false, null, true);
               } else {
                  menu.addItem(-1, Resources.getString(169), (byte)state, null, -1, false, null);
                  menu.addItem(-1, Resources.getString(358), (byte)state, null, -1, false, null, true);
               }
            } else {
               menu.addItem(-1, Resources.getString(132), (byte)state, null, -1, false, null);
            }
         } else {
            String label;
            if(selected.active) {
               label = Resources.getString(123);
            } else {
               label = Resources.getString(77);
            }

            menu.addItem(-1, label, (byte)state, null, -1, false, null, true);
         }
      }

      if(model.items.size() != 0) {
         menu.addItem(-1, Resources.getString(9), (byte)state, null, -1, true, "#");
      }

      menu.addItem(-1, Resources.getString(270), (byte)state, null, -1, false, null);
      menu.addItem(-1, Resources.getString(91), (byte)state, null, -1, false, null, true);
      menu.addItem(-1, Resources.getString(373), (byte)state, null, -1, true, null);
      selected = this.appendItems(menu, this.messageItems);
      selected.layout();
      return selected;
   }

   private static Attribute buildThemeMenu() {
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

      menu.addItem(-1, firstLabel, (byte)state, firstValue, -1, false, null);
      String secondLabel = Resources.getString(252);
      String secondValue;
      if(appSettings.getInteger((short)8).intValue() != 1) {
         secondValue = Resources.getString(221);
      } else {
         secondValue = Resources.getString(223);
      }

      menu.addItem(-1, secondLabel, (byte)state, secondValue, -1, false, null);
      String thirdLabel = Resources.getString(184);
      String thirdValue;
      if(appSettings.getInteger((short)7).intValue() != 1) {
         thirdValue = Resources.getString(221);
      } else {
         thirdValue = Resources.getString(223);
      }

      menu.addItem(-1, thirdLabel, (byte)state, thirdValue, -1, false, null);
      menu.addItem(-1, Resources.getString(59), (byte)state, null, -1, false, null);
      menu.layout();
      return menu;
   }

   private void showSettingsForm() {
      this.showInputBox(Resources.getString(323), Resources.getString(162), 320, 0, 54);
   }

   private Attribute buildAlertMenu() {
      Attribute menu = new Attribute(27, Resources.getString(188), false);
      if(hasLogin || hasSecondNotice || hasThirdNotice || hasFourthNotice || hasFifthNotice) {
         if(!dirty && !inputLocked && !groupEnabled && !hasPhotos && !hasFriends) {
            menu.addItem(-1, Resources.getString(294), (byte)1, null, -1, false, null);
         } else {
            menu.addItem(-1, Resources.getString(295), (byte)1, null, -1, false, null);
         }
      }

      if(hasLogin) {
         menu.addItem(-1, Resources.getString(206), (byte)1, null, 85, true, null);
      }

      if(hasSecondNotice) {
         menu.addItem(-1, Resources.getString(344), (byte)1, null, 86, true, null);
      }

      if(hasThirdNotice) {
         menu.addItem(-1, Resources.getString(141), (byte)1, null, 87, true, null);
      }

      if(hasFourthNotice) {
         menu.addItem(-1, Resources.getString(18), (byte)1, null, 88, true, null);
      }

      if(hasFifthNotice) {
         menu.addItem(-1, Resources.getString(363), (byte)1, null, 89, true, null);
      }

      if(menu.items.size() > 0) {
         // The extra entry is left out only when every notice type is present.
         if(!hasLogin || !hasSecondNotice || !hasThirdNotice || !hasFourthNotice || !hasFifthNotice) {
            menu.addItem(-1, Resources.getString(14), (byte)1, null, -1, true, null);
         }
      } else {
         menu = buildEmptyMenu(false, Resources.getString(14));
      }

      menu.layout();
      return menu;
   }

   private static Attribute buildSoundMenu() {
      byte state;
      if(ChatSender.connected) {
         state = 1;
      } else {
         state = 2;
      }

      Attribute menu = new Attribute(62, Resources.getString(190), false);
      menu.addItem(-1, Resources.getString(210), (byte)state, null, -1, false, null);
      menu.addItem(-1, Resources.getString(374), (byte)state, null, -1, false, null);
      menu.addItem(-1, Resources.getString(287), (byte)state, null, -1, true, null);
      menu.addItem(-1, Resources.getString(55), (byte)state, null, -1, true, null);
      menu.addItem(-1, Resources.getString(371), (byte)state, null, -1, false, null);
      menu.addItem(-1, Resources.getString(209), (byte)state, null, -1, false, null);
      menu.addItem(-1, Resources.getString(54), (byte)state, null, -1, false, null);
      menu.addItem(-1, Resources.getString(92), (byte)state, null, -1, true, null);
      menu.layout();
      return menu;
   }

   private Attribute buildProfileMenu(Profile profile) {
      byte state;
      if(ChatSender.connected) {
         state = 1;
      } else {
         state = 2;
      }

      Attribute menu = new Attribute(2, profile.name, false);
      if(profile.active) {
         menu.addItem(-1, Resources.getString(123), (byte)1, null, -1, false, null);
      } else {
         menu.addItem(-1, Resources.getString(77), (byte)1, null, -1, false, null);
      }

      menu.addItem(-1, Resources.getString(139), (byte)state, null, -1, false, null);
      menu.addItem(-1, Resources.getString(136), (byte)state, null, -1, false, null, true);
      this.addCommonItems(menu, true);
      Attribute result = this.appendItems(menu, this.items);
      result.layout();
      return result;
   }
}
