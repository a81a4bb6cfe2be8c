/*
 * Each constructor sets up one of three modes, and each mode uses only its own group of fields. A
 * wait box's thread advances tick every 250 ms and asks for a repaint until close; draw shows the
 * wrapped message over a row of five radios, one of them lit. A screen holds fields as Object
 * arrays of type, label, text and value, which draw lays out and scrolls around the selected one.
 * A page lays its content tokens out into lines of Runs plus a list of links with their vertical
 * spans; focus and scrolling use those spans, and paint draws the Runs. A non-null pending marks
 * page mode, and scrollDown and scrollUp use it to tell a page from a screen.
 */
package app;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Resources;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One of three things, by constructor: a wait box (progress, loader), a drawn screen chosen by
 * screen id (activeWidget, setupForm), or a browser page laid out from markup (PageCache).
 */
public final class Form2 extends joe.Thread
{
    public static Vector items;

    // wait box
    public int style;
    /**
     * Total box height in pixels, set by setMessage from the number of wrapped lines.
     */
    public int height;
    private MainCanvas owner;
    private Vector message;
    /**
     * Counts 250 ms steps; tick % 5 picks which of the five radios is lit.
     */
    private int tick;
    /**
     * Set by close; run sees it after its current sleep and ends.
     */
    private boolean closed;

    // screen
    public int screen;
    public String title;
    /**
     * Each element is Object[] {Integer type, label or null, shown text, value}.
     */
    private Vector fields = new Vector();
    /**
     * Index of the selected field; scrollDown and scrollUp move it when pending is null.
     */
    private int selected;

    // page
    public boolean cancelled;
    /**
     * Set by setGraphics; until then paint shows a waiting string instead of the page.
     */
    public boolean ready;
    public boolean renderComplete;
    public String url;
    public String ref;
    /**
     * Image sources the layout found missing from the cache; only the page constructor makes it
     * non-null.
     */
    public Vector pending;
    /**
     * Tokens, each either a tag beginning with "<" or a piece of text.
     */
    public Vector content;
    public long expires;
    /**
     * The focused link's Attribute, or null when no link has focus.
     */
    public Attribute current;
    Vector lines = new Vector();   // of Vector of Run
    Vector links = new Vector();   // of Attribute(1, 0, href, text)
    /**
     * Per link, the smallest top and largest bottom of its Runs in page pixels.
     */
    private Vector spans = new Vector();  // int[] {top, bottom} per link
    private PageCache cache;
    /**
     * Index into links, or -1 for none.
     */
    private int focus = -1;
    private int scrollX;
    private int scrollY;
    private int pageWidth;
    /**
     * pageWidth is the widest line and pageHeight the total height; both bound the scrolling.
     */
    private int pageHeight;

    static
    {
        Static.regClass(0);
        cinitclone();
    }

    public static void cinitclone()
    {
    }

    //------------------------------------------------------------- wait box
    public Form2(MainCanvas owner, int style, String text)
    {
        this.owner = owner;
        this.style = style;
        setMessage(text);
    }

    public final void run()
    {
        while (!closed)
        {
            // Sleeps 250 ms per step, and an interrupt only cuts a step short.
            try { sleep(250); } catch (Exception e) {}
            synchronized (this) { tick++; }
            // A repaint per step lets the lit radio move along the row.
            owner.requestRepaint(16);
        }
    }

    public final void close()
    {
        closed = true;
    }

    public final synchronized void setMessage(String text)
    {
        // Height is the lines times the font height, plus 12 for padding and 14 for the radio row,
        // e.g. 3 lines of 16 px give 74.
        message = Resources.wrapText(text == null ? "" : text, MainCanvas.labelFont, MainCanvas.canvasWidth - 12, " ", 0);
        height = message.size() * MainCanvas.labelFont.getHeight() + 12 + 14;
    }

