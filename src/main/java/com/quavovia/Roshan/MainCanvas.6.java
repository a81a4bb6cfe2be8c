package com.quavovia.Roshan;
import app.Attribute;
import app.FileBrowser;
import app.Form2;
import app.ItemList;
import app.PageCache;
import app.Pager;
import app.Profile;
import app.ProfileList;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import joe.Canvas;
import joe.Display;
import joe.TextBox;

// Menu builders and key handling of the main canvas.
// Game actions used below: 1 = up, 2 = left, 5 = right, 6 = down, 8 = fire.
public final class MainCanvas extends Canvas implements CommandListener, Runnable
{
    public static String[] menuLabels;
    public static boolean groupEnabled;
    public static String currentTitle;
    public static int lastIndex;
    public static boolean photosAllowed;
    public static byte state;
    public static Graphics graphics;
    public static int frameCount;
    public static Font font;
    public static boolean dirty;
    public static boolean inputLocked;
    public static boolean hasPhotos;
    public static boolean hasFriends;
    public static boolean hasLogin;
    public static String statusText;
    public static boolean inputLockAllowed;
    public static boolean groupsAllowed;
    public static boolean friendsAllowed;
    public static int scrollOffset;
    public static int lineHeight;
    public static int screenId;
    public static int subScreen;
    public static int mode;
    private Command activeCommand;
    private int cursorX;
    private int cursorY;
    private Command acceptCommand;
    private Pager pager;
    private ChatSender chatSender;
    private Command openCommand;
    private TextBox searchBox;
    private Attribute editMenu;
    private Command selectCommand;
    private Command deleteCommand2;
    private Vector requestQueue;
    private Vector pendingItems;
    private Command viewCommand;
    private Command replyCommand;
    public Form2 progress;
    public Display display;
    public FileBrowser fileBrowser;
    public ProfileList accountInfo;
    public ItemList itemList;
    public Attribute chatSession;
    public Form2 activeWidget;
    public Attribute activeMenu;
    public Vector blockedItems;
    public Form2 listForm;
    public Vector childItems;
    public Vector itemList2;
    public boolean visible;
    public boolean active;
    public int maxLength;
    public int scrollY;
    public boolean paused;

    public final Attribute buildSettingsMenu()
    {
        String label = Resources.getString(296);
        int item = 0;
        boolean open = false;
        boolean selected = false;
        switch (maxLength)
        {
            case 85:
                if (hasLogin)
                    open = true;
                if (getSetting(4) == 1)
                    selected = true;
                if (dirty)
                    label = Resources.getString(297);
                item = 2;
                break;
            case 86:
                if (inputLockAllowed)
                    open = true;
                if (getSetting(5) == 1)
                    selected = true;
                if (inputLocked)
                    label = Resources.getString(297);
                item = 4;
                break;
            case 87:
                if (groupsAllowed)
                    open = true;
                if (getSetting(3) == 1)
                    selected = true;
                if (groupEnabled)
                    label = Resources.getString(297);
                item = 6;
                break;
            case 88:
                if (photosAllowed)
                    open = true;
                if (getSetting(7) == 1)
                    selected = true;
                if (hasPhotos)
                    label = Resources.getString(297);
                item = 3;
                break;
            case 89:
                if (friendsAllowed)
                    open = true;
                if (getSetting(21) == 1)
                    selected = true;
                if (hasFriends)
                    label = Resources.getString(297);
                item = 7;
                break;
        }
        Attribute menu = new Attribute(24, getStateLabel(), false);
        menu.add(-1, label, (byte) 1, null, item, false, null);
        menu.add(-1, Resources.getString(108), (byte) 1, null, -1, false, null, true);
        String settingLabel = Resources.getString(27);
        menu.add(-1, settingLabel, (byte) 1, selected ? Resources.getString(223) : Resources.getString(221), -1, false, null);
        String blockLabel = Resources.getString(255);
        menu.add(-1, blockLabel, (byte) (open ? 1 : 2), null, -1, false, null);
        menu.build();
        return menu;
    }

