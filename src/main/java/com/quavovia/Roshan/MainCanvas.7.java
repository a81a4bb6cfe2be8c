package com.quavovia.Roshan;

import app.Attribute;
import app.ChatController;
import app.ChatPanel;
import app.FileBrowser;
import app.Form2;
import app.ItemList;
import app.Packet;
import app.VideoSnapshot;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import joe.Canvas;
import joe.Display;
import joe.TextBox;

public final class MainCanvas extends Canvas implements CommandListener, Runnable
{
    public static int repaintFlags;
    public static String[] menuLabels;
    public static String host;
    public static boolean groupEnabled;
    public static int displayMode;
    public static Graphics gfx;
    public static Hashtable cacheMap;
    public static Font smallFont;
    public static int canvasWidth;
    public static boolean dirty;
    public static Packet colorSetting;
    public static boolean inputLocked;
    public static int canvasHeight;
    public static boolean hasPhotos;
    public static int bottomBarHeight;
    public static boolean hasFriends;
    public static String language;
    public static String statusText;
    public static boolean chatEnabled;
    public static int screenId;
    public static int mode;
    private Command okCommand;
    private Command activeCommand;
    private int scrollOffset;
    private boolean pendingDialog;
    private Command backCommand;
    private Main midlet;
    private FileBrowser chatHelper;
    private VideoSnapshot connection;
    private TextBox inputBox;
    private Config configStore;
    private Command refreshCommand;
    private TextBox searchBox;
    private Command cancelCommand;
    private Attribute editMenu;
    private Command deleteCommand;
    private Command nextCommand;
    private Command addCommand;
    private Command exitCommand;
    private Command deleteCommand3;
    private Command blockCommand;
    private Command helpCommand;
    private Command copyCommand;
    private Command nextCommand2;
    private Vector pendingItems;
    private Command menuCommand;
    private Vector history3;
    private Command backCommand2;
    private Command aboutCommand;
    private Command backCommand3;
    public Form2 progress;
    public Display display;
    public ChatPanel chatPanel;
    public ChatController accountInfo;
    public ItemList itemList;
    public Attribute chatSession;
    public Form2 chatMenu;
    public Form2 activeWidget;
    public Attribute activeMenu;
    public Form2 errorList;
    public Vector childItems;
    public Vector itemList2;
    public Vector alertItems2;
    public boolean dirty3;
    public int autoLogin;
    public int firstVisible;
    public int selectedIndex2;
    public boolean autoScroll;

    public final void PAINT(Graphics graphics)
    {
        int contentHeight = 0;
        boolean updateCommands = true;
        Attribute selectedItem = null;
        if(this.itemList != null)
        {
            selectedItem = this.itemList.getItemAt(this.itemList.selected);
        }

        if(repaintFlags != 0)
        {
            if((repaintFlags == Integer.MAX_VALUE || (repaintFlags & 64) <= 0) && screenId != 10 && this.accountInfo != null && this.accountInfo.pendingCount() > 0)
            {
                this.accountInfo.flushPending();
                this.accountInfo.clearPending();
            }

            if((!this.alertItems2.isEmpty() || !this.history3.isEmpty()) && this.progress == null && this.chatMenu == null && this.itemList2.isEmpty() && this.childItems.isEmpty() && this.display.getCurrent() != this.inputBox && this.display.getCurrent() != this.searchBox && (screenId == 10 || screenId == 6 || screenId == 50))
            {
                if(!this.alertItems2.isEmpty())
                {
                    Attribute alert = (Attribute)this.alertItems2.firstElement();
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

                                this.addMenuItem(alert.key, 43, text, screenId, 7, -1);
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

                                this.addMenuItem(alert.key, 43, text, screenId, 7, -1);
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

                            this.addMenuItem(alert.url, 51, label, screenId, 9, -1);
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

                            this.addMenuItem(alert.url, 51, label, screenId, 8, -1);
                        }
                    }

                    this.requestRepaint(Integer.MAX_VALUE);
                }
                else if(!this.history3.isEmpty())
                {
                    synchronized(this.history3)
                    {
                        this.addMenuItem(peekRequest().getString((short)4), mode, Resources.getString(124), screenId, 5, -1);
                    }

                    this.requestRepaint(Integer.MAX_VALUE);
                }
            }