    /** full: a repaint of the whole screen, so a modal box dims what lies behind it first. */
    public final synchronized void draw(Graphics g, boolean full)
    {
        int w = MainCanvas.canvasWidth;
        // Style 5 sits at the top, other styles are centred, e.g. canvas height 320 and height 74
        // give y 123.
        int y = style == 5 ? 0 : (MainCanvas.canvasHeight - height) / 2;
        int lh = MainCanvas.labelFont.getHeight();

        g.setClip(0, 0, w, MainCanvas.canvasHeight);
        // The dot pattern goes only on a full repaint, so a repeated tick does not dim the screen
        // again.
        if (full && style != 5)
            Resources.drawDotPattern(g, 0, 0, w, MainCanvas.canvasHeight);
        Resources.drawButtonFrame(g, 0, y, 2, w, height, false, false);
        g.setFont(MainCanvas.labelFont);
        g.setColor(Resources.getRecordInt(48));
        for (int i = 0; i < message.size(); i++)
            g.drawString((String)message.elementAt(i), w/2, y + 6 + i*lh, Graphics.TOP|Graphics.HCENTER);
        // Five radios 15 px apart starting 37 px left of centre; e.g. tick 7 lights the third.
        for (int i = 0; i < 5; i++)
            Resources.drawRadio(g, i == tick % 5, w/2 - 37 + i*15, y + height - 18);
        Resources.drawCorners(g, 0, y, 2, w, height);
        g.setClip(0, 0, w, MainCanvas.canvasHeight);
    }

    //------------------------------------------------------------- screen
    public Form2(String title, int screenId, String text, Vector entries)
    {
        this.title = title;
        screen = screenId;
        // The text's lines come first, so fields the screen id adds go below them.
        if (text != null) addLines(text);
        // Screen 15 adds nothing, 13 and 54 get the login fields, and an unknown id gets a single
        // type 5 field labelled with the title.
        switch (screenId)
        {
            case 15:
                break;
            case 13:
            case 54:
                addLoginFields(null, null);
                break;
            case 17:
                add(3, Resources.getString(200), "", "");
                add(0, Resources.getString(201), "", "");
                add(5, Resources.getString(119), "", "");
                break;
            case 9:
                add(5, title, "", "");
                add(0, Resources.getString(197), Resources.getString(197), null);
                break;
            case 23:
                addLines(Resources.getString(306));
                break;
            case 49:
                addLines(Resources.getString(305));
                break;
            default:
                add(5, title, "", "");
        }
        // Each group becomes a type 12 radio row showing its name (url) with its id (parentId) as
        // the value.
        if (entries != null)
            for (int i = 0; i < entries.size(); i++)
            {
                Profile group = (Profile)entries.elementAt(i);
                add(12, null, group.url, String.valueOf(group.parentId));
            }
    }

    private void add(int type, String label, String text, String value)
    {
        // The type is boxed because a Vector holds only objects.
        fields.addElement(new Object[] {new Integer(type), label, text, value});
    }

    private void addLines(String text)
    {
        Vector v = Resources.wrapText(text, MainCanvas.labelFont, MainCanvas.canvasWidth - 12, " ", 0);
        // Each wrapped line becomes a label-less type 0 field, drawn as plain text.
        for (int i = 0; i < v.size(); i++)
            add(0, null, (String)v.elementAt(i), null);
    }

    private Object[] field(int index)
    {
        return (Object[])fields.elementAt(index);
    }

    /** Adds the user field (type 5) and the password field (type 10) of the login form. */
    public final void addLoginFields(String user, String password)
    {
        // The text is "" for drawing, while the value stays null when no user was given.
        add(5, Resources.getString(303), user == null ? "" : user, user);
        add(10, Resources.getString(304), password == null ? "" : password, password);
    }

