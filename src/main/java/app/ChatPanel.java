/*
 * Entries arrive through add from any thread and wait in incoming, which has its own monitor, so
 * the caller never waits on the panel's drawing. The panel thread moves them one at a time into
 * three parallel Vectors (text, address, wrapped lines), which are guarded by the panel's own
 * monitor. Every change of selection goes through show, which clamps the index and moves first so
 * the selected entry fits. draw then stacks entries from first downward until the panel height is
 * used.
 */
package app;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Resources;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The panel of the kind-2 tab (screen 50): a list of text entries the server sends, each wrapped to
 * the panel width and with the address of a page or none, one selectable at a time. Its thread
 * takes new entries in and repaints.
 */
public final class ChatPanel extends joe.Thread
{
    public int width;
    public int height;
    /**
     * -1 means there is no entry; the panel thread sets it to 0 when the first entry arrives.
     */
    public int selectedIndex = -1;

    private MainCanvas owner;
    private Vector entries = new Vector();   // the texts
    /**
     * Kept index for index with entries and wrapped, so all three always have the same size.
     */
    private Vector addresses = new Vector(); // a page address per entry, "" for none
    private Vector wrapped = new Vector();   // a Vector of lines per entry
    private Vector incoming = new Vector();
    /**
     * Index of the topmost entry drawn; only show changes it.
     */
    private int first;

    public ChatPanel(MainCanvas owner)
    {
        this.owner = owner;
        width = MainCanvas.canvasWidth - 4;
        height = MainCanvas.canvasHeight - MainCanvas.tabBarHeight - 4;
    }

    /** Queues an entry; the panel thread adds it. */
    public final void add(String text, String address)
    {
        synchronized (incoming)
        {
            // A null address is stored as "" so that getSelectedAddress can call length on every
            // element.
            incoming.addElement(new String[] {text, address == null ? "" : address});
            incoming.notify();
        }
    }

    public final void run()
    {
        for (;;)
        {
            String[] entry;
            synchronized (incoming)
            {
                // The while re-checks the queue after every wake-up, and an interrupted wait just
                // goes back to waiting.
                while (incoming.isEmpty())
                    try { incoming.wait(); } catch (Exception e) {}
                // Entries are taken from the front, so they show in the order add received them.
                entry = (String[])incoming.elementAt(0);
                incoming.removeElementAt(0);
            }
            synchronized (this)
            {
                entries.addElement(entry[0]);
                addresses.addElement(entry[1]);
                // Wrapped to the width at the time of arrival; applyLayout wraps again after the
                // width changes.
                wrapped.addElement(wrap(entry[0]));
                if (selectedIndex < 0) selectedIndex = 0;
            }
            if (MainCanvas.screenId == 50) owner.requestRepaint(2);
        }
    }

    private Vector wrap(String text)
    {
        // The 12 pixels leave room for the 6-pixel left indent that draw uses, plus a right
        // margin.
        return Resources.wrapText(text, MainCanvas.labelFont, width - 12, " ", 0);
    }

    /** Wraps every entry again for the current width; repaint asks for a repaint after. */
    public final void applyLayout(boolean repaint)
    {
        synchronized (this)
        {
            wrapped.removeAllElements();
            for (int i = 0; i < entries.size(); i++)
                wrapped.addElement(wrap((String)entries.elementAt(i)));
            // Clamps the selection again and recomputes first, because line counts and so entry
            // heights may have changed.
            show(selectedIndex);
        }
        if (repaint) owner.requestRepaint(2);
    }

    /** The page address of the selected entry, or null where it has none. */
    public final synchronized String getSelectedAddress()
    {
        // With no selection the "" leads to null, the same as an entry without an address.
        String address = selectedIndex < 0 ? "" : (String)addresses.elementAt(selectedIndex);
        return address.length() == 0 ? null : address;
    }

    private int lines(int index)
    {
        return ((Vector)wrapped.elementAt(index)).size();
    }