            if(repaintFlags == Integer.MAX_VALUE || repaintFlags == 2 || ((repaintFlags & 4) <= 0 && (repaintFlags & 16) <= 0 && (repaintFlags & 8) <= 0) || this.chatMenu != null)
            {
                if(repaintFlags != Integer.MAX_VALUE && (!this.itemList2.isEmpty() || !this.childItems.isEmpty() || this.progress != null) && (repaintFlags & 4) == 0 && (repaintFlags & 16) == 0 && (repaintFlags & 8) == 0)
                {
                    if(this.accountInfo != null && this.accountInfo.pendingCount() > 0)
                    {
                        this.accountInfo.flushPending();
                        this.accountInfo.clearPending();
                    }
                    return;
                }

                if(screenId != 10 && screenId != 6 && screenId != 50 && screenId != 55 && screenId != 48)
                {
                    if(screenId != 45)
                    {
                        if(screenId == 47)
                        {
                            this.chatHelper.paint(graphics);
                            contentHeight = canvasHeight;
                        }
                        else if(screenId != 7 && screenId != 59)
                        {
                            if(this.activeWidget == null || this.activeWidget.screen != screenId)
                            {
                                switch(screenId)
                                {
                                case 1:
                                    this.activeWidget = new Form2(Resources.getString(372), screenId, null, this.accountInfo.getTitle());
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
                                    this.buildLoginMenu();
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
                                    this.activeWidget = new Form2(Resources.getString(15), screenId, null, this.accountInfo.getTitle());
                                    break;
                                case 57:
                                    this.activeWidget = new Form2(Resources.getString(11), screenId, null, this.accountInfo.getTitle());
                                    break;
                                default:
                                    break;
                                }
                            }

                            if((this.errorList == null || this.errorList.screen != screenId) && screenId == 49)
                            {
                                this.errorList = new Form2(Resources.getString(193), screenId, null, null);
                            }

                            switch(screenId)
                            {
                            case 18:
                            case 36:
                            case 49:
                                this.errorList.draw(graphics);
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
                                String name = this.activeMenu.drawContent(graphics);
                                if(name != null && (host == null || !host.equals(name)))
                                {
                                    if(this.getItem(name) != null)
                                    {
                                        this.pendingDialog = true;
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
                                        this.setName(name, 0);
                                    }
                                }
                            }
                            else if(screenId == 59)
                            {
                                this.editMenu.drawContent(graphics);
                            }

                            contentHeight = canvasHeight;
                            if(repaintFlags != Integer.MAX_VALUE)
                            {
                                updateCommands = false;
                            }
                        }
                    }
                    else if(this.connection.state >= 1)
                    {
                        this.connection.drawPreview(graphics);
                        contentHeight = canvasHeight;
                    }
                }
                else
                {
                    if((repaintFlags & 1) > 0)
                    {
                        this.itemList.draw(graphics);
                        if(repaintFlags == 1)
                        {
                            repaintFlags = 0;
                            return;
                        }

                        if(this.itemList.locked && this.itemList.scrolling)
                        {
                            this.itemList.scrolling = false;
                        }

                        if(this.itemList.scrolling)
                        {
                            Resources.drawFrame(graphics, 0, bottomBarHeight, 2, canvasWidth, canvasHeight - bottomBarHeight, false, false);
                            Resources.fillRect(graphics, 0, bottomBarHeight, canvasWidth, canvasHeight - bottomBarHeight);
                            this.itemList.drawFooter(graphics);
                            this.finishScrollPaint();
                            return;
                        }
                    }

                    if((repaintFlags & 2) > 0 || (repaintFlags & 64) > 0 || (repaintFlags & 128) > 0)
                    {
                        int kind = this.itemList.getItemKind(this.itemList.selected);
                        switch(kind)
                        {
                        case 1:
                            if(repaintFlags != Integer.MAX_VALUE && (repaintFlags & 64) > 0)
                            {
                                contentHeight = this.accountInfo.drawAccount(graphics, true);
                            }
                            else
                            {
                                contentHeight = this.accountInfo.drawAccount(graphics, false);
                            }

                            if(repaintFlags != Integer.MAX_VALUE)
                            {
                                updateCommands = false;
                            }
                            break;
                        case 2:
                            this.chatPanel.draw(graphics);
                            contentHeight = canvasHeight;
                            if(repaintFlags != Integer.MAX_VALUE)
                            {
                                updateCommands = false;
                            }
                            break;
                        case 8:
                            if(this.chatSession.getItemCount() == 0 && !this.configStore.isPending((short)713))
                            {
                                this.configStore.requestItems();
                            }

                            this.chatSession.drawList(graphics);
                            contentHeight = canvasHeight;
                            break;
                        case 7:
                            selectedItem.pages.paint(graphics);
                            graphics.setClip(0, 0, canvasWidth, canvasHeight);
                            this.itemList.draw(graphics);
                            if(repaintFlags == 128)
                            {
                                updateCommands = false;
                            }

                            contentHeight = canvasHeight;
                            break;
                        default:
                            this.itemList.getItemView(this.itemList.selected).draw(graphics);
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

            int left = 3;
            int top;
            if(this.chatMenu != null)
            {
                top = this.chatMenu.height + 2;
            }
            else
            {
                top = 2;
            }

            if(this.progress != null)
            {
                synchronized(this.progress)
                {
                    if(repaintFlags != Integer.MAX_VALUE && (repaintFlags & 16) > 0)
                    {
                        this.progress.draw(graphics, false);
                        repaintFlags = 0;
                        return;
                    }

                    this.progress.draw(graphics, true);
                }
            }
            else if(!this.itemList2.isEmpty())
            {
                synchronized(this.itemList2)
                {
                    if(repaintFlags == Integer.MAX_VALUE)
                    {
                        graphics.setClip(0, 0, canvasWidth, canvasHeight);
                        Resources.fillRect(graphics, 0, 0, canvasWidth, canvasHeight);
                    }

                    ((Attribute)this.itemList2.lastElement()).draw(graphics, 0);
                    if(repaintFlags != Integer.MAX_VALUE && (repaintFlags & 8) > 0)
                    {
                        repaintFlags = 0;
                        return;
                    }
                }
            }
            else if(!this.childItems.isEmpty())
            {
                synchronized(this.childItems)
                {
                    for(int index = 0; index < this.childItems.size(); ++index)
                    {
                        if(index == this.childItems.size() - 1)
                        {
                            if(repaintFlags == Integer.MAX_VALUE)
                            {
                                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                                Resources.fillRect(graphics, 0, 0, canvasWidth, canvasHeight);
                            }

                            ((Attribute)this.childItems.elementAt(index)).draw(graphics, left, top);
                        }
                        else if(repaintFlags == Integer.MAX_VALUE)
                        {
                            ((Attribute)this.childItems.elementAt(index)).draw(graphics, left, top);
                        }

                        left += 10;
                    }

                    if(repaintFlags != Integer.MAX_VALUE && (repaintFlags & 4) > 0)
                    {
                        updateCommands = false;
                    }
                }
            }

            if(this.chatMenu != null)
            {
                synchronized(this.chatMenu)
                {
                    this.chatMenu.draw(graphics, this.chatMenu.height < canvasHeight - bottomBarHeight - 2 - contentHeight);
                    if(repaintFlags == 16)
                    {
                        updateCommands = false;
                    }
                }
            }

            if(updateCommands)
            {
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                if(repaintFlags != 32)
                {
                    Attribute historyItem = this.peekHistory();
                    Attribute menuItem = this.peekMenu();
                    if(this.progress == null)
                    {
                        if(menuItem == null)
                        {
                            if(historyItem == null)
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
                                    if(this.activeWidget.getItemType(this.activeWidget.getSelectedIndex()) == 5 || this.activeWidget.getItemType(this.activeWidget.getSelectedIndex()) == 10)
                                    {
                                        if(screenId == 15)
                                        {
                                            this.setCommands(this.okCommand, this.addCommand);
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
                                    else if(screenId == 9 && this.activeWidget.getItemText(this.activeWidget.getSelectedIndex()).compareTo(Resources.getString(197)) == 0)
                                    {
                                        this.setCommands(this.cancelCommand, null);
                                    }
                                    else if(screenId == 57 || screenId == 52 || screenId == 30 || screenId == 1)
                                    {
                                        if(this.activeWidget.getItemType(this.activeWidget.getSelectedIndex()) == 12)
                                        {
                                            this.setCommands(this.deleteCommand, this.cancelCommand);
                                            this.activeCommand = this.deleteCommand;
                                        }
                                        else
                                        {
                                            if(screenId == 15)
                                            {
                                                this.setCommands(this.nextCommand, this.addCommand);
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
                                            this.setCommands(this.nextCommand, this.addCommand);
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
                                    switch(this.itemList.getItemKind(this.itemList.selected))
                                    {
                                    case 4:
                                    case 5:
                                        if(Config.connected)
                                        {
                                            if(this.itemList.getItemView(this.itemList.selected).expanded)
                                            {
                                                this.setCommands(this.refreshCommand, this.aboutCommand);
                                                this.activeCommand = this.aboutCommand;
                                            }
                                            else if(this.itemList.getItemKind(this.itemList.selected) == 4)
                                            {
                                                this.setCommands(null, this.backCommand);
                                                this.activeCommand = this.backCommand;
                                            }
                                            else
                                            {
                                                this.setCommands(this.backCommand3, this.backCommand);
                                                this.activeCommand = this.backCommand3;
                                            }
                                        }
                                        else
                                        {
                                            this.setCommands(this.refreshCommand, null);
                                            this.activeCommand = this.refreshCommand;
                                        }
                                        break;
                                    default:
                                        if(Config.connected)
                                        {
                                            this.setCommands(this.refreshCommand, this.aboutCommand);
                                            this.activeCommand = this.aboutCommand;
                                        }
                                        else
                                        {
                                            this.setCommands(this.refreshCommand, null);
                                            this.activeCommand = this.refreshCommand;
                                        }
                                        break;
                                    }
                                    break;
                                case 7:
                                    this.setCommands(this.menuCommand, this.backCommand);
                                    this.activeCommand = this.menuCommand;
                                    break;
                                case 10:
                                    this.setCommands(this.refreshCommand, null);
                                    this.activeCommand = this.refreshCommand;
                                    break;
                                case 18:
                                case 36:
                                    this.setCommands(this.backCommand, null);
                                    break;
                                case 45:
                                    if(this.connection.state == 2)
                                    {
                                        this.setCommands(this.okCommand, this.backCommand);
                                        this.activeCommand = this.okCommand;
                                    }
                                    else
                                    {
                                        this.setCommands(this.backCommand, null);
                                    }
                                    break;
                                case 47:
                                    if(this.chatHelper.mode != 0)
                                    {
                                        if(this.chatHelper.imageData != null)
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
                                        this.setCommands(this.okCommand, this.backCommand);
                                        this.activeCommand = this.okCommand;
                                    }
                                    break;
                                case 48:
                                    if(selectedItem.pages.ready)
                                    {
                                        this.setCommands(this.deleteCommand, this.cancelCommand);
                                        this.activeCommand = this.deleteCommand;
                                    }
                                    else if(selectedItem.pages.history.size() > 1)
                                    {
                                        this.setCommands(this.refreshCommand, this.backCommand2);
                                        this.activeCommand = this.refreshCommand;
                                    }
                                    else
                                    {
                                        this.setCommands(this.refreshCommand, null);
                                        this.activeCommand = this.refreshCommand;
                                    }
                                    break;
                                case 49:
                                    this.setCommands(this.okCommand, this.addCommand);
                                    this.activeCommand = this.okCommand;
                                    break;
                                case 50:
                                    this.setCommands(this.refreshCommand, null);
                                    this.activeCommand = this.refreshCommand;
                                    break;
                                case 55:
                                    if(Config.connected)
                                    {
                                        this.setCommands(this.refreshCommand, this.exitCommand);
                                    }
                                    else
                                    {
                                        this.setCommands(this.refreshCommand, null);
                                    }

                                    this.activeCommand = this.refreshCommand;
                                    break;
                                case 59:
                                    this.setCommands(this.deleteCommand, this.backCommand);
                                    this.activeCommand = this.deleteCommand;
                                    break;
                                default:
                                    break;
                                }
                            }
                            else
                            {
                                this.setCommands(this.deleteCommand, this.cancelCommand);
                                this.activeCommand = this.deleteCommand;
                            }
                        }
                        else
                        {
                            switch(menuItem.itemType)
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
                                this.setCommands(this.deleteCommand3, this.blockCommand);
                                this.activeCommand = this.deleteCommand3;
                                break;
                            case 6:
                                this.setCommands(this.okCommand, this.copyCommand);
                                this.activeCommand = this.okCommand;
                                break;
                            case 7:
                                this.setCommands(this.nextCommand2, null);
                                this.activeCommand = this.nextCommand2;
                                break;
                            case 8:
                                this.setCommands(this.helpCommand, this.copyCommand);
                                this.activeCommand = this.helpCommand;
                                break;
                            case 9:
                                this.setCommands(this.deleteCommand3, this.blockCommand);
                                this.activeCommand = this.deleteCommand3;
                                break;
                            default:
                                this.setCommands(this.deleteCommand, this.cancelCommand);
                                this.activeCommand = this.deleteCommand;
                                break;
                            }
                        }
                    }
                    else if(this.progress.state != 4)
                    {
                        this.setCommands(this.cancelCommand, null);
                        this.activeCommand = this.cancelCommand;
                    }
                }
            }

            repaintFlags = 0;
        }
    }

    public final synchronized void restartSession(boolean showWait)
    {
        if(Config.connected)
        {
            if(this.configStore.exitRequested)
            {
                this.midlet.notifyDestroyed();
            }

            this.releaseRequest();
            this.clearEventQueue();
            this.itemList.clearSelection(this.itemList.selected);
            this.dirty3 = true;
            Config.connected = false;
            dirty = false;
            inputLocked = false;
            groupEnabled = false;
            hasPhotos = false;
            hasFriends = false;
            this.firstVisible = this.autoLogin;
            this.autoLogin = 99;
            this.configStore.entries.removeAllElements();
            this.configStore.queued.removeAllElements();
            this.configStore.reset();
            this.configStore.stage = 1;
            this.configStore.pendingKey = null;
            this.accountInfo.reset();
            ItemList list = this.itemList;
            String text = Resources.getString(102);
            synchronized(list.items)
            {
                for(int index = 0; index < list.items.size(); ++index)
                {
                    switch(((Attribute)list.items.elementAt(index)).itemType)
                    {
                    case 3:
                    case 6:
                        ((Attribute)list.items.elementAt(index)).form.setField(2, null, text, null, (short)6, -1, 16711680, null);
                        break;
                    case 4:
                    case 5:
                        ((Attribute)list.items.elementAt(index)).form.setField(2, null, text, null, (short)6, -1, 16711680, null);
                        ((Attribute)list.items.elementAt(index)).form.locked = false;
                        break;
                    default:
                        break;
                    }
                }
            }

            this.chatSession.expanded = true;
            list = this.itemList;
            synchronized(list.items)
            {
                for(int index = 0; index < list.items.size(); ++index)
                {
                    if(((Attribute)list.items.elementAt(index)).itemType == 7)
                    {
                        ((Attribute)list.items.elementAt(index)).pages.reload();
                    }
                }
            }

            if(showWait)
            {
                this.chatMenu = new Form2(this, 5, Resources.getString(265));
                this.chatMenu.show();
                this.configStore.running = true;
                this.configStore.timer = new Timer();
                this.configStore.timer.schedule(new SessionTask(this.configStore), this.configStore.delayMillis);
            }

            this.configStore.start();
            this.display.setCurrent(this);
            this.requestRepaint(Integer.MAX_VALUE);
        }
    }

    private void handleSelection()
    {
        Attribute selected = this.chatSession.getItemAt(this.chatSession.getSelectedIndex());
        switch(selected.actionType)
        {
        case 1:
            if(this.chatSession.expanded && Config.connected)
            {
                this.reloadMenu();
                this.clearEventQueue();
                this.requestRepaint(Integer.MAX_VALUE);
                return;
            }
            else
            {
                Attribute current = this.chatSession.getItemAt(this.chatSession.getSelectedIndex());
                this.chatSession.setOpen(!current.open, current);
                this.copySelectedItems();
                if(selected.flagged)
                {
                    selected.flagged = false;
                    Attribute existing = this.chatSession.findItem(selected.itemId);
                    if(existing == null)
                    {
                        Attribute created = new Attribute(Resources.getString(238), 3, selected.itemId, 44, null, null);
                        created.visible = false;
                        this.chatSession.addItem(created, false);
                    }
                    else
                    {
                        existing.visible = false;
                        existing.title = Resources.getString(238);
                    }

                    this.configStore.setItemState(selected.itemId, (byte)1);
                }

                this.requestRepaint(2);
                return;
            }
        case 2:
            this.showText(selected.title, false);
            return;
        case 3:
            if(this.chatSession.expanded && Config.connected)
            {
                this.reloadMenu();
                this.clearEventQueue();
                this.requestRepaint(Integer.MAX_VALUE);
                return;
            }

            if(selected.url != null)
            {
                this.sendRequest(selected.url, null, true, true, null);
                break;
            }

            synchronized(this.chatSession)
            {
                Attribute current = this.chatSession.getItemById(selected.itemId);
                if(current.expanded)
                {
                    this.chatSession.removeItem(current.itemId);
                }

                selected.visible = false;
                selected.title = Resources.getString(238);
                this.configStore.setItemState(selected.itemId, (byte)0);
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
}
