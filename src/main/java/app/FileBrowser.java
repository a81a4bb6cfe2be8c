/*
 * Browses the device file system on its own thread and shows a chosen image that can be scrolled
 * in both directions. Key handlers run on the caller's thread and change the selection, the scroll
 * offsets or the mode under this object's lock; openSelected also sets state and calls notify. The
 * run loop carries out the command in state (list the roots, list a folder, load an image), sets
 * it back to -1 and asks the owner to repaint. paint reads items, selected and the image under the
 * same lock, and pathStack records the opened folders so the parent entry can climb back.
 */
package app;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Resources;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileBrowser extends joe.Thread
{

    private MainCanvas owner;
    /**
     * Added to the owner's line height to give topMargin, and used when placing the list scroll
     * arrows.
     */
    private final int padding = 6;
    /**
     * Row colours of the title bar, rebuilt on each drawTitleBar call with one entry per pixel row
     * of lineHeight.
     */
    private int[] gradient;
    private int topMargin;    //top of area (+ padding)
    private int lineHeight;    //standard list item height
    /**
     * Height of the highlighted centre row: large font height plus 4, so the bevel is taller than
     * the neighbouring rows spaced at lineHeight.
     */
    private int itemHeight;
    /**
     * Canvas width less one lineHeight; bounds the bevel, the truncated labels and the visible
     * width used for horizontal image scrolling.
     */
    private int textWidth;    //space for text

    private String   path;
    /**
     * Attribute entries of the listing on screen; each read and each change, by the run thread,
     * paint or the key methods, happens under this object's lock.
     */
    private Vector   items;
    /**
     * Folder paths from the root downward, with the shown folder last. LIST_ROOTS empties it, so
     * right after a root is opened it holds exactly one element, and LIST_FOLDER uses that count
     * to make the parent entry lead back to the roots.
     */
    private Vector   pathStack;
    private int      selected;
    private int      scrollX;       //x-coordinate of left-most pixel
    private int      scrollY;       //y-coordinate of top-most pixel
    private Image    image;         //selected image, if any
    /**
     * Bytes of the loaded image, set only after image has been built and cleared after a failed
     * load, which makes paint show status instead.
     */
    public  byte[]   imageData;
    /**
     * Text paint shows in SHOW mode while imageData is null: the initial resource string, or the
     * message from the last failed load.
     */
    public  String   status;
    private static final int BROWSE      = 0;
    private static final int SHOW   = 1;
    /**
     * Commands for state; LIST_ROOTS equals 0, the default value of an int field, so a newly
     * started thread lists the roots first.
     */
    private static final int LIST_ROOTS  = 0;
    private static final int LIST_FOLDER   = 1;
    private static final int LOAD_IMAGE  = 2;
    //---------------------------------------------------------------
    public FileBrowser(MainCanvas caller)  //constructor
    {
	    owner  = caller;
	    // Row spacing of the plain list entries and the height of the title bar, taken from the
	    // shared graphics context's current font.
	    lineHeight   = MainCanvas.gfx.getFont().getHeight();
	    // Used only as the top of the corner frame drawn at the end of paint.
	    topMargin   = MainCanvas.lineHeight+padding;
	    itemHeight   = MainCanvas.largeFont.getHeight()+4;
	    textWidth    = MainCanvas.canvasWidth-lineHeight;

        mode = BROWSE;
        status = Resources.getString(238);
        items = new Vector();
        pathStack = new Vector();
    }

    // state for this thread, point to next command
    public int mode;     /* 0 - browse list, 1 - show image */
    /**
     * Next command for run(): one of the LIST_ or LOAD_ constants, or -1 when idle. openSelected
     * writes it under the lock, and run resets it once the command has finished.
     */
    public int state;


    public final void moveUp()    //move selection/scroll up one row
    {
	    synchronized (this)
	    {
            if (mode == BROWSE)
            {
                if (selected > 0) selected--;
            }
            else
                if (mode == SHOW)
                {
                    // Steps of 20 pixels, clamped at 0: from scrollY 35 the next calls give 15 and
                    // then 0.
                    if (scrollY > 0)
                        if (scrollY <= 20) scrollY   = 0;
                        else                scrollY -= 20;
                }
	    }
    }
    //--------------------------------------------------------------------
    public final void moveDown()    //move selection/scroll down one row
    {
	    synchronized (this)
	    {
            if (mode == BROWSE)
            {
                // Stops at the last entry; with an empty list items.size()-1 is -1, so nothing
                // changes.
                if (selected < items.size()-1) selected++;
            }
            else
                if (mode == SHOW)
                {
                    // a is the first image row below the visible area, which is canvasHeight minus
                    // two lineHeights tall. Example: canvasHeight 320, lineHeight 20 and scrollY
                    // 190 give a = 470; a 500-pixel image has 30 rows left, so scrollY gains 20,
                    // and on the next call 10 rows remain and it gains only 10, ending exactly at
                    // the bottom.
                    int a = scrollY+MainCanvas.canvasHeight-lineHeight * 2;

                    if (image != null && image.getHeight() > a)
                        if (image.getHeight()-a < 20)
                            scrollY += image.getHeight()-a;
                        else
                            scrollY += 20;
                }
	    }
    }
    //--------------------------------------------------------------------
    public final void openSelected()  //open selected entry
    {
	    synchronized(this)
	    {
            // An empty list shows a dialog and repaints but sets no command, so the worker is not
            // woken.
            if (items.size() == 0)  //skip if list empty
            {
		        owner.pushDialog(Resources.getString(316),43, Resources.getString(152), MainCanvas.screenId, 1, -1);
		        owner.requestRepaint(Integer.MAX_VALUE);
		        return;
            }
            else    //open selected folder or image
            {
                // The entry's kind picks the command. Kinds other than these three (for example
                // the plain file kinds from matchIcon) leave state unchanged, although notify
                // still runs.
                switch (((Attribute)items.elementAt(selected)).kind)
                {
                    case 32:    //root or folder
                        path = ((Attribute)items.elementAt(selected)).value;
                        pathStack.addElement(path);
                        state = LIST_FOLDER;
                        break;

                    case 36:    //parent entry
                        // A null value marks the parent entry shown inside a root folder, so going
                        // up lists the roots again.
                        if (((Attribute)items.elementAt(selected)).value == null)
                        {
                            state = LIST_ROOTS;
                        }
                        else
                        {
                            // Drops the current folder and reopens the one beneath it on the
                            // stack.
                            pathStack.removeElementAt(pathStack.size()-1);
                            path = pathStack.elementAt(pathStack.size()-1).toString();
                            state = LIST_FOLDER;
                        }
                        break;

                    case 33:    //image
                        // The mode switches before the load, so paint shows status while imageData
                        // is null and the scroll keys act on the image view.
                        mode = SHOW;
                        state = LOAD_IMAGE;
                        path = ((Attribute)items.elementAt(selected)).value;
                        break;
                }
            }

            try
            {
                // notify needs this object's monitor, held here; it wakes the run loop from its
                // timed wait, so the command starts without waiting out the 30-second timeout.
                notify();
            }
            catch(Exception e){}
        }
    }
    //------------------------------------------------------------
    private static int matchIcon(String name)    //icon kind for a file name
    {
        // Matching uses the lower-cased name, so "Photo.PNG" gives the image kind 33, "music/"
        // gives 32 and "notes.txt" falls through to 35; a trailing slash is tested first.
        String lower = name.toLowerCase();

        if (lower.endsWith("/")) return 32;
        if (lower.endsWith(".mp3")) return 34;
        if (lower.endsWith(".gif") || lower.endsWith(".jpeg") || lower.endsWith(".jpg") || lower.endsWith(".png")) return 33;
        if (lower.endsWith("...")) return 36;
        return 35;
    }
    //------------------------------------------------------------
    public final void run()
    {
        // Each pass runs one command or waits, then requests a repaint, so the screen catches up
        // after every command, every wake-up and every 30-second timeout.
        for(;;)     //loaded as thread
	    {
		    switch(state)
		    {
            case LIST_FOLDER:
                {
                    FileConnection fc = null;
                    String        url = path;

                    try {

                        // path holds the location without the scheme, so the prefix is added here;
                        // the connection is read-only.
                        fc = (FileConnection)Connector.open("file:///"+url,Connector.READ);

                        // The listing is requested before the lock is taken, so slow file system
                        // calls do not block paint or the keys; only the rebuild of items holds
                        // the lock.
                        Enumeration e = fc.list();

                        synchronized (this)   // paint and the keys read the list and the selection
                        {
                            // Selection returns to index 0, which is always the parent entry added
                            // next.
                            selected = 0;
                            items.removeAllElements();

                            // When more than one folder is stacked, the parent entry carries the
                            // current top path. openSelected only tests it for null and then pops
                            // to the folder below. With just the root stacked the value is null,
                            // which leads back to the roots.
                            if (pathStack.size() != 1)
                                items.addElement(new Attribute(36, 0, pathStack.elementAt(pathStack.size()-1).toString(), "..."));
                            else
                                items.addElement(new Attribute(36, 0, null, "..."));

                            while(e.hasMoreElements())
                            {
                                String name = (String) e.nextElement();

                                // Child path is the folder path plus the listed name; folder names
                                // from FileConnection.list end in a slash, so deeper paths join
                                // without an extra separator.
                                items.addElement(new Attribute(matchIcon(name), 0, (url + name), name));
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        // If the open or the listing fails before the lock, items still holds the
                        // previous listing, because it is cleared only inside the lock.
                        owner.pushDialog(e.toString() , MainCanvas.mode, Resources.getString(120), MainCanvas.screenId, 2, -1);
                    }
                    finally
                    {
                        if (fc != null) try {fc.close();} catch(Exception e){}
                    }
                    // Set after the finally block, so a failed listing also ends the command and
                    // the loop goes back to waiting.
                    state = -1; 
		        }
                break;

            case LIST_ROOTS:
                // With the stack empty, the next root opened becomes its only element.
                pathStack.removeAllElements();
                try {
                    Enumeration roots = FileSystemRegistry.listRoots();

                    synchronized (this)
                    {
                        items.removeAllElements();

                        while (roots.hasMoreElements())
                        {
                            String root = (String) roots.nextElement();

                            if (root.length() < 5)
                                items.addElement(new Attribute(32, 0, root, root));
                        }
                    }
                }
                catch(SecurityException se) {
                    // A platform refusal of access gets its own message; any other failure gets a
                    // general one.
                    owner.pushDialog(Resources.getString(25), MainCanvas.mode, Resources.getString(120), MainCanvas.screenId, 2, -1);
                }
                catch (Exception e){
                    owner.pushDialog(Resources.getString(316), MainCanvas.mode, Resources.getString(120), MainCanvas.screenId, 2, -1);
                }
                state = -1;
		        break;

            case LOAD_IMAGE:
                {
                    FileConnection connection = null;
                    InputStream    input      = null;

                    String         address    = path;
                    int bytesRead;

                    try
                    {
                        connection = (FileConnection)
                            Connector.open("file:///"+address, Connector.READ);                      

                        // Files larger than 153600 bytes are refused before any read; the thrown
                        // message becomes status through the catch below.
                        int length = (int)connection.fileSize();
                        if (length > 153600) 
                            throw new Exception(Resources.getString(125));
                    
                        input = connection.openInputStream();
                        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

                        // Reads one byte per call into a growing buffer, so the whole file is in
                        // memory before decoding.
                        while ((bytesRead = input.read()) != -1)
                        {
                            dataStream.write(bytesRead);
                        }
                        byte[] data = dataStream.toByteArray();
                        // createImage throws on data it cannot decode, which sends control to the
                        // catch, where imageData is cleared and the message is kept.
                        image = Image.createImage(data, 0, data.length);
                        imageData = data;   // last: paint shows the image once imageData is set
                    }
                    catch (Exception e1){
                        imageData = null;
                        // Some exceptions carry no message, so the exception's own string is the
                        // fallback.
                        status = e1.getMessage() != null ? e1.getMessage() : e1.toString();
                    }
                    finally{
                        if (connection != null)
                            try{connection.close();}catch(Exception e1){}
                        if (input != null)
                            try{input.close();}catch(Exception e1){}
                    }
                }
                state=-1;
                // Each load, failed or not, starts the view at the image's top-left corner.
                scrollX   = scrollY=0;
                break;

            default:
                // wait needs the monitor; the 30-second timeout makes the loop repaint now and
                // then even without commands.
                synchronized(this)
                {
                    try
                    {
                        if (state == -1)   // else a command came since the switch read it
                            wait(30000);
                    }
                    catch(Exception e){}
                }
            }
	
            // Runs after every pass, including waits that end without a command.
            owner.requestRepaint(Integer.MAX_VALUE);
	    }
    }
    //----------------------------------------------------------------------
    public final synchronized void paint(Graphics g)
    {
	    // The frame and clip keep all later drawing 2 pixels inside the canvas edge.
	    Resources.drawButtonFrame(g, 0, 0, 2, MainCanvas.canvasWidth, MainCanvas.canvasHeight, false, false);
        g.setClip(2, 2, MainCanvas.canvasWidth-4, MainCanvas.canvasHeight-4);
        g.setColor(Resources.getRecordInt(47));


        // With no items, neither the list nor its title bar is drawn, only the frame and the
        // corners.
        if (mode == BROWSE && items.size() > 0)   /*
	     * show the current and immediately
	     * surrounding items
	     */
	    {
            int i;
            // The selected entry sits in a bevel centred vertically, and the other entries are
            // drawn above and below it at lineHeight spacing.
            int y = MainCanvas.canvasHeight/2-itemHeight/2;

            Resources.drawFilledBevel(g, 2, textWidth+2, y, (y+itemHeight),
                                      Resources.getRecordInt(66),
                                      Resources.getRecordInt(67),
                                      Resources.getRecordInt(68));
            Resources.drawIcon(g, ((Attribute)items.elementAt(selected)).kind, 4, MainCanvas.canvasHeight/2-6, Graphics.TOP|Graphics.LEFT);
            g.setFont(MainCanvas.largeFont);
            g.setColor(Resources.getRecordInt(83));    //for selected
            // Labels are cut to textWidth less 20, matching the text start at x 20 after the icon
            // at x 4.
            g.drawString(Resources.truncateText(((Attribute)items.elementAt(selected)).label, textWidth-8-12, g), 20,
            MainCanvas.canvasHeight/2-g.getFont().getHeight()/2, Graphics.TOP|Graphics.LEFT);
            g.setFont(MainCanvas.gfx.getFont());

            if (selected > 0)    //draw upper items
            {
                // Upper rows start one lineHeight above the bevel and move upward from the nearest
                // neighbour, and the loop ends after drawing a row at y ≤ lineHeight. Example:
                // canvasHeight 320, itemHeight 24 and lineHeight 20 put the bevel top at 148 and
                // rows at 128, 108 … 8; after the row at 8 the loop stops.
                y -= lineHeight;
                for(i=selected-1; i>=0; i--)
                {
                    Resources.drawIcon(g, ((Attribute)items.elementAt(i)).kind, 4, y, Graphics.TOP|Graphics.LEFT);
                    g.setColor(Resources.getRecordInt(84));
                    g.drawString(Resources.truncateText(((Attribute)items.elementAt(i)).label, textWidth-8-12, g), 20, y, Graphics.TOP|Graphics.LEFT);

                    if (y <= lineHeight) break;
                    else y -= lineHeight;
                }

                // Arrows appear only when there are entries above, or below, the selection.
                Resources.drawUpArrow(g, MainCanvas.canvasWidth-(lineHeight/2+padding-2), MainCanvas.canvasHeight/2-itemHeight/2-4);
            }

            // Lower rows start right under the bevel and end after the first row at or beyond
            // canvasHeight - lineHeight.
            y = MainCanvas.canvasHeight/2+itemHeight/2;

            if (selected < items.size()-1)    //draw lower items
            {
                for(i=selected+1; i<items.size(); i++)
                {
                    Resources.drawIcon(g, ((Attribute)items.elementAt(i)).kind, 4, y, Graphics.TOP|Graphics.LEFT);
                    g.setColor(Resources.getRecordInt(84));
                    g.drawString(Resources.truncateText(((Attribute)items.elementAt(i)).label, textWidth-8-12, g), 20, y, Graphics.TOP|Graphics.LEFT);

                    if (y >= MainCanvas.canvasHeight-lineHeight) break;
                    else y += lineHeight;
                }

                Resources.drawDownArrow(g, MainCanvas.canvasWidth-(lineHeight/2+padding-2), MainCanvas.canvasHeight / 2+itemHeight/2+4);
		    }
		    // Drawn after the rows, so the gradient bar covers any row painted into the top band.
		    drawTitleBar(g, Resources.getString(280));   
        }
        else if (mode == SHOW)  //display selected image, if any
        {
            if (imageData == null)
            {
                g.setColor(Resources.getRecordInt(48));

		        g.drawString(status, MainCanvas.canvasWidth/2,
		        MainCanvas.canvasHeight/2-(g.getFont().getHeight()+4)/2, Graphics.TOP|Graphics.HCENTER);
		    }
            else
            {
	            // The image is drawn shifted by the scroll offsets, with its top at lineHeight, so
	            // the title bar drawn next does not hide row 0 at scrollY 0.
	            g.drawImage(image, -scrollX, lineHeight - scrollY,
		        Graphics.TOP|Graphics.LEFT);
            }

	        drawTitleBar(g, Resources.getString(292));

            // The four markers show where more image lies; the lower and right ones use the same
            // bounds that moveDown and scrollRight test.
            if (imageData != null)
            {
                if (scrollY != 0)
                    Resources.drawUpArrow(g, textWidth+lineHeight/2,
                    lineHeight+4);
                if (scrollY+MainCanvas.canvasHeight-lineHeight*2 <
                    image.getHeight())
                    Resources.drawDownArrow(g, MainCanvas.canvasWidth-lineHeight/2,
                    MainCanvas.canvasHeight-lineHeight*2);
                if (scrollX > 0)
                    Resources.drawCheckbox(g, true, 2,
                    MainCanvas.canvasHeight-lineHeight*2+6);
                if (scrollX+textWidth < image.getWidth())
                    Resources.drawRadio(g, true, textWidth,
                    MainCanvas.canvasHeight-lineHeight*2+6);
            }
        }
        // Corners start at topMargin, which is the owner's line height plus padding.
        Resources.drawCorners(g, 0, topMargin, 2, MainCanvas.canvasWidth, MainCanvas.canvasHeight - topMargin);
    } //--------------------------------------------------------------------------------

    private void drawTitleBar(Graphics g, String caption)
    {
        // One colour per pixel row blends the two record colours over lineHeight rows, and each
        // row is drawn as a full-width line.
        gradient = Resources.interpolateColors(Resources.getRecordInt(62),
                                          Resources.getRecordInt(63), lineHeight);
	    for (int i = 0; i < lineHeight; i++)
	    {
		    g.setColor(gradient[i]);
		    g.drawLine(0, i, MainCanvas.canvasWidth+1, i);
	   }

        // The caption is centred horizontally and vertically within the lineHeight-tall bar, in
        // the small proportional font.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,Font.SIZE_SMALL));
        g.setColor(Resources.getRecordInt(64));
		g.drawString(caption, MainCanvas.canvasWidth/2, lineHeight /2-MainCanvas.getLineHeight(g)/2, Graphics.TOP|Graphics.HCENTER);
    }

    //-------------------------------------------------------------------
    public final boolean scrollLeft()    //scroll left in image
    {
	    synchronized(this)
	    {
	        // Returns true only when the offset changed, so the caller can tell whether the key
	        // was used; steps of 20 clamp at 0.
	        if (mode == SHOW && scrollX > 0)
	        {
		        if (scrollX <= 20) scrollX = 0;
		        else                scrollX -= 20;

		        return true;
            }
        }
	    return false;
    }
    //-----------------------------------------------------------------------------
    public final boolean scrollRight()    //scroll right within image
    {
	    synchronized(this)
	    {
	        if (mode == SHOW &&
		        image != null && scrollX+textWidth < image.getWidth())
	        {
		        // Steps 20 pixels but never past the point where the image's right edge meets
		        // textWidth. Example: width 300, textWidth 220 and scrollX 70 leave 10 pixels, so
		        // scrollX becomes 80 and the next call returns false.
		        if (image.getWidth()-scrollX-textWidth <= 20)
		            scrollX += image.getWidth()-scrollX-textWidth;
		        else
		            scrollX += 20;

		    return true;
	        }
        }

	    return false;
    }
}