    public final int getItemCount()     { return fields.size(); }
    public final int getSelectedIndex() { return selected; }
    public final int getItemType(int index)  { return ((Integer)field(index)[0]).intValue(); }
    public final String getLabel(int index)  { return (String)field(index)[1]; }
    public final String getValue(int index)  { return (String)field(index)[3]; }
    public final void setText(int index, String text)   { field(index)[2] = text; }
    public final void setValue(int index, String value) { field(index)[3] = value; }

    public final void removeItem(int index)
    {
        fields.removeElementAt(index);
        // Keeps selected inside the shrunken list without going below 0.
        if (selected >= fields.size() && selected > 0) selected--;
    }

    public final void draw(Graphics g)
    {
        int w = MainCanvas.canvasWidth;
        int h = MainCanvas.canvasHeight;
        int lh = MainCanvas.labelFont.getHeight() + 4;
        int top = MainCanvas.lineHeight + 6;

        Resources.drawButtonFrame(g, 0, 0, 2, w, h, false, false);
        g.setFont(MainCanvas.labelFont);
        int y = 0;
        int focusBottom = 0;
        // Bottom of the selected field in form pixels; a field with a label takes two rows.
        for (int i = 0; i <= selected && i < fields.size(); i++)
            focusBottom += (getLabel(i) != null ? 2 : 1) * lh;
        // Scrolls just enough for that bottom to fit, e.g. lh 18, top 24, h 200: room 170, field 9
        // of 10 unlabelled gives 180, so offset 10.
        int offset = Math.max(0, focusBottom - (h - top - 6));
        // Clips below the title band so scrolled fields cannot draw over it.
        g.setClip(2, top, w - 4, h - top - 2);
        for (int i = 0; i < fields.size(); i++)
        {
            int type = getItemType(i);
            int rowY = top + 2 + y - offset;
            if (getLabel(i) != null)
            {
                g.setColor(Resources.getRecordInt(48));
                g.drawString(getLabel(i), 6, rowY + 2, Graphics.TOP|Graphics.LEFT);
                rowY += lh;
                y += lh;
            }
            y += lh;
            String text = (String)field(i)[2];
            if (type == 10)
                text = "**********************".substring(0, Math.min(22, text.length()));
            if (i == selected)
            {
                Resources.drawFilledBevel(g, 3, w - 4, rowY, rowY + lh,
                    Resources.getRecordInt(66), Resources.getRecordInt(67), Resources.getRecordInt(68));
                g.setColor(Resources.getRecordInt(83));
            }
            else
                g.setColor(Resources.getRecordInt(type == 0 ? 47 : 84));
            // Types 5 and 10 get a border box as entry fields.
            if (type == 5 || type == 10)
                Resources.drawBorderBox(g, 3, w - 4, rowY, rowY + lh);
            if (type == 12)
                Resources.drawRadio(g, i == selected, 6, rowY + lh/2 - 6);
            // Radio rows start their text at 22 to clear the radio drawn at 6.
            g.drawString(Resources.truncateText(text, w - 28, g), type == 12 ? 22 : 8, rowY + 2, Graphics.TOP|Graphics.LEFT);
            // A type 3 row gets a lit radio at its right edge.
            if (type == 3)
                Resources.drawRadio(g, true, w - 18, rowY + lh/2 - 6);
        }
        g.setClip(0, 0, w, h);
        // The title band is drawn after the fields, one gradient colour per pixel row, covering
        // anything above top.
        int[] gradient = Resources.interpolateColors(Resources.getRecordInt(62), Resources.getRecordInt(63), top);
        for (int i = 0; i < top; i++)
        {
            g.setColor(gradient[i]);
            g.drawLine(0, i, w, i);
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(Resources.getRecordInt(64));
        g.drawString(title, w/2, top/2 - MainCanvas.getLineHeight(g)/2, Graphics.TOP|Graphics.HCENTER);
        if (offset > 0)
            Resources.drawUpArrow(g, w - 14, top + 2);
        // y now holds the height of all fields, so the arrow shows when some lie below the visible
        // area.
        if (y - offset > h - top - 4)
            Resources.drawDownArrow(g, w - 14, h - 16);
        Resources.drawCorners(g, 0, 0, 2, w, h);
    }

    //------------------------------------------------------------- page
    public Form2(MainCanvas owner, PageCache cache, String url, String ref)
    {
        this.owner = owner;
        this.cache = cache;
        this.url = url;
        this.ref = ref;
        // A non-null pending is what marks this Form2 as a page.
        pending = new Vector();
    }

    /** Lays content out with the font of g and makes the page ready. */
    public final synchronized void setGraphics(Graphics g)
    {
        // layout fills lines, links and spans, which prepare needs for the first focus.
        layout(g);
        prepare();
        ready = true;
    }

    /** Lays content out with the font of g, with the size of each image already fetched. */
    public final synchronized void layout(Graphics g)
    {
        Font plain = g.getFont();
        // A bold font of the same face and size, used for text inside b tags.
        Font bold = Font.getFont(plain.getFace(), Font.STYLE_BOLD, plain.getSize());
        int width = PageCache.contentWidth;
        Vector line = new Vector();
        // lineH resets for each new line and grows to fit the images on it.
        int x = 0, y = 0, lineH = PageCache.rowHeight;
        // -1 means default colour; link is the index the open link will get in links, or -1.
        int color = -1, link = -1;
        boolean strong = false, inTitle = false;
        String href = null;
        StringBuffer linkText = null;

        lines.removeAllElements();
        links.removeAllElements();
        spans.removeAllElements();
        pageWidth = 0;
        for (int i = 0; i < content.size(); i++)
        {
            String token = (String)content.elementAt(i);
            if (!token.startsWith("<"))
            {
                // &amp; is decoded last, so "&amp;lt;" ends up as "&lt;" and not as "<".
                token = Resources.replace(Resources.replace(Resources.replace(Resources.replace(token,
                    "&lt;", "<"), "&gt;", ">"), "&quot;", "\""), "&amp;", "&");
                // Text inside a title tag sets the title and is not laid out.
                if (inTitle)
                {
                    title = token.trim();
                    continue;
                }
                if (linkText != null) linkText.append(token);
                Font f = strong ? bold : plain;
                int start = 0;
                // Cuts the text into words that keep their trailing space, so widths add up to the
                // full line.
                while (start < token.length())
                {
                    int end = token.indexOf(' ', start);
                    end = end == -1 ? token.length() : end + 1;
                    String word = token.substring(start, end);
                    int w = f.stringWidth(word);
                    // Breaks only when the line already has content, so a word wider than the page
                    // sits alone on its line.
                    if (x > 0 && x + w > width)
                    {
                        y += lineH;
                        lines.addElement(line);
                        line = new Vector();
                        x = 0;
                        lineH = PageCache.rowHeight;
                        // A lone space that would start the new line is dropped.
                        if (word.equals(" ")) { start = end; continue; }
                    }
                    Run last = line.isEmpty() ? null : (Run)line.lastElement();
                    // Text with the same colour, weight and link as the Run before it joins that
                    // Run, keeping Runs few.
                    if (last != null && last.src == null && last.color == color && last.bold == strong && last.link == link)
                    {
                        last.text += word;
                        last.w += w;
                    }
                    else
                        line.addElement(new Run(x, y, w, f.getHeight(), word, null, color, strong, link));
                    x += w;
                    pageWidth = Math.max(pageWidth, x);
                    start = end;
                }
                continue;
            }
            // Element 0 is the tag name and the rest are words of the form key=value, as value
            // reads them.
            Vector tag = Resources.parseAttributes(token);
            String name = ((String)tag.elementAt(0)).toLowerCase();
            if (name.equals("title") || name.equals("/title"))
                inTitle = name.equals("title");
            else if (name.equals("b"))
                strong = true;
            else if (name.equals("/b"))
                strong = false;
            else if (name.equals("font"))
                color = Resources.parseColor(value(tag, "color"));
            else if (name.equals("/font"))
                color = -1;
            else if (name.equals("a"))
            {
                href = value(tag, "href");
                // links.size() is the index this link will take when its closing tag adds it.
                link = links.size();
                linkText = new StringBuffer();
            }
            else if (name.equals("/a") && link >= 0)
            {
                links.addElement(new Attribute(1, 0, href, linkText.toString().trim()));
                link = -1;
                linkText = null;
            }
            else if (name.equals("img"))
            {
                String src = Resources.buildUrl(value(tag, "src"), null);
                Attribute entry = cache == null ? null : cache.getEntry(src);
                // A cached image gives its real size; otherwise the width and height attributes,
                // falling back to lineH.
                int w = entry != null && entry.image != null ? entry.image.getWidth() : number(value(tag, "width"), lineH);
                int h = entry != null && entry.image != null ? entry.image.getHeight() : number(value(tag, "height"), lineH);
                // A source missing from the cache is queued only once in pending.
                if (entry == null && !pending.contains(src)) pending.addElement(src);
                if (linkText != null && value(tag, "alt") != null) linkText.append(value(tag, "alt"));
                if (x > 0 && x + w > width)
                {
                    y += lineH;
                    lines.addElement(line);
                    line = new Vector();
                    x = 0;
                    lineH = PageCache.rowHeight;
                }
                line.addElement(new Run(x, y, w, h, value(tag, "alt"), src, color, strong, link));
                x += w;
                // The line grows to the image height plus 2, so the next line starts below it.
                lineH = Math.max(lineH, h + 2);
                pageWidth = Math.max(pageWidth, x);
            }
            else if (name.equals("br") || (name.equals("p") || name.equals("/p")) && x > 0)
            {
                y += lineH;
                lines.addElement(line);
                line = new Vector();
                x = 0;
                lineH = PageCache.rowHeight;
            }
        }
        // The last line has no break after it, so it is added here.
        if (!line.isEmpty())
        {
            lines.addElement(line);
            y += lineH;
        }
        pageHeight = y;
        // Spans start as top MAX_VALUE and bottom 0, so the first Run of a link sets both; a link
        // with no Runs keeps a top that no view reaches.
        for (int i = 0; i < links.size(); i++)
            spans.addElement(new int[] {Integer.MAX_VALUE, 0});
        for (int i = 0; i < lines.size(); i++)
        {
            Vector l = (Vector)lines.elementAt(i);
            for (int j = 0; j < l.size(); j++)
            {
                Run r = (Run)l.elementAt(j);
                if (r.link < 0 || r.link >= links.size()) continue;
                int[] span = (int[])spans.elementAt(r.link);
                span[0] = Math.min(span[0], r.y);
                span[1] = Math.max(span[1], r.y + r.h);
            }
        }
    }

    private static String value(Vector tag, String key)
    {
        for (int i = 1; i < tag.size(); i++)
        {
            String word = (String)tag.elementAt(i);
            // The key is matched case-insensitively, and the value keeps its case.
            if (word.toLowerCase().startsWith(key + "="))
            {
                word = word.substring(key.length() + 1);
                // Strips one character from each end when quoted, e.g. href="a.html" gives a.html;
                // the length check guards a lone quote.
                if ((word.startsWith("\"") || word.startsWith("'")) && word.length() > 1)
                    word = word.substring(1, word.length() - 1);
                return word;
            }
        }
        return null;
    }

    private static int number(String text, int otherwise)
    {
        // A missing (null) or malformed number gives otherwise.
        try { return Integer.parseInt(text); } catch (Exception e) { return otherwise; }
    }

    /** Back to the top, focus on the first link that shows there. */
    public final synchronized void prepare()
    {
        scrollX = 0;
        scrollY = 0;
        cancelled = false;
        focus = -1;
        // The first link gets focus only if it starts inside the first screen.
        if (links.size() > 0 && top(0) < viewHeight()) focus = 0;
        current = focus < 0 ? null : (Attribute)links.elementAt(focus);
    }

    private int top(int link)    { return ((int[])spans.elementAt(link))[0]; }
    private int bottom(int link) { return ((int[])spans.elementAt(link))[1]; }
    private int viewHeight()     { return PageCache.contentHeight - 4; }

    private void setFocus(int link)
    {
        focus = link;
        current = (Attribute)links.elementAt(link);
        // Scrolls until the link's bottom shows, but not past its top, e.g. view 100, link 150 to
        // 180 from 0 gives min(150, 80) = 80.
        if (bottom(link) > scrollY + viewHeight())
            scrollY = Math.min(top(link), bottom(link) - viewHeight());
        if (top(link) < scrollY)
            scrollY = top(link);
    }

    private void scrollTo(int y)
    {
        // The max is taken last, so a page shorter than the view stays at 0.
        scrollY = Math.max(0, Math.min(y, pageHeight - viewHeight()));
    }

    public final synchronized void scrollDown()
    {
        // In screen mode the keys move the field selection instead of scrolling.
        if (pending == null)
        {
            if (selected < fields.size() - 1) selected++;
            return;
        }
        int next = focus + 1;
        // When the next link already shows, focus moves to it without scrolling.
        if (next < links.size() && top(next) < scrollY + viewHeight())
        {
            setFocus(next);
            return;
        }
        // Otherwise the page scrolls one step, and focus moves only if that step brought the next
        // link into view.
        scrollTo(scrollY + PageCache.scrollStep);
        if (next < links.size() && top(next) < scrollY + viewHeight())
            setFocus(next);
    }

    public final synchronized void scrollUp()
    {
        if (pending == null)
        {
            if (selected > 0) selected--;
            return;
        }
        int previous = focus - 1;
        // A previous link whose bottom lies below scrollY still shows, so focus moves back to it.
        if (previous >= 0 && bottom(previous) > scrollY)
        {
            setFocus(previous);
            return;
        }
        scrollTo(scrollY - PageCache.scrollStep);
        if (previous >= 0 && bottom(previous) > scrollY)
            setFocus(previous);
    }

    public final synchronized void pageDown()
    {
        scrollTo(scrollY + PageCache.linesPerPage * PageCache.rowHeight);
        // Focus moves to the first link whose top is in view and stays unchanged if there is none.
        focusVisible();
    }

    public final synchronized void pageUp()
    {
        scrollTo(scrollY - PageCache.linesPerPage * PageCache.rowHeight);
        focusVisible();
    }

    private void focusVisible()
    {
        for (int i = 0; i < links.size(); i++)
            if (top(i) >= scrollY && top(i) < scrollY + viewHeight())
            {
                focus = i;
                current = (Attribute)links.elementAt(i);
                return;
            }
    }

    public final synchronized void scrollRight()
    {
        // Clamps at both ends, e.g. pageWidth 300 and contentWidth 200 allow scrollX up to 100.
        scrollX = Math.max(0, Math.min(scrollX + PageCache.horizontalStep, pageWidth - PageCache.contentWidth));
    }

    public final synchronized void scrollLeft()
    {
        scrollX = Math.max(0, scrollX - PageCache.horizontalStep);
    }

    /** Focuses the link with that address. */
    public final synchronized void focusLink(String address)
    {
        for (int i = 0; i < links.size(); i++)
            if (address.equals(((Attribute)links.elementAt(i)).value))
            {
                setFocus(i);
                return;
            }
    }

    public final synchronized String[] getLinks()
    {
        String[] result = new String[links.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = ((Attribute)links.elementAt(i)).value;
        return result;
    }

    public final int getCount()
    {
        return links.size();
    }

    public final synchronized void paint(Graphics g)
    {
        int w = MainCanvas.canvasWidth;
        int top = MainCanvas.tabBarHeight;
        int left = 4 - scrollX;
        // left and y0 turn page coordinates into screen coordinates by taking off the scroll.
        int y0 = top + 4 - scrollY;
        boolean loading = false;

        Resources.drawButtonFrame(g, 0, top, 2, w, MainCanvas.canvasHeight - top, false, false);
        g.setFont(MainCanvas.labelFont);
        if (!ready)
        {
            g.setColor(Resources.getRecordInt(48));
            g.drawString(Resources.getString(238), w/2, top + PageCache.contentHeight/2, Graphics.TOP|Graphics.HCENTER);
        }
        else
            for (int i = 0; i < lines.size(); i++)
            {
                Vector line = (Vector)lines.elementAt(i);
                for (int j = 0; j < line.size(); j++)
                {
                    Run r = (Run)line.elementAt(j);
                    Attribute entry = r.src == null || cache == null ? null : cache.getEntry(r.src);
                    // Checked before the visibility test, so an uncached image anywhere on the
                    // page counts as loading.
                    loading |= r.src != null && entry == null;
                    // Skips Runs that lie wholly above or below the screen.
                    if (y0 + r.y > MainCanvas.canvasHeight || y0 + r.y + r.h < top) continue;
                    if (r.link >= 0 && r.link == focus)
                        Resources.drawFilledBevel(g, left + r.x - 1, left + r.x + r.w, y0 + r.y - 1, y0 + r.y + r.h,
                            Resources.getRecordInt(66), Resources.getRecordInt(67), Resources.getRecordInt(68));
                    if (r.src != null)
                    {
                        Image image = entry == null ? null : entry.image;
                        if (image != null)
                            g.drawImage(image, left + r.x, y0 + r.y, Graphics.TOP|Graphics.LEFT);
                        else
                        {
                            g.setColor(Resources.getRecordInt(48));
                            // While the image is missing, a frame of its laid-out size holds its
                            // place.
                            g.drawRect(left + r.x, y0 + r.y, r.w - 1, r.h - 1);
                        }
                        continue;
                    }
                    g.setFont(r.bold ? MainCanvas.boldFont : MainCanvas.labelFont);
                    g.setColor(r.link >= 0 && r.link == focus ? Resources.getRecordInt(83)
                        : r.color != -1 ? r.color : Resources.getRecordInt(r.link >= 0 ? 48 : 47));
                    g.drawString(r.text, left + r.x, y0 + r.y, Graphics.TOP|Graphics.LEFT);
                    if (r.link >= 0)
                        g.drawLine(left + r.x, y0 + r.y + r.h - 1, left + r.x + r.w - 1, y0 + r.y + r.h - 1);
                }
            }
        if (scrollY > 0)
            Resources.drawUpArrow(g, w - 16, top + 4);
        if (scrollY + viewHeight() < pageHeight)
            Resources.drawDownArrow(g, w - 16, MainCanvas.canvasHeight - 16);
        Resources.drawCorners(g, 0, top, 2, w, MainCanvas.canvasHeight - top);
        // Set only by a paint of a ready page where no image Run lacks a cache entry and pending
        // is empty; prepare clears it.
        if (ready && !loading && pending.isEmpty()) cancelled = true;
    }

    /** One piece of a laid-out line: text or an image, at page coordinates. */
    static final class Run
    {
        /**
         * x and y are the top-left in page pixels; link is an index into links or -1.
         */
        int x, y, w, h, color, link;
        boolean bold;
        String text, src;

        Run(int x, int y, int w, int h, String text, String src, int color, boolean bold, int link)
        {
            this.x = x; this.y = y; this.w = w; this.h = h;
            // src is null for a text Run; for an image Run, text holds the alt text.
            this.text = text; this.src = src; this.color = color; this.bold = bold; this.link = link;
        }
    }
}
