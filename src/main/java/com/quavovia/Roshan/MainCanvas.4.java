package com.quavovia.Roshan;

import app.Attribute;
import app.ChatController;
import app.ChatPanel;
import app.Form2;
import app.ItemList;
import app.PageCache;
import app.Packet;
import app.Profile;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Enumeration;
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

public final class MainCanvas extends Canvas implements CommandListener, Runnable 
{	
	public static String[] names;
	public static Packet currentSetting;
	public static String errorText;
	public static int errorCode;
	public static int displayMode;
	public static byte colorMode; 
	public static Font labelFont;
	public static Graphics gfx;
	public static Hashtable cacheMap;
	public static Image bannerImage;
	public static Packet config;
	public static boolean firstRun;
	public static String appVersion;
	public static int layoutMode;	
	public static Font smallFont;
	public static int canvasWidth;
	public static Packet fontSetting;
	public static Font largeFont;
	public static Packet colorSetting;
	public static int canvasHeight;	
	public static Packet appSettings;
	public static int bottomBarHeight;
	public static int flagCount;
	public static String pendingInput;
	public static int contentWidth;
	public static String statusText;
	public static int ellipsisWidth;
	public static int counterWidth;
	public static int keyCode;
	public static int lastEvent;
	public static String sessionText;
	public static int maxItems;
	public static String statusMessage;
	public static int maxLines;
	public static boolean pendingFlag;
	public static int cursorIndex;
	public static int padding;
	public static int screenId;	
	public static int mode;

	private boolean initConnection = true;
	private int dateClicked = -1;
	private int help_index = 1;
	private boolean busy;
	private Main midlet;
	private Attribute selectedAttribute;
	private TextBox inputBox;	
	private joe.Thread thread;
	private ChatSender mainController;
	private Command[] menuCommands;
	private Vector actionList2, history2, actionList;
	private Command backCommand3;	

	public Vector action;
	public Vector queueList;
	public Form2 form2;
	public Form form;
	public Display display;
	public Vector menuItemsA;
	public ItemList selectedItem;
	public ChatPanel chatPanel;
	public Profile accountInfo;
	public ChatController chatController;
	public Resources resources;
	public Vector userList;
	public ItemList currentItem;
	public Hashtable entryIndex;
	public Form2 loadingForm;
	public Vector entries;
	public Vector history;
	public Vector action4;
	public Vector vec_alert;
	public Vector pendingList;
	public Vector recentList;
	public Vector resultList;
	public Vector action2;
	public Vector action3;
	public Vector actionList3;
	public boolean status = true;
	public boolean autoRefresh = true;
	public int firstVisible;
	public int autoLogin;
	public int stage = 1;
	public int step;

