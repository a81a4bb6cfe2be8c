package com.quavovia.Roshan;

import app.AccountInfo;
import app.ChatController;
import app.Form2;
import app.ItemList;
import app.Packet;
import app.Profile;
import app.VideoSnapshot;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreFullException;

import joe.Canvas;
import joe.Display;
import joe.Form;
import joe.RecordStore;
import joe.TextBox;

public final class MainCanvas
        extends Canvas
        implements CommandListener, Runnable {

    public static boolean animating;
    public static int displayMode;
    public static String[] labels;
    public static Packet config;
    public static boolean firstRun;
    public static int layoutMode;
    public static boolean flagI;
    public static byte preferredLocale;
    public static Hashtable cacheMap;
    public static Image bannerImage;
    public static Packet currentSetting;
    public static boolean groupEnabled;
    public static String statusText;
    public static int ownerId;
    public static Font smallFont;
    public static String appVersion;
    public static Image bannerImage2;
    public static Font largeFont;
    public static Packet appSettings;
    public static int maxItems;
    public static boolean hasLogin;
    public static String lastUrl;
    public static int ellipsisWidth;
    public static boolean flagH;
    public static int pendingAction;
    public static boolean flagJ;
    public static boolean flagK;
    public static int contentWidth;
    public static int padding;
    public static int screenId;
    public static int mode;

    private Command okCommand;
    private Command activeCommand;
    private int activeCount;
    private boolean busy;
    private Command backCommand;
    private Main midlet;
    private ChatController chatController;
    private VideoSnapshot connection;
    private Config configStore;
    private Command refreshCommand;
    private TextBox searchBox;
    private Command cancelCommand;
    private Command deleteCommand;
    private Command deleteCommand2;
    private Command nextCommand;
    private Command addCommand;
    private Command exitCommand;
    private Command editCommand;
    private Command deleteCommand3;
    private Command blockCommand;
    private Command helpCommand;
    private Command nextCommand2;
    private Command copyCommand;
    private Command menuCommand;
    private Command helpCommand2;
    private Command clearCommand;
    private Vector history3;
    private Command exitCommand2;
    private Command backCommand2;
    private Command aboutCommand;
    private Command backCommand3;
    public Form2 progress;
    public Form mainForm;
    public Display display;
    public AccountInfo accountInfo;
    public ItemList itemList;
    public Form2 loader;
    public Form2 activeWidget;
    public Vector eventQueue;
    public Vector pendingMessages;
    public boolean active;
    public int promptStage;
    public int itemState;
    public boolean dirty;

    public final void popPendingMessage() {
        synchronized (pendingMessages) {
            if (!pendingMessages.isEmpty()) {
                pendingMessages.removeElementAt(pendingMessages.size() - 1);
            }
        }
    }

    public final void clearEventQueue() {
        synchronized (eventQueue) {
            eventQueue.removeAllElements();
        }
    }

    public final void releaseLoader() {
        if (loader != null) {
            synchronized (loader) {
                loader.close();
                loader = null;
            }
        }
    }

    public final void releaseRequest() {
        if (progress != null) {
            synchronized (progress) {
                progress.close();
                progress = null;
            }
        }
    }

    public final void acquireLock() {
        synchronized (this) {
            activeCount++;
            if (!animating) {
                animating = true;
                try {
                    notify();
                } catch (Exception e) {
                }
            }
        }
    }

    public final void releaseLock() {
        synchronized (this) {
            activeCount--;
            if (activeCount <= 0) {
                animating = false;
            }
        }
    }

    private void popScreen() {
        synchronized (this) {
            history3.removeElementAt(history3.size() - 1);
        }
    }

    public final void wakeUp() {
        synchronized (this) {
            try {
                notify();
            } catch (Exception e) {
            }
        }
    }

    public static String readFirstRecord(String storeName) {
        String record = null;
        javax.microedition.rms.RecordStore theStore = null;
        try {
            theStore = RecordStore.apenRecordStore(storeName, true);
            if (theStore.getNumRecords() != 0) {
                record = new String(theStore.getRecord(1));
            }
        } catch (Exception e) {
        } finally {
            closeStore(theStore);
        }
        return record;
    }

    private static String readRecord(int recordId) {
        String record = null;
        javax.microedition.rms.RecordStore theStore = null;
        try {
            theStore = RecordStore.apenRecordStore("32", true);
            if (theStore.getNumRecords() != 0) {
                record = new String(theStore.getRecord(recordId));
            }
        } catch (Exception e) {
        } finally {
            closeStore(theStore);
        }
        return record;
    }

    public static boolean checkStoredKey() {
        String storedKey = null;
        javax.microedition.rms.RecordStore theStore = null;
        try {
            theStore = RecordStore.apenRecordStore("37", false);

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

    private static long readStoredLong(String key) {
        javax.microedition.rms.RecordStore theStore = null;
        try {
            theStore = RecordStore.apenRecordStore(key, false);
            String record = new String(theStore.getRecord(2));
            return Long.parseLong(record);
        } catch (Exception e) {
        } finally {
            closeStore(theStore);
        }
        return 0;
    }

    private void showDialog(String userValue, String message) {
        Profile contact = new Profile(userValue, 1, 1, 0);
        if (userValue != null) {
            contact.setField(57, userValue);
        }
        contact.setField(1, message);
        clearEventQueue();
        updateContactMenu(contact);
        requestRepaint(Integer.MAX_VALUE);
    }

    private void showTypedMessage(String message, byte utype) {
        Profile contact = new Profile(message, 1, 1, 0);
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
        clearEventQueue();
        requestRepaint(Integer.MAX_VALUE);
    }

    private void toggleStoredFlag() {
        int idx = itemList.indexOf(2);
        if (idx == -1) {
            itemList.addEntry(2, null, null, true);
            configStore.sendRequest((byte) 1);
        } else {
            itemList.selectIndex(idx);
        }
        storeSetting(17, 1);
        clearEventQueue();
        requestRepaint(Integer.MAX_VALUE);
    }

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

    private synchronized void startRequest(String paymentForm) {
        progress = new Form2(this, 3, paymentForm);
        display.setCurrent(this);
        requestRepaint(Integer.MAX_VALUE);
        progress.start();
    }

    private void showInfoScreen(String title) {
        screenId = 57;
        activeWidget = new Form2(Resources.getString(11), screenId, title, accountInfo.getEntries());
        clearEventQueue();
        requestRepaint(Integer.MAX_VALUE);
    }

    private void showErrorScreen() {
        screenId = 52;
        activeWidget = new Form2(Resources.getString(15), screenId, null, accountInfo.getEntries());
        clearEventQueue();
        requestRepaint(Integer.MAX_VALUE);
    }

    private void showMainScreen() {
        screenId = 1;
        activeWidget = new Form2(Resources.getString(372), screenId, null, accountInfo.getEntries());
        clearEventQueue();
        requestRepaint(Integer.MAX_VALUE);
    }

    private void showHelpScreen() {
        screenId = 23;
        activeWidget = new Form2(Resources.getString(158), screenId, null, null);
        clearEventQueue();
        requestRepaint(Integer.MAX_VALUE);
    }

    private void openTextInput() {
        mode = 7;
        clearEventQueue();
        trimInput();
        searchBox.setString("");
        display.setCurrent(searchBox);
        activeCommand = deleteCommand2;
    }

    private void removeAllCommands() {
        removeCommand(deleteCommand);
        removeCommand(refreshCommand);
        removeCommand(backCommand);
        removeCommand(nextCommand);
        removeCommand(okCommand);
        removeCommand(addCommand);
        removeCommand(cancelCommand);
        removeCommand(editCommand);
        removeCommand(deleteCommand3);
        removeCommand(blockCommand);
        removeCommand(menuCommand);
        removeCommand(copyCommand);
        removeCommand(helpCommand);
        removeCommand(nextCommand2);
        removeCommand(backCommand2);
        removeCommand(aboutCommand);
        removeCommand(backCommand3);
        removeCommand(exitCommand);
        trimInput();
    }

    public final void buildCommands() {
        removeCommand(deleteCommand2);
        removeCommand(refreshCommand);
        removeCommand(deleteCommand);
        removeCommand(nextCommand);
        removeCommand(okCommand);
        removeCommand(editCommand);

        removeCommand(backCommand);
        removeCommand(cancelCommand);
        removeCommand(addCommand);
        removeCommand(deleteCommand3);
        removeCommand(blockCommand);
        removeCommand(menuCommand);
        removeCommand(helpCommand2);
        removeCommand(clearCommand);
        removeCommand(exitCommand2);
        removeCommand(copyCommand);
        removeCommand(helpCommand);
        removeCommand(nextCommand2);
        removeCommand(backCommand2);
        removeCommand(aboutCommand);
        removeCommand(backCommand3);
        removeCommand(exitCommand);
        deleteCommand2 = new Command(Resources.getString(281), Command.OK, 1);
        refreshCommand = new Command(Resources.getString(191), Command.OK, 1);
        deleteCommand = new Command(Resources.getString(278), Command.OK, 1);
        nextCommand = new Command(Resources.getString(106), Command.OK, 1);
        okCommand = new Command(Resources.getString(88), Command.OK, 1);
        editCommand = new Command(Resources.getString(53), Command.OK, 1);
        backCommand = new Command(Resources.getString(74), Command.BACK, 1);
        cancelCommand = new Command(Resources.getString(29), Command.BACK, 1);
        addCommand = new Command(Resources.getString(121), Command.BACK, 1);
        deleteCommand3 = new Command(Resources.getString(348), Command.OK, 1);
        blockCommand = new Command(Resources.getString(214), Command.BACK, 1);
        menuCommand = new Command(Resources.getString(153), Command.OK, 1);
        helpCommand2 = new Command(Resources.getString(154), Command.OK, 1);
        clearCommand = new Command(Resources.getString(60), Command.OK, 1);
        exitCommand2 = new Command(Resources.getString(155), Command.OK, 1);
        copyCommand = new Command(Resources.getString(103), Command.OK, 1);
        helpCommand = new Command(Resources.getString(222), Command.OK, 1);
        nextCommand2 = new Command(Resources.getString(52), Command.BACK, 1);
        backCommand2 = new Command(Resources.getString(29), Command.BACK, 1);
        aboutCommand = new Command(Resources.getString(342), Command.BACK, 1);
        backCommand3 = new Command(Resources.getString(251), Command.OK, 1);
        exitCommand = new Command(Resources.getString(244), Command.BACK, 1);
    }

    // Shows the next enabled prompt after the current stage; when none is left the item state moves on.
    public final synchronized void processPendingUpdates() {
        if (getSetting(4) == 1 && promptStage == 85
                && hasLogin) {
            configStore.showPrompt((short) 206, 2, 1, false);
        } else if (getSetting(5) == 1
                && promptStage <= 86
                && flagH) {
            promptStage = 86;
            configStore.showPrompt((short) 206, 4, 1, false);
        } else if (getSetting(3) == 1
                && promptStage <= 87
                && flagJ) {
            promptStage = 87;
            configStore.showPrompt((short) 206, 6, 1, false);
        } else if (getSetting(7) == 1
                && promptStage <= 88
                && flagI) {
            promptStage = 88;
            configStore.showPrompt((short) 206, 3, 1, false);
        } else if (getSetting(21) == 1
                && promptStage <= 89
                && flagK) {
            promptStage = 89;
            configStore.showPrompt((short) 206, 7, 1, false);
        } else {
            itemState = 4;
        }
    }

    private String getStateLabel() {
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

    private void openUrl(String url) {
        try {
            midlet.platformRequest(url);
            midlet.notifyDestroyed();
        } catch (Exception e) {
            addMenuItem(Resources.getString(317) + e.getMessage(),
                    mode,
                    Resources.getString(120),
                    screenId,
                    2,
                    -1);
        }
    }

    public static String buildImageUrl(String relPath) {
        String imgUrl;
        if (relPath.startsWith("http")) {
            imgUrl = relPath;
        } else {
            imgUrl = appSettings.getString((short) 9)
                    + relPath
                    + "?w="
                    + padding
                    + "&h="
                    + padding
                    + "&a=1&c=1";
        }
        return imgUrl;
    }

    public static int indexOfToken(short recordId, String token) {
        if (token.length() != 0) {
            return token.indexOf(String.valueOf(recordId) + " ");
        }
        return -1;
    }

    public final void dialPhone(String phoneNumber) {
        try {
            boolean success = midlet.platformRequest("tel:" + phoneNumber);
            if (success) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            addMenuItem(Resources.getString(315),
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
        synchronized (cacheMap) {
            javax.microedition.rms.RecordStore theStore = null;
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
                    theStore = RecordStore.apenRecordStore(imageData, true);
                    theStore.addRecord(data, 0, data.length);
                    theStore.addRecord(imageLabel.getBytes(), 0, imageLabel.length());
                } catch (RecordStoreFullException e) {
                    closeStore(theStore);
                    if (!cacheMap.isEmpty()) {
                        try {
                            RecordStore.aeleteRecordStore(imageData);
                        } catch (Exception ex) { }
                        evictOldestImages();
                        return cacheImage(key, data);
                    }
                    return false;
                } catch (Exception e) {
                    closeStore(theStore);
                    try {
                        RecordStore.aeleteRecordStore(imageData);
                    } catch (Exception ex) { }
                    return false;
                } finally {
                    closeStore(theStore);
                }
                try {
                    theStore = RecordStore.apenRecordStore("40", true);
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
                            RecordStore.aeleteRecordStore(imageData);
                        } catch (Exception ex) {
                        }
                        evictOldestImages();
                        return cacheImage(key, data);
                    }
                    return false;
                } catch (Exception e) {
                    closeStore(theStore);
                    try {
                        RecordStore.aeleteRecordStore(imageData);
                    } catch (Exception ex) {
                    }
                    return false;
                } finally {
                    closeStore(theStore);
                }
                cacheMap.put(urlKey, imageData);
                return true;
            } else {
                imageData = "";
            }
            cacheMap.put(urlKey, imageData);
            return true;
        }
    }

    public static void saveRecentEntry(String entry, boolean flag) {
        javax.microedition.rms.RecordStore theStore = null;
        RecordEnumeration records = null;
        String record = "CT:" + ownerId + ":" + entry;
        try {
            theStore = RecordStore.apenRecordStore("41", true);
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

    public static Vector loadRecentEntries() {
        Vector entries = new Vector();
        RecordEnumeration records = null;
        javax.microedition.rms.RecordStore theStore = null;
        try {
            theStore = RecordStore.apenRecordStore("41", true);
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

    private static Vector readAllRecords(String storeName) {
        javax.microedition.rms.RecordStore theStore = null;
        RecordEnumeration records = null;
        Vector entries = new Vector();
        try {
            theStore = RecordStore.apenRecordStore(storeName, false);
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
        RecordEnumeration records = null;
        javax.microedition.rms.RecordStore theStore = null;
        try {
            theStore = RecordStore.apenRecordStore(storeName, true);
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
            theStore = RecordStore.apenRecordStore(storeName, true);
            theStore.addRecord(value.getBytes(), 0, value.getBytes().length);
        } catch (Exception e) {
        } finally {
            closeStore(theStore);
        }
    }
}
