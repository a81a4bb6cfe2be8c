package com.quavovia.Roshan;

import app.Attribute;
import app.ChatController;
import app.ChatPanel;
import app.EventData;
import app.ItemList;
import app.PageCache;
import app.Packet;
import app.Profile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;

import joe.Canvas;
import joe.Form;
import joe.RecordStore;
import joe.TextBox;

public final class  MainCanvas extends Canvas implements CommandListener, Runnable
{
    public static boolean animating;
    public static int pendingAction;
    public static String[] stateLabels;
    public static Packet currentSetting;
    public static String pendingTitle;
    public static String pendingBody;
    public static String busyText;
    public static int counter;
    public static byte colorMode;
    public static Hashtable cacheMap;
    public static Image bannerImage;
    public static Packet config;
    public static boolean firstRun;
    public static Font smallFont;
    public static Font largeFont;
    public static Packet playerSetting;
    public static String contact;
    public static String deviceModel;
    public static Packet appSettings;
    public static String screenTitle;
    public static int displayMode;
    public static String absentText;
    public static String language;
    public static int maxItems;
    public static String statusText;
    public static boolean busy;
    public static boolean storeFailed;
    public static int quality;
    public static int screenId;
    public static int selectionAction;
    private Command okCommand;
    private boolean editing;
    private boolean capturing;
    private boolean pendingDialog;
    private int captureStep;
    private boolean reconnectRequested;
    private boolean awaitingContact;
    private Main midlet;
    private TextBox inputBox;
    private Config configStore;
    private Command[] menuCommands;
    private TextBox searchBox;
    private Command cancelCommand;
    private EventData editMenu;
    private Command deleteCommand2;
    private Command helpCommand2;
    private Command exitCommand2;
    private Command backCommand2;
    private Command backCommand3;
    public Attribute progress;
    public long lastUpdate;
    public Form form;
    public ChatPanel chatPanel;
    public ChatController chatController;
    public ItemList itemList;
    public EventData chatSession;
    public Hashtable entryIndex;
    public Attribute activeMenu;
    public EventData menuData;
    public Attribute errorList;
    public Vector filteredItems;
    public boolean hasUnread;
    public boolean setupNeeded;
    public boolean blinkOn;
    public int fontSize = 1;
    public int autoLogin;
    public int selectedIndex;

    private EventData addResourceMenubar(EventData dataField, boolean useOfflineCache, byte[] apakData)
    {
        int i;
        synchronized (entryIndex)
        {
            if((dataField.data == null) && (dataField.dataFields == null))
            {
                entryIndex.put(dataField.name, dataField);
            }
            else
            {
                entryIndex.put(dataField.name, dataField);
                switch(dataField.type)
                {
                case 0:
                case 1:
                case 2:
                case 4:
                    menuData.addProperty(dataField.imageIndex, dataField.data, dataField.name);
                    break;
                case 3:
                    menuData.addProperty(dataField.imageIndex, dataField.dataFields[0], dataField.name);
                    break;
                default:
                    break;
                }
                if(useOfflineCache && !Resources.storeResource(dataField.type, dataField.name, dataField.description, dataField.imageIndex, apakData))
                {
                    return null;
                }
            }
            if((dataField.description == null) || (dataField.description.length() == 0))
            {
                return dataField;
            }
            // every space-separated alias points to the entry's name
            for(int i1=0; i1<dataField.description.length(); i1=i+1)
            {
                i=dataField.description.indexOf(" ", i1);
                if(i == -1)
                {
                    i=dataField.description.length();
                }
                String s=dataField.description.substring(i1, i);
                if(!s.equals(dataField.name))
                {
                    entryIndex.put(dataField.description.substring(i1, i), dataField.name);
                    if(useOfflineCache && !Resources.storeResource(0, dataField.name, dataField.description.substring(i1, i), null, null))
                    {
                        return null;
                    }
                }
            }
            return dataField;
        }
    }