	// Saves the key/value pair when value is given, otherwise returns the value stored for key
	public static String storeOrFind(final String key, final String value) 
	{
		javax.microedition.rms.RecordStore recordStore = null;
		try {
			recordStore = RecordStore.apenRecordStore("42", true);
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

	public static void saveLoginData(final Packet packet)
	{
		javax.microedition.rms.RecordStore recordStore = null;
		try {
			RecordStore.aeleteRecordStore("33");
			RecordStore.aeleteRecordStore("37");
		} catch (Exception ex) {}		
		
		try {
			final byte[] bytes = packet.toBytes();
			recordStore = RecordStore.apenRecordStore("33", true);
			recordStore.addRecord(bytes, 0, bytes.length);
		} catch (Exception ex1) {} finally {
			closeStore(recordStore);
		}
		
		try {
			recordStore = RecordStore.apenRecordStore("37", true);
			recordStore.addRecord(appSettings.getString((short) 1).getBytes(), 0, appSettings.getString((short) 1).length());
		} catch (Exception ex2) {} finally {
			closeStore(recordStore);
		}		
	}

	public final Packet loadProfile(boolean clear) 
	{
		Packet packet = null;
		javax.microedition.rms.RecordStore recordStore = null;
		if (!clear) 
		{
			try {
				recordStore = RecordStore.apenRecordStore("45", false);
				packet = new Packet();
	            packet.readFrom(new ByteArrayInputStream(recordStore.getRecord(1)));
			} catch (Exception ex0) {} finally {
				closeStore(recordStore);
			}
		} else {
			try {
				RecordStore.aeleteRecordStore("45");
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
	
	public final boolean saveProfile(Packet packet2) 
	{
		boolean flag = true;
		javax.microedition.rms.RecordStore recordStore = null;

		try {
			RecordStore.aeleteRecordStore("45");
		} 
		catch (Exception ex1) {}

		try {
			final byte[] bytes = packet2.toBytes();
			recordStore = RecordStore.apenRecordStore("45", true);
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
			colorSetting=packet2;
			appSettings.addEntry(new Attribute((short) 6,packet2.getString((short) 1)));
			saveAppSettings();
		}
		return flag;
	}

	public synchronized static void storeSetting(final int n, final int n2) {
		if (currentSetting == null) 
		{
			initSettings();
		}
		currentSetting.addEntry(new Attribute((short) n, n2));
		javax.microedition.rms.RecordStore recordStore = null;
		try {
			RecordStore.aeleteRecordStore("49");
		} 
		catch (Exception ex1) {}
		
		try {
			recordStore = RecordStore.apenRecordStore("49", true);
			final byte[] bytes = currentSetting.toBytes();
			recordStore.addRecord(bytes, 0, bytes.length);
		}
		catch (Exception ex2) {
			return;
		} finally {
			closeStore(recordStore);
		}
	}

	private static int readCounter(final int i) {
		int n = 0;
		javax.microedition.rms.RecordStore recordStore = null;
		try {
			switch (i) {
				case 1:
					recordStore = RecordStore.apenRecordStore("17", true);
					break;
				case 2:
					recordStore = RecordStore.apenRecordStore("18", true);
					break;
				case 3:
					recordStore = RecordStore.apenRecordStore("19", true);
					break;
				case 4:
					recordStore = RecordStore.apenRecordStore("20", true);
					break;
				case 5:
					recordStore = RecordStore.apenRecordStore("21", true);
					break;
				case 6:
					recordStore = RecordStore.apenRecordStore("22", true);
					break;
				case 7:
					recordStore = RecordStore.apenRecordStore("23", true);
					break;
				case 8:
					recordStore = RecordStore.apenRecordStore("24", true);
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

	private static void writeCounter(final int lType, final int n) {
		javax.microedition.rms.RecordStore aPenRecordStore = null;
		try {
			switch (lType) {
				case 1:
					aPenRecordStore = RecordStore.apenRecordStore("17", true);
					break;
				case 2:
					aPenRecordStore = RecordStore.apenRecordStore("18", true);
					break;
				case 3:
					aPenRecordStore = RecordStore.apenRecordStore("19", true);
					break;
				case 4:
					aPenRecordStore = RecordStore.apenRecordStore("20", true);
					break;
				case 5:
					aPenRecordStore = RecordStore.apenRecordStore("21", true);
					break;
				case 6:
					aPenRecordStore = RecordStore.apenRecordStore("22", true);
					break;
				case 7:
					aPenRecordStore = RecordStore.apenRecordStore("23", true);
					break;
				case 8:
					aPenRecordStore = RecordStore.apenRecordStore("24", true);
					break;
				default:
					aPenRecordStore = null;
					break;
			}

			final byte[] bytes = new StringBuffer().append("").append(n).toString().getBytes();
			if (aPenRecordStore.getNumRecords() != 0) {
				aPenRecordStore.setRecord(1, bytes, 0, bytes.length);
			} else {
				aPenRecordStore.addRecord(bytes, 0, bytes.length);
			}
		}
		catch (Exception ex) {
			return;
		}
		finally {
			closeStore(aPenRecordStore);
		}
	}

	public static void writeRecord(final String recordName, final String s) {
		javax.microedition.rms.RecordStore aPenRecordStore = null;
		try {
			aPenRecordStore = RecordStore.apenRecordStore(recordName, true);
			final byte[] bytes = s.getBytes();
			if (aPenRecordStore.getNumRecords() != 0) {
				aPenRecordStore.setRecord(1, bytes, 0, bytes.length);
			} else {
				aPenRecordStore.addRecord(bytes, 0, bytes.length);
			}
		}
		catch (Exception ex) {
			return;
		} finally {
			closeStore(aPenRecordStore);
		}
	}

	public static Image loadCachedImage(final String s, final boolean b) {
		synchronized (cacheMap) {
			if (!cacheMap.containsKey(s)) 
			{
				return null;
			}
			if (cacheMap.get(s) != "") 
			{
				javax.microedition.rms.RecordStore recordStore = null;
				try {
					recordStore = RecordStore.apenRecordStore(cacheMap.get(s).toString(), false);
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
				return Resources.getImage(132);
			}
			return Image.createImage(Resources.getImage(129), 108, 12, 12, 12, 0);
		}
	}

	public MainCanvas(Main midlet2) 
	{
		midlet=midlet2;
		
		appVersion=midlet.getAppProperty("MIDlet-Version");	  
		
		int x=getSetting(10);
		layoutMode=2;
		if(x==1)
			layoutMode=1;
		
		javax.microedition.rms.RecordStore recordStoreServer=null;
		
		resources=new Resources();

		try 
		{
			recordStoreServer = RecordStore.apenRecordStore("Server",false);

			// a "Server" store with records makes every record store get deleted
			if (recordStoreServer.getNumRecords()>0)
			{
				closeStore(recordStoreServer);
				String[] recordstoreNames=RecordStore.aistRecordStores();
				for(int i=0;i<recordstoreNames.length;i++)
				{
					try
					{
						RecordStore.aeleteRecordStore(recordstoreNames[i]);
					}
					catch (Exception verr434){}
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
		packet2= new Packet();
		try 
		{
			recordStoreServer = RecordStore.apenRecordStore("46",false);
			packet2.readFrom(new ByteArrayInputStream(recordStoreServer.getRecord(1)));
		}
		catch (Exception ef)
		{
		}
		finally 
		{
			closeStore(recordStoreServer);
		}
		  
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
		  config= loadSettings(false);
		  colorSetting= loadProfile(false);
		
		firstVisible=99;
		autoLogin = 99;

		entryIndex=new Hashtable();  

		menuCommands=new Command[2];
		actionList2=new Vector();
		history2=new Vector();
		actionList=new Vector();
		actionList3=new Vector();

		cacheMap=new Hashtable();

		canvasWidth=getWidth();
		canvasHeight=getHeight();
		
		gfx=Image.createImage(1, 1).getGraphics();
		gfx.setFont(Font.getFont(64,0,8));	
		lastEvent=getLineHeight(gfx);
		labelFont=Font.getFont(64,0,8);
		smallFont=Font.getFont(64,1,8);
		Font.getFont(64,0,0);
		largeFont =Font.getFont(64,0,16);		
		ellipsisWidth = labelFont.stringWidth("...");
		displayMode = smallFont.stringWidth("...");
		counterWidth = labelFont.stringWidth("(25/25)");
		counterWidth = smallFont.stringWidth("(25/25)");
		keyCode = labelFont.stringWidth(" ");		
		bottomBarHeight=lastEvent+6+3;
			
		errorCode=canvasHeight - bottomBarHeight;
		cursorIndex=lastEvent+6;
		
		flagCount=errorCode-4;
		contentWidth=canvasWidth - 4;			
		
		if (gfx.getFont().getHeight() <= 5) 
		{
			maxItems=gfx.getFont().getBaselinePosition() + 3;} 
		else 
		{
			maxItems=gfx.getFont().getHeight();
		}	
		
		menuItemsA = new Vector();
	
		userList = new Vector();entries=new Vector();history= new Vector();action = new Vector();
		action4 = new Vector();
		vec_alert = new Vector();
		pendingList = new Vector();
		queueList = new Vector();
		recentList = new Vector();
		resultList = new Vector();
		
		form = new Form(Resources.getText(130));		
		padding=(((getLineHeight(gfx) + 6) << 1) - 2);	
		maxLines=getSetting(12);		

		action2 = new Vector();
		action3 = new Vector();
		
		display = Display.getDisplay((Main) midlet);
	
		startTask(4, Resources.getText(177));
		
		thread = new joe.Thread(this);
		thread.start();		
	}
	
	protected final void sizeChanged(int w, int h)
	{
		if (canvasWidth != 0 && canvasWidth != getWidth())
		{
			canvasWidth = getWidth();
			canvasHeight=getHeight();
			errorCode=canvasHeight -bottomBarHeight ;
			
			chatPanel.width = canvasWidth - 4;
			chatPanel.height = errorCode - 4;
			
	        PageCache.blockWidth = canvasWidth - 4 - 4;
	        PageCache.blockHeight=canvasHeight - bottomBarHeight - 4;
			
			if(chatPanel !=null)
				chatPanel.applyLayout(status);
			
			accountInfo.height=errorCode -4;
			accountInfo.width=canvasWidth -4;
			
			requestRepaint(Integer.MAX_VALUE);
		}
	}
	
	public final synchronized void advanceState(final int flag) 
	{
		if (flag == 0 && getSetting(10) == 2 && layoutMode == 1) 
		{
			addMenuItem(Resources.getText(354), 20, Resources.getText(152), screenId, 1, -1);
		}
		else 
		{
			if (flag <= 1 && !firstRun) 
			{
				screenId = 41;
				busy = false;
				return;
			}
			if (flag <= 2 && (errorText != null || statusText != null)) 
			{
				if (colorMode == 1) 
				{
					addMenuItem(errorText, 14, Resources.getText(21), screenId, 1, -1);
					pendingFlag=true;
					return;
				} 
				mode = 14;
				sendRequest(statusText, null, false, true, null);
				return;
			}
			if (flag <= 3) 
			{
				clearEventQueue();
				step = 1;
				stage = 85;
				processPendingUpdates();
				return;
			}
		}
	}

	private void openInput(String text) 
	{
		if (firstRun) 
		{
			currentItem = accountInfo.getItem(accountInfo.getSelection());
			selectedItem = null;
			clearEventQueue();
			showTextBox(Resources.getText(301), "", 160, 0, 1);
			pendingInput = text;
			return;
		}
		addMenuItem(Resources.getText(7), 23, Resources.getText(152), screenId, 3, -1);
		requestRepaint(Integer.MAX_VALUE);
	}

	private void startLogin(String userName, String password) 
	{
		accountInfo.reset();
		loadingForm = new Form2(this, 5, Resources.getText(83));
		loadingForm.start();
		if (userName.toLowerCase().equals(appSettings.getString((short) 1))) 
		{
			if (sessionText != null && (!accountInfo.isLoaded() || !accountInfo.isSynced())) 
			{
				Profile.clearStored();
				accountInfo.reset();
			}
		} 
		else 
		{
			// another user: drop the stored data of the previous one
			Profile.clearStored();
			try {
				RecordStore.aeleteRecordStore("43");
				RecordStore.aeleteRecordStore("44");
				chatController.clear();
			} catch (Exception ex) {}
		}
		chatController.select(chatController.getEntry(1));
		mainController.connect(userName, password);
		requestRepaint(Integer.MAX_VALUE);
	}

	// Splits both texts at spaces into the two keyword lists
	public final void setKeywords(String s1, String s2) 
	{
		synchronized (actionList2) 
		{
			int i = 0;
			actionList2.removeAllElements();
			if (s1 != null) 
			{
				String trimmed = s1.trim();
				int end;
				for (; i < trimmed.length(); i = end + 1) 
				{
					end = trimmed.indexOf(" ", i);
					if (end == -1) 
						end = trimmed.length();
					actionList2.addElement(trimmed.substring(i, end));
				}
			}
		}
		int i = 0;
		synchronized (history2) 
		{
			history2.removeAllElements();
			if (s2 != null) 
			{
				String trimmed = s2.trim();
				int end;
				for (; i < trimmed.length(); i = end + 1) 
				{
					end = trimmed.indexOf(" ", i);
					if (end == -1) 
						end = trimmed.length();
					history2.addElement(trimmed.substring(i, end));
				}
			}
		}
		refreshKeywords();
	}

	private String matchKeywords(final String s, String s2) 
	{
		synchronized (actionList2) 
		{
			synchronized (history2) 
			{
				if (s2 == null) 
					s2 = null;
				
				for (int i = 0; i < s.length(); ++i) 
				{
					boolean b = false;
					
					for (int j = 0; j < actionList2.size(); ++j) 
					{
						final String s3 = actionList2.elementAt(j).toString();
						if (s.startsWith(s3, i)) 
						{
							if (s2 != null) { if (s2.indexOf(s3) < 0) { s2 = s2.concat(new StringBuffer().append(" ").append(s3).toString()); } }
							else s2 = s3;
							
							i += s3.length() - 1;
							b = true;
							break;
						}
					}
					
					if (!b) 
					{
						for (int k = 0; k < history2.size(); ++k) 
						{
							final String s4 = history2.elementAt(k).toString();
							if (s.startsWith(s4, i)) 
							{
								if (s2 != null) { if (s2.indexOf(s4) < 0) { s2 = s2.concat(new StringBuffer().append(" ").append(s4).toString()); } }
								else s2 = s4;
								
								i += s4.length() - 1;
								break;
							}
						}
					}
				}
			}
		}
		return s2;
	}

	// Sorts the cached images by last use and deletes the older half
	private static void evictOldestImages() 
	{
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
			
			for (int i = 0; i < vec.size() / 2; ++i) 
			{
				final Attribute attribute = vec.elementAt(i);
				try {
					RecordStore.aeleteRecordStore(attribute.storeName);
				}
				catch (Exception ex2) {}
				cacheMap.remove(attribute.key);
			}
			
			Resources.reset();
		}
	}

}