    private Attribute buildItemMenu(Profile page, boolean edited, boolean hide)
    {
        String title = Resources.isEmpty(page.label) ? (!Resources.isEmpty(page.author) ? page.author : Resources.getString(191)) : page.label;
        Attribute menu = new Attribute(1, title, false);
        byte type = (byte) (ChatSender.touchLayout ? 1 : 2);
        if (!hide)
        {
            if (page.sampleRate == 99)
            {
                if (page.author == null)
                    menu.add(-1, Resources.getString(237), (byte) 2, null, -1, false, null);
                else
                    menu.add(-1, Resources.getString(271), type, null, -1, false, null);
            }
            else
                menu.add(-1, Resources.getString(237), type, null, -1, false, null);
            menu.add(-1, Resources.getString(41), type, null, -1, false, null);
            menu.add(-1, Resources.getString(299), type, null, -1, false, null);
            if (page.author != null)
                menu.add(-1, Resources.getString(333), type, null, -1, false, null);
        }
        if (!edited && !hide)
        {
            menu.add(-1, Resources.getString(204), type, null, -1, true, null, true);
            addStandardItems(menu, true);
            menu = appendItems(menu, blockedItems);
        }
        else
        {
            if (page.author != null)
            {
                menu.add(-1, Resources.getString(133), type, null, -1, false, null);
                menu.add(-1, Resources.getString(185), type, null, -1, false, null);
                menu.add(-1, Resources.getString(38), type, null, -1, false, null);
                if (page.sampleRate != 99)
                    menu.add(-1, Resources.getString(110), type, null, -1, false, null);
                menu.add(-1, Resources.getString(334), type, null, -1, false, null);
            }
            menu.add(-1, Resources.getString(205), type, null, -1, true, null);
            menu.add(-1, Resources.getString(107), type, null, -1, false, null);
            menu.add(-1, Resources.getString(96), type, null, -1, false, null);
        }
        menu.build();
        return menu;
    }

    private static Attribute buildHelpMenu2()
    {
        byte type = (byte) (ChatSender.touchLayout ? 1 : 2);
        Attribute menu = new Attribute(59, Resources.getString(195), false);
        menu.add(-1, Resources.getString(368), type, null, -1, false, null);
        menu.add(-1, Resources.getString(369), type, null, -1, false, null);
        menu.add(-1, Resources.getString(194), type, null, -1, false, null);
        menu.add(-1, Resources.getString(370), type, null, -1, false, null);
        menu.add(-1, Resources.getString(192), type, null, -1, false, null);
        menu.build();
        return menu;
    }

    private static Attribute buildLoginMenu2()
    {
        byte type = (byte) (ChatSender.touchLayout ? 1 : 2);
        Attribute menu = new Attribute(62, Resources.getString(235), false);
        menu.add(-1, Resources.getString(239), type, null, -1, false, null);
        menu.add(-1, Resources.getString(211), type, null, -1, false, null);
        menu.add(-1, Resources.getString(43), type, null, -1, false, null);
        menu.add(-1, Resources.getString(237), type, null, -1, false, null);
        menu.add(-1, Resources.getString(187), type, null, -1, false, null);
        menu.build();
        return menu;
    }

    private static Attribute buildInfoMenu()
    {
        byte type = (byte) (ChatSender.touchLayout ? 1 : 2);
        Attribute menu = new Attribute(62, Resources.getString(92), false);
        menu.add(-1, Resources.getString(69), type, null, -1, false, null);
        menu.add(-1, Resources.getString(5), type, null, -1, false, null);
        menu.add(-1, Resources.getString(36), type, null, -1, false, null);
        menu.add(-1, Resources.getString(313), type, null, -1, false, null);
        menu.build();
        return menu;
    }

    private static Attribute buildConfirmMenu()
    {
        byte type = (byte) (ChatSender.touchLayout ? 1 : 2);
        Attribute menu = new Attribute(61, Resources.getString(44), false);
        menu.add(-1, Resources.getString(41), type, null, -1, false, null);
        menu.add(-1, Resources.getString(299), type, null, -1, false, null);
        menu.build();
        return menu;
    }