    private static int lineHeight()
    {
        return MainCanvas.labelFont.getHeight() + 2;
    }

    /** Selects index and scrolls so that it is shown whole where it fits. */
    private void show(int index)
    {
        // Clamps into range, e.g. with 5 entries 9 becomes 4 and -3 becomes 0; an empty list gives
        // -1.
        selectedIndex = entries.isEmpty() ? -1 : Math.max(0, Math.min(index, entries.size() - 1));
        if (selectedIndex < 0) return;
        if (selectedIndex < first) first = selectedIndex;
        int used = 0;
        // Adds the heights of entries first through selected, each lines times line height plus 4,
        // the same h that draw uses.
        for (int i = selectedIndex; i >= first; i--)
            used += lines(i) * lineHeight() + 4;
        // Drops entries from the top until the selected one fits, e.g. height 100 and 32-pixel
        // entries with first 0, selected 3: 128 goes to 96 with first 1.
        while (used > height && first < selectedIndex)
            used -= lines(first++) * lineHeight() + 4;
    }

    public final synchronized boolean moveUp()
    {
        // Returns false at the top so the caller can tell that nothing moved.
        if (selectedIndex <= 0) return false;
        show(selectedIndex - 1);
        return true;
    }

    public final synchronized boolean moveDown()
    {
        if (selectedIndex >= entries.size() - 1) return false;
        show(selectedIndex + 1);
        return true;
    }

    private int rowsPerPage()
    {
        // Assumes entries of two lines, e.g. height 200 and line height 14 give 200 / 32 = 6
        // entries per page.
        return Math.max(1, height / (2 * lineHeight() + 4));
    }

    public final void pageUp()
    {
        synchronized (this) { show(selectedIndex - rowsPerPage()); }
        owner.requestRepaint(2);
    }

    public final void pageDown()
    {
        synchronized (this) { show(selectedIndex + rowsPerPage()); }
        owner.requestRepaint(2);
    }

    public final void scrollToTop()
    {
        synchronized (this) { show(0); }
        owner.requestRepaint(2);
    }

    public final void scrollToBottom()
    {
        synchronized (this) { show(entries.size() - 1); }
        owner.requestRepaint(2);
    }

    public final synchronized void draw(Graphics g)
    {
        int top = MainCanvas.tabBarHeight;
        int lh = lineHeight();
        Resources.drawButtonFrame(g, 0, top, 2, MainCanvas.canvasWidth, MainCanvas.canvasHeight - top, false, false);
        g.setFont(MainCanvas.labelFont);
        int y = top + 2;
        int i = first;
        // Stops once y passes the panel's bottom, so the last entry drawn may reach past it.
        for (; i < entries.size() && y < top + 2 + height; i++)
        {
            Vector text = (Vector)wrapped.elementAt(i);
            int h = text.size() * lh + 4;
            if (i == selectedIndex)
                Resources.drawFilledBevel(g, 2, width + 1, y, y + h - 1,
                    Resources.getRecordInt(66), Resources.getRecordInt(67), Resources.getRecordInt(68));
            else
            {
                g.setColor(Resources.getRecordInt(48));
                g.drawLine(6, y + h - 1, width - 4, y + h - 1);
            }
            g.setColor(Resources.getRecordInt(i == selectedIndex ? 83 : 84));
            for (int j = 0; j < text.size(); j++)
                g.drawString((String)text.elementAt(j), 6, y + 2 + j * lh, Graphics.TOP|Graphics.LEFT);
            y += h;
        }
        g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        if (first > 0)
            Resources.drawUpArrow(g, width - 12, top + 2);
        // The down arrow shows when entries are left undrawn or the last drawn one runs past the
        // bottom.
        if (i < entries.size() || y > top + 2 + height)
            Resources.drawDownArrow(g, width - 12, MainCanvas.canvasHeight - 16);
        Resources.drawCorners(g, 0, top, 2, MainCanvas.canvasWidth, MainCanvas.canvasHeight - top);
    }
}
