package com.quavovia.Roshan;

import app.Attribute;
import app.ItemList;
import app.PageCache;
import app.Packet;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;

import joe.Canvas;

public final class MainCanvas extends Canvas implements CommandListener, Runnable
{
	public static String[] menuLabels;
	public static int displayMode;
	public static Font smallFont, largeFont;
	public static String baseUrl;              // Base URL that relative links are resolved against
	public static String statusText;
	public static Packet appSettings;
	private int focusRow;
	private int captureStep;
	private ChatSender configStore;
	private String pendingRecipient;  // Recipient for pending msg
	public static Packet currentSetting;
	public static boolean chatEnabled;
	public static int maxLines;
	private Vector childItems;
	public int selectedIndex2;
	public Attribute chatSession;
	public ItemList itemList;


	private void handleMig33Command(String command,final PageCache pageCache){
		int k = 0;
		clearEventQueue();
		if(command.startsWith("mig33:")){
			String mig33Command = command.substring("mig33:".length());
			String funcWithParenthesis = mig33Command.substring(0,mig33Command.indexOf("("));
			String funcWithoutParenthesis = mig33Command.substring(mig33Command.indexOf("(")+1,mig33Command.length()-1);
			if(funcWithParenthesis.equals("sendScrapbookPhoto")){
				synchronized(this.itemList){
					k = this.itemList.findTab(focusRow,pendingRecipient);
					if(k != -1){
						Attribute tab = this.itemList.getTab(k);
						tab.addMessage(0,appSettings.getString((short)1),Resources.getText(282),null,(short)1,-1,-1,null);
						if(tab.getGroupId() == -1){
							if(tab.groupName == null){
								if(tab.getGroupId() == -1 && tab.groupName == null){
									configStore.sendPrivateMessage((short)tab.getTypeCode(),tab.getContact(),tab.getGroupId(),funcWithoutParenthesis,null,(short)5,-1);
								}
							}
							else{
								configStore.sendGroupMessage((short)tab.getTypeCode(),tab.groupName,funcWithoutParenthesis,tab.getSessionId(),null,(short)5,-1);
							}
						}
						else{
							configStore.sendPrivateMessage((short)tab.getTypeCode(),tab.getContact(),tab.getGroupId(),funcWithoutParenthesis,null,(short)5,-1);
						}
						if(this.itemList.getTabType(this.itemList.currentIndex) == 7){
							this.itemList.removeTab(this.itemList.currentIndex);
						}
						if((k = this.itemList.findTab(focusRow,pendingRecipient)) != -1){
							this.itemList.selectTab(k);
						}
						pendingRecipient = null;
						focusRow = -1;
					}
				}
			}
			else if(funcWithParenthesis.equals("uploadPhotoToScrapbook")){
				childItems.addElement(buildConnectionMenu(26));
				requestRepaint(Integer.MAX_VALUE);
			}
			else if(funcWithParenthesis.equals("invokeNativeBrowser")){
				openUrl(funcWithoutParenthesis);
			}
			else if(funcWithParenthesis.startsWith("setDisplayPicture")){
				childItems.addElement(buildConnectionMenu(55));
				requestRepaint(Integer.MAX_VALUE);
			}
			else if(funcWithParenthesis.equals("inviteFriend")){
				showInfoScreen(funcWithoutParenthesis);
			}
			else if(funcWithParenthesis.equals("privateChat")){
				showTypedMessage(funcWithoutParenthesis,(byte)1);
			}
			else if(funcWithParenthesis.equals("call")){
				showDialog(null, funcWithoutParenthesis);
			}
			else if(funcWithParenthesis.equals("sms")){
				showPending(funcWithoutParenthesis);
			}
			else if(funcWithParenthesis.equals("updateStatus")){
				showSettingsForm();
			}
			else if(funcWithParenthesis.equals("joinChatroom")){
				showText(funcWithoutParenthesis, false);
			}
			else if(funcWithParenthesis.equals("closeTab")){
				k = -1;
				int l = Integer.parseInt(funcWithoutParenthesis);
				this.itemList.removeTab(this.itemList.currentIndex);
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
			else if(funcWithParenthesis.equals("focusTab")){
				int l = -1;
				int m = Integer.parseInt(funcWithoutParenthesis);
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
						toggleStoredFlag();
						break;
						
					case 2:
						int i = this.itemList.findTabByType(8);
						if(i == -1){
							this.itemList.addTab(8,null,null,true);
							if(this.chatSession.active && ChatSender.connected){
								reloadMenu();
							}
							storeSetting(19,1);
						}
						else{
							this.itemList.selectTab(i);
						}
						clearEventQueue();
						requestRepaint(Integer.MAX_VALUE);
						break;
						
					default:
						break;
				}
			}
			else if(funcWithParenthesis.equals("close")){
				ItemList tempVector1 = this.itemList;
				synchronized(tempVector1.lock){
					if(tempVector1.getTabType(tempVector1.currentIndex) == 7){
						tempVector1.removeTab(tempVector1.currentIndex);
					}
					return;
				}
			}
			else if(!funcWithParenthesis.equals("newBrowser")){
				if(funcWithParenthesis.equals("imMenu")){
					childItems.addElement(buildAlertMenu());
					requestRepaint(Integer.MAX_VALUE);
				}
			}
			else{
				sendRequest(funcWithoutParenthesis, null, true, true, null);
			}
		}
		else{
			String mig33Url = Resources.resolveUrl(command, baseUrl);
			sendRequest(mig33Url, null, true, true, pageCache);
		}
	}
}