    protected final void keyRepeated(int keyCode)
    {
        int event = ((Canvas) this).getGameAction(keyCode);
        Attribute menu = peekHistory();
        Attribute session = peekMenu();
        if (event != 1 && event != 6)
        {
            if (event != 5 && event != 2 || progress != null || session != null || menu != null)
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
            if (session == null)
            {
                if (menu == null)
                {
                    switch (screenId)
                    {
                        case 10:
                            if (event == 1)
                            {
                                if (accountInfo.getSelection() != 0)
                                {
                                    leyPressed(keyCode);
                                    return;
                                }
                                return;
                            }
                            if (event == 6)
                            {
                                accountInfo.setExpanded(true);
                                return;
                            }
                            return;
                        case 48:
                            leyPressed(keyCode);
                            return;
                        case 55:
                            if (event != 1)
                            {
                                if (event == 6 && chatSession.getCount() != 0 && chatSession.trySelect(true))
                                    requestRepaint(2);
                                return;
                            }
                            if (chatSession.getIndex() != 0)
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
                if (event == 1 && menu.position == 0 || event == 6 && menu.position == menu.children.size() - 1)
                    return;
                leyPressed(keyCode);
                return;
            }
        }
        leyPressed(keyCode);
    }

    public final void leyPressed(int keyCode)
    {
        int event = ((Canvas) this).getGameAction(keyCode);
        Attribute menu = peekHistory();
        Attribute session = peekMenu();
        PageCache page = itemList.getPage(itemList.currentIndex);
        switch (event)
        {
            case 1:
                if (progress == null)
                {
                    if (session == null)
                    {
                        if (menu == null)
                        {
                            switch (screenId)
                            {
                                case 6:
                                    if (itemList.getItem(itemList.currentIndex).scrollLineUp())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 7:
                                    if (activeMenu.moveUp())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 10:
                                    this.accountInfo.moveUp();
                                    requestRepaint(2);
                                    return;
                                case 18:
                                case 36:
                                case 49:
                                    listForm.scrollUp();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 47:
                                    pager.scrollUp();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 48:
                                    page.scrollUp();
                                    requestRepaint(2);
                                    return;
                                case 50:
                                    if (fileBrowser.moveUp())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 55:
                                    if (chatSession.selectPrevious())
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
                                    activeWidget.moveUp();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                            }
                            break;
                        }
                        menu.moveSelectionUp();
                        requestRepaint(4);
                        return;
                    }
                    if (session.scrollUp())
                    {
                        requestRepaint(8);
                        return;
                    }
                }
                break;
            case 2:
                if (progress == null && itemList2.isEmpty())
                {
                    if (childItems.isEmpty())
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
                                    if (activeMenu.moveLeft())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 47:
                                    if (pager.previous())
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
                    if (childItems.size() > 1)
                    {
                        popHistory();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                }
                break;
            case 5:
                if (progress == null && itemList2.isEmpty())
                {
                    if (childItems.isEmpty())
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
                                    if (activeMenu.moveRight())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 17:
                                    if (activeWidget.getValue(activeWidget.getCurrentIndex()) == 3)
                                    {
                                        childItems.addElement(buildContactMenu());
                                        requestRepaint(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                case 47:
                                    if (pager.next())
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
            case 6:
                if (progress == null)
                {
                    if (session == null)
                    {
                        if (menu == null)
                        {
                            switch (screenId)
                            {
                                case 6:
                                    if (itemList.getItem(itemList.currentIndex).scrollLineDown())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 7:
                                    if (activeMenu.moveDown())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 10:
                                    this.accountInfo.setExpanded(false);
                                    return;
                                case 18:
                                case 36:
                                case 49:
                                    listForm.scrollDown();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 47:
                                    pager.scrollDown();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                case 48:
                                    page.scrollDown();
                                    requestRepaint(2);
                                    return;
                                case 50:
                                    if (fileBrowser.moveDown())
                                    {
                                        requestRepaint(2);
                                        return;
                                    }
                                    break;
                                case 55:
                                    if (chatSession.trySelect(false))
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
                                    activeWidget.moveDown();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                            }
                            break;
                        }
                        menu.moveSelectionDown();
                        requestRepaint(4);
                        return;
                    }
                    if (session.scrollDown())
                    {
                        requestRepaint(8);
                        return;
                    }
                }
                break;
            case 8:
                if (progress == null)
                {
                    if (itemList2.isEmpty())
                    {
                        if (childItems.isEmpty())
                        {
                            if (screenId != 10)
                            {
                                if (screenId != 48)
                                {
                                    if (screenId == 6)
                                    {
                                        switch (itemList.getItemType(itemList.currentIndex))
                                        {
                                            case 4:
                                            case 5:
                                                if (ChatSender.touchLayout)
                                                {
                                                    if (!itemList.getItem(itemList.currentIndex).readOnly)
                                                    {
                                                        if (itemList.getItemType(itemList.currentIndex) == 4)
                                                        {
                                                            commandAction(acceptCommand, this);
                                                            return;
                                                        }
                                                        commandAction(replyCommand, this);
                                                        break;
                                                    }
                                                    commandAction(viewCommand, this);
                                                    return;
                                                }
                                                commandAction(openCommand, this);
                                                commandAction(selectCommand, this);
                                                return;
                                            default:
                                                if (!ChatSender.touchLayout)
                                                {
                                                    commandAction(openCommand, this);
                                                    commandAction(selectCommand, this);
                                                    return;
                                                }
                                                commandAction(viewCommand, this);
                                                return;
                                        }
                                        break;
                                    }
                                    if (screenId != 55)
                                    {
                                        if (screenId == 50)
                                        {
                                            if (fileBrowser.selectedIndex >= 0)
                                            {
                                                commandAction(activeCommand, this);
                                                commandAction(selectCommand, this);
                                                return;
                                            }
                                            break;
                                        }
                                        if (display.getCurrent() != searchBox)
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
                                            commandAction(deleteCommand2, this);
                                            return;
                                        }
                                        break;
                                    }
                                    if (ChatSender.touchLayout)
                                    {
                                        showSettingsForm();
                                        return;
                                    }
                                    break;
                                }
                                if (!page.readOnly)
                                    commandAction(openCommand, this);
                                commandAction(selectCommand, this);
                                return;
                            }
                            Profile profile = this.accountInfo.getProfile(this.accountInfo.getSelection());
                            if (profile.kind != 6)
                            {
                                if (profile.kind != 1)
                                {
                                    if (profile.kind != 0)
                                    {
                                        if (profile.kind != 8)
                                        {
                                            if (profile.kind == 7 && ChatSender.touchLayout)
                                            {
                                                sendRequest(this.accountInfo.getProfile(this.accountInfo.getSelection()).notes, null, true, true, null);
                                                return;
                                            }
                                            break;
                                        }
                                        if (ChatSender.touchLayout)
                                        {
                                            handleSelection();
                                            return;
                                        }
                                        break;
                                    }
                                    this.accountInfo.setExpanded(!profile.enabled, this.accountInfo.getSelection());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                childItems.addElement(buildItemMenu(profile, true, false));
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            if (ChatSender.touchLayout)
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
                if (childItems.isEmpty() && itemList2.isEmpty())
                {
                    // '#' opens the main menu
                    if (keyCode == 35 && menu == null && session == null && progress == null && screenId != 7 && screenId != 59)
                    {
                        if (peekHistory() == null && peekMenu() == null && getMenuModel().getChildCount() != 0)
                        {
                            childItems.addElement(getMenuModel());
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        break;
                    }
                    if (screenId == 10)
                    {
                        if (keyCode == 51)
                        {
                            this.accountInfo.pageUp();
                            return;
                        }
                        if (keyCode == 57)
                        {
                            this.accountInfo.pageDown();
                            return;
                        }
                        if (keyCode == 49)
                        {
                            this.accountInfo.scrollToTop();
                            return;
                        }
                        if (keyCode == 55)
                        {
                            this.accountInfo.scrollToBottom();
                            return;
                        }
                        break;
                    }
                    if (screenId == 48)
                    {
                        if (keyCode == 57)
                        {
                            page.pageDown();
                            return;
                        }
                        if (keyCode == 51)
                        {
                            page.pageUp();
                            return;
                        }
                        break;
                    }
                    if (screenId == 7 || screenId == 59)
                    {
                        if (keyCode == 57)
                        {
                            if (activeMenu.stepForward())
                            {
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        if (keyCode == 51 && activeMenu.stepBack())
                        {
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        break;
                    }
                    if (screenId == 50)
                    {
                        if (keyCode == 57)
                        {
                            fileBrowser.pageDown();
                            return;
                        }
                        if (keyCode == 51)
                        {
                            fileBrowser.pageUp();
                            return;
                        }
                        if (keyCode == 49)
                        {
                            fileBrowser.scrollToTop();
                            return;
                        }
                        if (keyCode == 55)
                        {
                            fileBrowser.scrollToBottom();
                            return;
                        }
                        break;
                    }
                    if (screenId == 6)
                    {
                        Attribute item = itemList.getItem(itemList.currentIndex);
                        if (keyCode == 57)
                        {
                            if (item.scrollPageDown())
                            {
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        if (keyCode == 51)
                        {
                            if (item.scrollPageUp())
                            {
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        if (keyCode == 49)
                        {
                            if (item.scrollToTop())
                            {
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        if (keyCode == 55)
                        {
                            if (item.scrollToBottom())
                            {
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            break;
                        }
                        if (keyCode == 42 && childItems.size() == 0 && itemList2.size() == 0 && progress == null)
                        {
                            if (item.getKind() != 3)
                            {
                                if (item.getKind() == 2 && !chatSender.isPending((short) 754))
                                {
                                    startRequest(Resources.getString(264));
                                    chatSender.requestItem(item.targetId, (byte) item.getSubtype());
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
                    if (screenId == 55)
                    {
                        if (keyCode == 51)
                        {
                            chatSession.pageUp();
                        }
                        else if (keyCode == 57)
                        {
                            chatSession.pageDown();
                        }
                        else if (keyCode == 49)
                        {
                            if (chatSession.jumpToStart())
                                requestRepaint(2);
                        }
                        else if (keyCode == 55 && chatSession.jumpToEnd())
                        {
                            requestRepaint(2);
                        }
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    break;
                }
                if (itemList2.isEmpty())
                {
                    Attribute top = peekHistory();
                    if (keyCode == 57)
                    {
                        top.nextPage();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (keyCode == 51)
                    {
                        top.previousPage();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (keyCode == 35 && top.type == 47)
                    {
                        clearEventQueue();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                }
                break;
        }
    }
}