    public final void addResource(int dataType, String menubar, String data, String dataItem, byte[] apakData)
    {
        synchronized (entryIndex)
        {
            Image image=null;
            Image cachedDepthCharges[]=null;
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
                    image=javax.microedition.lcdui.Image.createImage(apakData, 0, apakData.length);
                    break;
                case 3:
                    cachedDepthCharges=decodeImages(apakData);
                    break;
                case 4:
                    Object aobj[]=decodeImageWithStream(apakData);
                    image=(Image)aobj[0];
                    break;
                default:
                    break;
                }
                EventData data2=new EventData(dataType, menubar, data, dataItem, image, cachedDepthCharges, apakData);
                addResourceMenubar(data2, true, apakData);

            }
        }
    }

    public static javax.microedition.lcdui.Image[] decodeImages(byte[] nokiStorage)
    {
        Image[] myImageArray=null;
        ByteArrayInputStream localByteArrayInputStream = null;
        DataInputStream localDataInputStream = null;

        try {
            localByteArrayInputStream = new ByteArrayInputStream(nokiStorage);
            localDataInputStream = new DataInputStream(localByteArrayInputStream);
            int i = localDataInputStream.readInt();
            myImageArray = new Image[i];
            for (int j = 0; j < i; j++)
            {
                int k = localDataInputStream.readInt();
                byte[] arrayOfByte = new byte[k];
                localDataInputStream.read(arrayOfByte, 0, k);
                myImageArray[j] = Image.createImage(arrayOfByte, 0, k);
            }
        }
        catch (Exception localException1)
        {
            localException1.printStackTrace();
            myImageArray = null;
        }
        finally
        {
            if (localByteArrayInputStream != null)
                try
                {
                    localByteArrayInputStream.close();
                }
                catch (Exception localException3) {
                }
            if (localDataInputStream != null)
                try
                {
                    localDataInputStream.close();
                }
                catch (Exception localException4) {
                }
        }
        return myImageArray;
    }

    public static Object[] decodeImageWithStream(byte[] nokiStorage)
    {
        Object[] cachedImage = new Object[2];
        ByteArrayInputStream localByteArrayInputStream = null;
        DataInputStream localDataInputStream = null;

        try {
            localByteArrayInputStream = new ByteArrayInputStream(nokiStorage);
            localDataInputStream = new DataInputStream(localByteArrayInputStream);

            int i = localDataInputStream.readInt();
            byte[] arrayOfByte1 = new byte[i];
            localDataInputStream.read(arrayOfByte1, 0, i);
            cachedImage[0] = Image.createImage(arrayOfByte1, 0, i);

            i = localDataInputStream.readInt();
            arrayOfByte1 = new byte[i];
            localDataInputStream.read(arrayOfByte1, 0, i);
            cachedImage[1] = new ByteArrayInputStream(arrayOfByte1);
        }
        catch (Exception localException1)
        {
            localException1.printStackTrace();
            cachedImage = null;
        }
        finally
        {
            if (localByteArrayInputStream != null)
                try
                {
                    localByteArrayInputStream.close();
                }
                catch (Exception localException3) {
                }
            if (localDataInputStream != null)
                try
                {
                    localDataInputStream.close();
                }
                catch (Exception localException4) {
                }
        }
        return cachedImage;
    }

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

    public static Packet loadSettings(boolean resetFlag)
    {
        javax.microedition.rms.RecordStore apakStore = null;
        Packet settings = null;

        if (resetFlag || !checkStoredKey())
        {
            try {
                RecordStore.aeleteRecordStore("33");
                RecordStore.aeleteRecordStore("37");
            } catch (Exception e) {
            }
        }
        else
        {
            try
            {
                apakStore = RecordStore.apenRecordStore("33", false);

                settings = new Packet();
                settings.readFrom(new ByteArrayInputStream(apakStore.getRecord(1)));
            }
            catch (Exception e) {
            } finally {
                closeStore(apakStore);
            }
        }

        if (settings == null)
        {
            settings = loadConfigResource("vikal");
        }

        return settings;
    }

    private static void loadCurrentSetting() {
        javax.microedition.rms.RecordStore apakStore = null;
        currentSetting = new Packet();
        try
        {
            apakStore = RecordStore.apenRecordStore("49", true);
            if (apakStore.getNumRecords() > 0)
            {
                currentSetting.readFrom(new ByteArrayInputStream(apakStore.getRecord(1)));
            }
        }
        catch (Exception Ex) {
        } finally {
            closeStore(apakStore);
        }
    }

    public static void saveProfile()
    {
        javax.microedition.rms.RecordStore apakStore = null;

        try {
            byte[] apakBytes = appSettings.toBytes();
            apakStore = RecordStore.apenRecordStore("46", true);
            if (apakStore.getNumRecords() <= 0)
            {
                apakStore.addRecord(apakBytes, 0, apakBytes.length);
            }
            else
            {
                apakStore.setRecord(1, apakBytes, 0, apakBytes.length);
            }
        }
        catch (Exception Ex)
        {
        } finally {
            closeStore(apakStore);
        }
    }

    public static final boolean saveSession(int Number, long date) {
        javax.microedition.rms.RecordStore Que = null;
        boolean storageWorking = false;
        deleteSettingsStore();
        if (storeFailed) {
            return storageWorking;
        }
        try {
            Que = RecordStore.apenRecordStore("32", true);
            byte[] bytes = String.valueOf(Number).getBytes();
            Que.addRecord(bytes, 0, bytes.length);
            bytes = String.valueOf((date)).getBytes();
            Que.addRecord(bytes, 0, bytes.length);
            storageWorking = true;
        } catch (Exception Ex) {
            deleteSettingsStore();
            storeFailed = true;
        } finally {
            closeStore(Que);
        }
        return (storageWorking);
    }

    public final void buildLoginMenu()
    {
        setupNeeded=false;
        screenId = 15;
        activeMenu = new Attribute(Resources.getText(183), screenId,null,null);
        boolean myLogin = (appSettings.getInteger((short) 8).intValue() == 1);
        activeMenu.addTextField((myLogin)? appSettings.getString((short) 1) : null, (myLogin)? appSettings.getString((short) 2) : null);
    }

    public final void sendRequest(String url, String query, boolean partialReload, boolean useCache, PageCache cache)
    {
        PageCache browser=cache;
        synchronized (itemList) {
            System.out.println("URL:"+url);
            if(!url.startsWith("P"))
            {
                url = Resources.resolveUrl(url);
            }
            int sessionTabIndex=-1;
            if(browser!=null)
            {
                sessionTabIndex=itemList.indexOf(browser);
            }
            if( browser== null) {
                browser=new PageCache(this, configStore);
            }
            if( sessionTabIndex==-1) {
                if(!itemList.addTab(7, null,browser,partialReload)) {
                    return;
                } else {
                    sessionTabIndex=itemList.indexOf(browser);
                }
            }
            else if(partialReload)
            {
                itemList.selectTab(sessionTabIndex);
            }
            browser.navigate(url, query, false, useCache);
        }
        clearEventQueue();
        requestRepaint(Integer.MAX_VALUE);
    }

    private void updateContactMenu(Profile profile)
    {
        int j = 0;
        if (firstRun)
        {
            screenId = 17;
            clearEventQueue();
            activeMenu = new Attribute(Resources.getText(186), 17,null,null);
            boolean flag = true;
            for(; j < activeMenu.getItemCount(); j++)
            {
                if(activeMenu.getTag(j) != 0 && activeMenu.getTag(j) != 3)
                {
                    continue;
                }
                if(activeMenu.getLabel(j) != null && activeMenu.getLabel(j).equals(Resources.getText(200)))
                {
                    if(profile.status == 1 && profile.mobile != null)
                    {
                        activeMenu.setValue(j, profile.mobile);
                        if(profile.username != null || profile.displayName != null)
                        {
                            activeMenu.setText(j, (profile.displayName!=null?profile.displayName:profile.username) + " (" + profile.mobile + ")");
                        }
                    }
                    else if(profile.status == 1)
                    {
                        if(profile.displayName != null)
                        {
                            activeMenu.setValue(j, profile.displayName!=null?profile.displayName:profile.username);
                            activeMenu.setText(j, profile.displayName!=null?profile.displayName:profile.username);
                        }
                    }
                    else
                    {
                        flag = false;
                        activeMenu.removeItem(j);
                    }
                }
                else if(activeMenu.getLabel(j) != null && activeMenu.getLabel(j).equals(Resources.getText(201)))
                {
                    activeMenu.setValue(j, contact);
                    activeMenu.setText(j, "+" + contact);
                    if(flag)
                    {
                        // drop the next item of tag 5
                        for(; activeMenu.getTag(j)!=5; j++) { }
                        activeMenu.removeItem(j);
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
            addMenuItem(Resources.getText(7), 23, Resources.getText(152), screenId, 3, -1);
            requestRepaint(Integer.MAX_VALUE);
            return;
        }
    }

    public final void run()
    {
        do
        {
            while(!editing) {
                if(capturing)
                {
                    // probes the camera's snapshot sizes one step at a time
                    if(captureStep <= 8)
                    {
                        Player player = null;
                        int  i = captureStep;
                        try
                        {
                            String s = null;
                            try
                            {
                                player = Manager.createPlayer("capture://image");
                            }
                            catch(Exception exception)
                            {
                                player = Manager.createPlayer("capture://video");
                            }
                            player.realize();
                            VideoControl videocontrol = (VideoControl)((Controllable)player).getControl("VideoControl");
                            videocontrol.initDisplayMode(0, null);
                            if(quality == 1)
                            {
                                if(deviceModel.indexOf("EricssonW300c") >= 0)
                                {
                                    videocontrol.setDisplaySize(116, 108);
                                } else
                                {
                                    videocontrol.setDisplaySize(120, 160);
                                }
                            }
                            player.start();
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
                                    videocontrol.getSnapshot("encoding=jpeg" + s);
                                    activity(i, 1);
                                }
                            }
                            catch(Exception exception1)
                            {
                                activity(i, 0);
                            }
                        }
                        catch(Exception exception2) { }
                        finally
                        {
                            if(player != null)
                            {
                                try
                                {
                                    player.stop();
                                }
                                catch(Exception exception3) { }
                                player.close();
                            }
                        }
                        captureStep++;
                        synchronized(progress)
                        {
                            progress.setMessage(Resources.getText(238) + captureStep * 10 + "%");
                        }
                    } else
                    {
                        capturing = false;
                        storeSetting(9, 1);
                        releaseRequest();
                        buildHelpMenu();
                        requestRepaint(Integer.MAX_VALUE);
                    }
                    repaint();
                } else
                if(pendingDialog)
                {
                    pendingDialog = false;
                    requestRepaint(Integer.MAX_VALUE);
                } else
                if(reconnectRequested)
                {
                    reconnectRequested = false;
                    Resources.reset();
                    clearRecordStores();
                    entryIndex.clear();
                    menuData = new EventData(this, false);
                    refreshList();
                    resetSession();
                } else
                if(animating && !busy)
                {
                    blinkOn = !blinkOn;
                    requestRepaint(1);
                    try
                    {
                        joe.Thread.sleep(750);
                    }
                    catch(Exception exception4) {}
                } else if(!animating && busy)
                {
                    if(screenId == 6)
                    {
                        synchronized(this)
                        {
                            try
                            {
                                joe.Thread.sleep(250);
                            }
                            catch(Exception exception4) {}
                        }
                        requestRepaint(2);
                    } else
                    {
                        busy = false;
                        pendingAction = 0;
                    }
                } else if(animating && busy)
                {
                    if(screenId != 6)
                    {
                        busy = false;
                        pendingAction = 0;
                    } else
                    {
                        try
                        {
                            joe.Thread.sleep(250);
                        }
                        catch(Exception exception4) {}
                        if(pendingAction == 2)
                        {
                            blinkOn = !blinkOn;
                            pendingAction = 0;
                            requestRepaint(Integer.MAX_VALUE);
                        } else
                        {
                            pendingAction++;
                            requestRepaint(2);
                        }
                    }
                } else
                {
                    synchronized(this)
                    {
                        try
                        {
                            wait(30000);
                        }
                        catch(Exception exception5) { }
                    }
                }
            }

            // one-time start-up: load the cached map and build the screens
            synchronized(cacheMap)
            {
                javax.microedition.rms.RecordStore apakStore = null;
                try
                {
                    apakStore = RecordStore.apenRecordStore("40", false);
                    if(apakStore.getNumRecords() > 0)
                    {
                        RecordEnumeration recordEnum = apakStore.enumerateRecords(null, null, false);

                        while(recordEnum.hasNextElement())
                        {
                            byte[] ai1 = recordEnum.nextRecord();
                            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(ai1);
                            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                            String s3 = datainputstream.readUTF();
                            String s2 = datainputstream.readUTF();
                            cacheMap.put(s3, s2);
                            datainputstream.close();
                            bytearrayinputstream.close();
                        }
                    }
                }
                catch(Exception exception7) { }
                finally
                {
                    closeStore(apakStore);
                }
            }
            language = readText(1);
            statusText = readText(2);
            fontSize = getSetting(11);
            hasUnread = getSetting(18) == 1;
            chatController = new ChatController(this);
            chatController.start();
            chatController.smileyImagesEnabled = getSetting(20) == 1;
            chatSession = new EventData(this);
            itemList = new ItemList(this, chatController);
            itemList.start();

            chatPanel = new ChatPanel(this);
            chatPanel.start();

            buildCommands();
            setCommandListener(this);
            searchBox = new joe.TextBox(Resources.getText(343), "", 320, 0);
            searchBox.addCommand(deleteCommand2);
            searchBox.addCommand(cancelCommand);
            searchBox.addCommand(helpCommand2);
            searchBox.addCommand(exitCommand2);
            searchBox.setCommandListener(this);
            inputBox = new joe.TextBox("", "", 320, 0);
            inputBox.addCommand(okCommand);
            inputBox.addCommand(cancelCommand);
            inputBox.setCommandListener(this);
            configStore = new Config(this, midlet, chatController, itemList);
            configStore.start();
            if(appSettings.getString((short) 1).length() > 0 && readFirstRecord("25") != null)
            {
                buildLoginMenu();
                if(appSettings.getInteger((short) 5).intValue() == 1 &&
                        appSettings.getInteger((short) 8).intValue() == 1 &&
                        appSettings.getString((short) 1).length() > 0 &&
                        appSettings.getString((short) 2).length() > 0)
                {
                    if(appSettings.getInteger((short) 7).intValue() != 1)
                    {
                        autoLogin = 1;
                    }
                    login(appSettings.getString((short) 1), appSettings.getString((short) 2));
                }
            } else
            {
                setupNeeded = true;
                errorList = new Attribute(Resources.getText(193), 49,null,null);
                screenId = 49;
            }
            menuData = new EventData(this, false);
            editMenu = new EventData(this, false);
            filteredItems = new Vector();
            releaseRequest();
            editing = false;
            requestRepaint(Integer.MAX_VALUE);
        } while(true);
    }



}
