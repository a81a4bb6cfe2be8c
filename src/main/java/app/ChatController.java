package app;

import com.quavovia.Roshan.ChatSender;
import com.quavovia.Roshan.KeepAliveTask;
import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Resources;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The contact list: groups and contacts as Profiles (a contact has kind 1 and its id in rowId, a
 * group has kind 0, its name in url, its id in parentId and whether it is open in expanded). The user's own
 * row (kind 2, whose Options open the menu titled with the user's name) comes first; each group is
 * shown followed by its contacts while expanded, then the contacts of no known group. Updates come
 * through handleProfile, are kept in record store "38" and reach the shown list on flushPending.
 */
public final class ChatController extends joe.Thread
{
    public int width;
    public int height;
    public boolean showOffline = true;         // offline contacts are shown
    public boolean smileyImagesEnabled;
    public int tickerStep;              // ticker steps of the selected row, driven by KeepAliveTask
    public boolean tickerAtEnd;
    public boolean tickerRunning;

    private static ChatController instance;
    private static Timer timer;
    private static Hashtable records = new Hashtable();    // "g"+group id / "c"+contact id -> record id
    private static boolean synced = true;
    private MainCanvas owner;
    private Vector groups = new Vector();
    private Vector contacts = new Vector();
    private Vector list = new Vector();    // what is shown
    private Profile self = new Profile();  // the user's own row
    private Vector pending = new Vector();
    private boolean loaded;
    private int selected;
    private int first;
    private KeepAliveTask ticker;

    public ChatController(MainCanvas owner)
    {
        this.owner = owner;
        instance = this;
        self.kind = 2;
        width = MainCanvas.canvasWidth - 4;
        height = MainCanvas.canvasHeight - MainCanvas.tabBarHeight - 4;
    }

    public final void run()
    {
        reset();
        owner.requestRepaint(2);
    }

    //---------------------------------------------------------- model
    /** Empties the list and reads back what the store keeps. */
    public final synchronized void reset()
    {
        groups.removeAllElements();
        contacts.removeAllElements();
        list.removeAllElements();
        pending.removeAllElements();
        records.clear();
        selected = 0;
        first = 0;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("38", true);
            for (int id = 1; id < store.getNextRecordID(); id++)
            {
                byte[] data;
                try { data = store.getRecord(id); } catch (Exception e) { continue; }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                int rowId = in.readInt();
                int parentId = in.readInt();
                String[] s = new String[10];
                for (int i = 0; i < 10; i++)
                {
                    s[i] = in.readUTF();
                    if (s[i].equals("\u00a4")) s[i] = null;
                }
                Profile p;
                if (rowId == -1)
                    p = new Profile(s[0], parentId, false, 0);
                else
                {
                    p = new Profile(s[0], 0, parentId, 0);
                    p.rowId = rowId;
                    p.phone = s[1];
                    p.type1Handle = s[2];
                    p.type4Handle = s[3];
                    p.type6Handle = s[4];
                    p.type5Handle = s[5];
                    p.type8Handle = s[6];
                    p.lyrics = s[7];
                    p.statusMessage = s[8];
                    p.type7Handle = s[9];
                }
                merge(p);
                records.put(key(p), new Integer(id));
            }
            loaded = true;
        }
        catch (Exception e)
        {
            loaded = false;
        }
        finally
        {
            MainCanvas.closeStore(store);
        }
        flushPending();
    }

    public final void clear()
    {
        reset();
    }

    public final boolean isLoaded() { return loaded; }
    public final boolean isSynced() { return synced; }

    /** Deletes the stored contacts. */
    public static void clearStored()
    {
        records.clear();
        synced = true;
        try { RecordStore.deleteRecordStore("38"); } catch (Exception e) {}
    }

    private static String key(Profile p)
    {
        return p.kind == 1 ? "c" + p.rowId : "g" + p.parentId;
    }

    /**
     * Takes a contact or group from the Resources queue: merges it into the model, stores it and
     * queues it for the shown list.
     */
    public static void handleProfile(Profile p)
    {
        ChatController c = instance;
        Profile stored;
        synchronized (c)
        {
            stored = c.merge(p);
            c.pending.addElement(stored);
        }
        store(stored);
        if (MainCanvas.screenId == 10) c.owner.requestRepaint(2);
    }

    /**
     * A known contact (same rowId) or group (same parentId) takes the update's set fields: Strings
     * that are not null and numbers that are not 0 (so "offline" comes as 99); a contact changes
     * group only with a full record (one with a name or a handle). Returns the kept Profile.
     */
    private Profile merge(Profile p)
    {
        Vector v = p.kind == 1 ? contacts : groups;
        for (int i = 0; i < v.size(); i++)
        {
            Profile o = (Profile)v.elementAt(i);
            if (p.kind == 1 ? o.rowId != p.rowId : o.parentId != p.parentId) continue;
            if (p.kind == 1 && (p.label != null || p.hasHandle())) o.parentId = p.parentId;
            if (p.label != null) o.label = p.label;
            if (p.phone != null) o.phone = p.phone;
            if (p.url != null) o.url = p.url;
            if (p.type1Handle != null) o.type1Handle = p.type1Handle;
            if (p.type4Handle != null) o.type4Handle = p.type4Handle;
            if (p.type6Handle != null) o.type6Handle = p.type6Handle;
            if (p.type5Handle != null) o.type5Handle = p.type5Handle;
            if (p.type8Handle != null) o.type8Handle = p.type8Handle;
            if (p.type7Handle != null) o.type7Handle = p.type7Handle;
            if (p.lyrics != null) o.lyrics = p.lyrics;
            if (p.statusMessage != null) o.statusMessage = p.statusMessage;
            if (p.address != null) o.address = p.address;
            if (p.type1Status != 0) o.type1Status = p.type1Status;
            if (p.type4Status != 0) o.type4Status = p.type4Status;
            if (p.type6Status != 0) o.type6Status = p.type6Status;
            if (p.type5Status != 0) o.type5Status = p.type5Status;
            if (p.type8Status != 0) o.type8Status = p.type8Status;
            if (p.type7Status != 0) o.type7Status = p.type7Status;
            if (p.presence != 0) o.presence = p.presence;
            if (p.volume != 0) o.volume = p.volume;
            if (p.count != 0) o.count = p.count;
            return o;
        }
        v.addElement(p);
        return p;
    }

    private static synchronized void store(Profile p)
    {
        RecordStore store = null;
        try
        {
            byte[] data;
            if (p.kind == 1)
                data = Profile.serialize(p);
            else
            {
                Profile group = new Profile(p.url, 0, p.parentId, 0);
                group.rowId = -1;
                data = Profile.serialize(group);
            }
            store = RecordStore.openRecordStore("38", true);
            Integer id = (Integer)records.get(key(p));
            if (id != null)
                store.setRecord(id.intValue(), data, 0, data.length);
            else
                records.put(key(p), new Integer(store.addRecord(data, 0, data.length)));
        }
        catch (Exception e)
        {
            synced = false;
        }
        finally
        {
            MainCanvas.closeStore(store);
        }
    }

    /** Drops a contact, or a group with its contacts, from the model and the store. */
    public final synchronized void remove(Profile p)
    {
        for (int i = contacts.size() - 1; i >= 0; i--)
        {
            Profile c = (Profile)contacts.elementAt(i);
            if (c == p || p.kind == 0 && c.parentId == p.parentId)
            {
                contacts.removeElementAt(i);
                unstore(c);
            }
        }
        if (groups.removeElement(p)) unstore(p);
        flushPending();
    }

    private static synchronized void unstore(Profile p)
    {
        Integer id = (Integer)records.remove(key(p));
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("38", true);
            if (id != null) store.deleteRecord(id.intValue());
        }
        catch (Exception e)
        {
            synced = false;
        }
        finally
        {
            MainCanvas.closeStore(store);
        }
    }

    public final int pendingCount()
    {
        return pending.size();
    }

    public final synchronized void clearPending()
    {
        pending.removeAllElements();
    }

    /** Rebuilds the shown list from the model, keeping the selected entry selected. */
    public final synchronized void flushPending()
    {
        Profile chosen = getProfile(selected);
        list.removeAllElements();
        self.label = MainCanvas.appSettings == null ? null : MainCanvas.appSettings.getString((short) 1);
        self.type1Status = (byte) owner.presence;
        list.addElement(self);
        for (int g = 0; g < groups.size(); g++)
        {
            Profile group = (Profile)groups.elementAt(g);
            list.addElement(group);
            if (group.expanded) addContacts(group.parentId);
        }
        for (int i = 0; i < contacts.size(); i++)
        {
            Profile p = (Profile)contacts.elementAt(i);
            if (findGroup(p.parentId) == null && (showOffline || online(p))) list.addElement(p);
        }
        int index = list.indexOf(chosen);
        select(index >= 0 ? index : Math.min(selected, list.size() - 1));
    }

    private void addContacts(int groupId)
    {
        for (int i = 0; i < contacts.size(); i++)
        {
            Profile p = (Profile)contacts.elementAt(i);
            if (p.parentId == groupId && (showOffline || online(p))) list.addElement(p);
        }
    }

    private Profile findGroup(int groupId)
    {
        for (int g = 0; g < groups.size(); g++)
            if (((Profile)groups.elementAt(g)).parentId == groupId) return (Profile)groups.elementAt(g);
        return null;
    }

    /** Presence is the status of the contact's own-network handle: 1 online, 3 busy, 4 away. */
    static boolean online(Profile p)
    {
        return p.type1Status == 1 || p.type1Status == 3 || p.type1Status == 4;
    }

    public final Vector getGroups()
    {
        return groups;
    }

    public final Vector getContacts()
    {
        return contacts;
    }

    public final int getCount()
    {
        return list.size();
    }

    /** An index past the shown list is one indexOfRow gave for a contact that is not shown. */
    public final synchronized Profile getProfile(int index)
    {
        if (index >= list.size() && index < list.size() + contacts.size()) return (Profile)contacts.elementAt(index - list.size());
        return index < 0 || index >= list.size() ? null : (Profile)list.elementAt(index);
    }

    /**
     * The contact's index in the shown list or, when a collapsed group or the offline filter hides
     * it, getCount() plus its index among all contacts; -1 for none.
     */
    public final synchronized int indexOfRow(int rowId)
    {
        for (int i = 0; i < list.size(); i++)
        {
            Profile p = (Profile)list.elementAt(i);
            if (p.kind == 1 && p.rowId == rowId) return i;
        }
        for (int i = 0; i < contacts.size(); i++)
            if (((Profile)contacts.elementAt(i)).rowId == rowId) return list.size() + i;
        return -1;
    }

    //---------------------------------------------------------- selection
    public final int getSelection()
    {
        return selected;
    }

    private void select(int index)
    {
        index = Math.max(0, index);
        if (index != selected && ticker != null)
        {
            ticker.cancel();
            ticker = null;
        }
        selected = index;
        int rows = Math.max(1, height / rowHeight());
        if (selected < first) first = selected;
        if (selected >= first + rows) first = selected - rows + 1;
    }

    public final synchronized void moveUp()
    {
        select(selected > 0 ? selected - 1 : list.size() - 1);
    }

    /** A press wraps from the last entry to the first, a repeat stops there. */
    public final void moveDown(boolean repeated)
    {
        synchronized (this)
        {
            if (selected < list.size() - 1) select(selected + 1);
            else if (!repeated) select(0);
        }
        owner.requestRepaint(2);
    }

    public final synchronized void setExpanded(boolean expand, int index)
    {
        Profile p = getProfile(index);
        if (p != null && p.kind == 0)
        {
            p.expanded = expand;
            flushPending();
        }
    }

    public final void pageUp()
    {
        synchronized (this) { select(selected - height / rowHeight()); }
        owner.requestRepaint(2);
    }

    public final void pageDown()
    {
        synchronized (this) { select(Math.min(list.size() - 1, selected + height / rowHeight())); }
        owner.requestRepaint(2);
    }

    public final void scrollToTop()
    {
        synchronized (this) { select(0); }
        owner.requestRepaint(2);
    }

    public final void scrollToBottom()
    {
        synchronized (this) { select(list.size() - 1); }
        owner.requestRepaint(2);
    }

    //---------------------------------------------------------- ticker
    public final void resetTicker()
    {
        tickerStep = 0;
        tickerAtEnd = false;
    }

    /** Stops the ticker of the selected row. */
    public final synchronized void stopTicker()
    {
        tickerRunning = false;
        if (ticker != null) ticker.cancel();
        ticker = null;
    }

    /** Stops the timer the tickers run on. */
    public static void shutdown()
    {
        if (timer != null) timer.cancel();
        timer = null;
    }

    //---------------------------------------------------------- drawing
    private static int rowHeight()
    {
        return Math.max(MainCanvas.labelFont.getHeight() + 4, MainCanvas.pictureSize + 2);   // a row holds a display picture
    }

    /** The contact's display picture from the image cache, asked for once; the placeholder while there is none. */
    private Image picture(Profile p)
    {
        Image picture = p.url == null ? null : MainCanvas.loadCachedImage(MainCanvas.buildImageUrl(p.url), true);
        if (picture == null && p.url != null)
        {
            owner.cacheImage(p.url, null);   // asked for: the placeholder until the answer
            ChatSender.fetchImage(p.url);
        }
        return picture == null ? Resources.loadImage(132) : picture;
    }

    private static String text(Profile p)
    {
        if (p.kind == 0) return p.url;
        return p.label != null ? p.label : p.type1Handle;
    }

    /**
     * Draws the list under the tab bar; tickerOnly redraws only the selected row, one ticker step
     * on. Returns the height the list takes.
     */
    public final synchronized int drawList(Graphics g, boolean tickerOnly)
    {
        int top = MainCanvas.tabBarHeight + 2;
        int rh = rowHeight();
        int rows = Math.max(1, height / rh);
        if (!tickerOnly)
        {
            flushPending();
            clearPending();
            Resources.drawButtonFrame(g, 0, MainCanvas.tabBarHeight, 2, MainCanvas.canvasWidth,
                MainCanvas.canvasHeight - MainCanvas.tabBarHeight, false, false);
        }
        g.setFont(MainCanvas.labelFont);
        for (int i = first; i < list.size() && i < first + rows; i++)
        {
            if (tickerOnly && i != selected) continue;
            Profile p = (Profile)list.elementAt(i);
            int y = top + (i - first) * rh;
            int x = p.kind == 1 && findGroup(p.parentId) != null ? 16 : 4;
            g.setClip(2, y, width, rh);
            String label = text(p) == null ? "" : text(p);
            int room = width - x - 14 - (p.kind == 1 ? MainCanvas.pictureSize + 2 : 0);
            if (i == selected)
                Resources.drawFilledBevel(g, 2, width + 1, y, y + rh - 1,
                    Resources.getRecordInt(66), Resources.getRecordInt(67), Resources.getRecordInt(68));
            int shift = 0;
            if (i == selected && g.getFont().stringWidth(label) > room)
            {
                if (tickerOnly && !tickerAtEnd) tickerStep++;
                shift = Math.min(tickerStep * 3, g.getFont().stringWidth(label) - room);
                tickerAtEnd = shift == g.getFont().stringWidth(label) - room;
                if (ticker == null)
                {
                    if (timer == null) timer = new Timer();
                    ticker = new KeepAliveTask(this, owner, true);
                    timer.schedule(ticker, 0);
                }
            }
            if (p.kind != 0)
            {
                g.setClip(2, y, width, rh);
                g.setColor(Resources.getIndexedColor(online(p) ? p.type1Status : 7));
                g.fillArc(x - 1, y + rh/2 - 4, 8, 8, 0, 360);
                g.drawImage(picture(p), x + 10 + MainCanvas.pictureSize / 2, y + rh/2, Graphics.HCENTER|Graphics.VCENTER);
                g.setColor(Resources.getRecordInt(i == selected ? 83 : 84));
                g.setClip(x + 12 + MainCanvas.pictureSize, y, room, rh);
                g.drawString(label, x + 12 + MainCanvas.pictureSize - shift, y + (rh - g.getFont().getHeight()) / 2, Graphics.TOP|Graphics.LEFT);
            }
            else
            {
                Resources.drawCheckbox(g, p.expanded, x, y + rh/2 - 6);
                g.setColor(Resources.getRecordInt(i == selected ? 83 : 84));
                g.setClip(x + 14, y, room, rh);
                g.drawString(label, x + 14 - shift, y + (rh - g.getFont().getHeight()) / 2, Graphics.TOP|Graphics.LEFT);
            }
        }
        g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        if (!tickerOnly)
        {
            if (first > 0)
                Resources.drawUpArrow(g, width - 12, top);
            if (first + rows < list.size())
                Resources.drawDownArrow(g, width - 12, top + rows * rh - 12);
            Resources.drawCorners(g, 0, MainCanvas.tabBarHeight, 2, MainCanvas.canvasWidth,
                MainCanvas.canvasHeight - MainCanvas.tabBarHeight);
        }
        return Math.min(rows, list.size() - first) * rh + 2;
    }
}
