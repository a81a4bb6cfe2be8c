/*
 * Holds the browser's current page, a history of visited page keys and a bounded cache of parsed
 * pages and decoded images, and runs a thread that keeps a loading page repainted. navigate either
 * reuses a cached page or creates a new one and asks the fetcher for it, while putPageData and
 * putImage turn fetched bytes into cache entries. Pages and images share one Hashtable, and
 * cacheKeys orders their keys from least to most recently used so trimCache can drop the oldest
 * past 100. Scroll and query calls are passed on to the current page only once it reports ready.
 */
package app;

import com.quavovia.Roshan.ChatSender;
import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Resources;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageCache extends joe.Thread
{
    /**
     * Height of a line
     */
    public static int lineHeight;
    /**
     * Width of content area
     */
    public static int contentWidth;
    /**
     * Height of content area
     */
    public static int contentHeight;
    /**
     * Number of lines that fit into a page <BR>
     */
    public static int linesPerPage;

    public static int scrollOffset;

    public static int scrollStep;

    public static int rowHeight;    

    public static int horizontalStep;

    private ChatSender fetcher;

    private MainCanvas screen;

    /**
     * Maps makeKey keys to Form2 pages and image urls to Attribute entries.
     */
    private Hashtable cache;

    /**
     * Keys in access order, oldest first; trackKey moves a key to the end and trimCache drops keys
     * from the front.
     */
    private Vector cacheKeys;

    /**
     * Page keys in visit order, never with two equal keys in a row; goBack removes entries from
     * the end.
     */
    public Vector history;

    /**
     * Set by a background navigate: true when the page was already cached.
     */
    public boolean loaded;

    public Form2 currentPage;

    /**
     * URLs collected from prefetch tags of the current page
     */
    public Vector prefetchUrls;
    
    public boolean ready;

    static
    {
        Static.regClass(1);
        cinitclone();
    }
    
    public PageCache(MainCanvas screen, ChatSender fetcher)
    {
        // The content area leaves 4 pixels at each side and sits below the tab bar. These metrics
        // are static, so each new instance recomputes them for all code that reads them.
        contentWidth = MainCanvas.canvasWidth-4-4;
        contentHeight = MainCanvas.canvasHeight-MainCanvas.tabBarHeight-4;
        rowHeight = MainCanvas.labelFont.getHeight()+2;
        lineHeight = rowHeight;
        horizontalStep = 28;
        // Example: contentHeight 300 gives scrollStep 300/5*3 = 180 and scrollOffset 120.
        scrollStep = contentHeight/5*3;
        scrollOffset = contentHeight/5*2;
        // Lines that fit below one reserved line: contentHeight 300 and rowHeight 14 give
        // (300-14)/14 = 20.
        linesPerPage = (contentHeight-lineHeight)/rowHeight;
        history = new Vector();
        cache = new Hashtable();
        cacheKeys = new Vector();
        prefetchUrls = new Vector();
        this.screen = screen;
        this.fetcher = fetcher;

        // The thread starts as soon as the cache exists and waits until a page is being shown.
        start();
    }

    //--------------------------------------------------------------
    public final void run()
    {
        for(;;)
        {
            // Polls every 500 ms while screenId is 48 and the current page is not cancelled;
            // reload on a ready page sets cancelled, which ends the polling.
            if (MainCanvas.screenId == 48 && currentPage != null && !currentPage.cancelled)
            {
                try { sleep(500); } catch(Exception e){}
                screen.itemList.hasPendingAction();    // asks for the page's next missing image
                screen.requestRepaint(128);
            }
            else
            {
                synchronized(this)
                {
                    // tested again under the lock, or a navigate's notify between the two would be lost
                    if (MainCanvas.screenId != 48 || currentPage == null || currentPage.cancelled)
                        try { wait(); } catch(Exception e){}
                }
            }
        }
    }
    //------------------------------- Returns previous page if any
    public final String goBack()
    {
	    // The first entry is kept: with one or no entries, null is returned and nothing is
	    // removed. Otherwise the current key is dropped and the new last key, which may carry
	    // makeKey's P prefix, is returned.
	    synchronized (history)
	    {
            if (history.size() > 1)
            {
                history.removeElementAt(history.size()-1);
                return history.lastElement().toString();
            }
            else{
		        return null;
            }
	    }
    } //-----------------------------------------------------------------------

    public final void reload()
    {
        synchronized (this)
        {
	        // A page that is not ready is requested again through ChatSender. A ready page is
	        // instead marked cancelled and complete, with its queue and the prefetch list cleared,
	        // which stops the run loop's polling.
	        if (currentPage != null && !currentPage.cancelled)
	        {
                if (!currentPage.ready){
                    ChatSender.fetchPage(currentPage.url, currentPage.ref, 0xCE, 0, this);
                }
                else
                {
                    currentPage.cancelled = true;
                    currentPage.renderComplete = true;
                    currentPage.pending.removeAllElements();
                    prefetchUrls.removeAllElements();
                }
	        }
	    }
    } //----------------------------------------------------------------------

    public final void refresh()
    {
	    synchronized (this)
	    {
            if (currentPage != null)
            {
                // Removing the cached copy first makes the navigate below miss the cache and fetch
                // the page again; navigate's trackKey then moves the key to the end of cacheKeys.
                String key = makeKey(currentPage.url, currentPage.ref);    //delete cached version
                if (cache.containsKey(key)) cache.remove(key);

                navigate(currentPage.url, currentPage.ref, false, true);
            }
        }
    }
    //--------------------------
    public final void open(String address)
    {
	    synchronized (this)
	    {
	        // Only a ready page moves its focus to the link with this address; otherwise the call
	        // does nothing.
	        if (isReady())
		        currentPage.focusLink(address);
	   }
    }
    //-----------------------------------------
    public final void navigate(String url, String ref, boolean background, boolean useCache)
    {
	    Form2 cachedPage;

	    if (!background)
	    {
            // A foreground visit starts a new prefetch list, which collectPrefetch fills only when
            // the page came from the cache.
            prefetchUrls = null;
            prefetchUrls = new Vector();
             
            // With useCache true, findPage checks expiry and prepares the cached page; with false
            // it returns any cached copy unchanged.
            if ((cachedPage = findPage(url, ref, useCache)) != null)
            {
                currentPage = cachedPage;
                screen.refreshView();

                // processQueue and collectPrefetch both read currentPage, so they run only after
                // the assignment above.
                processQueue();        //start fetching resources
                collectPrefetch();
            }
            else
            {
                currentPage = new Form2(screen, this, url, ref);
                // The new page becomes current at once, so putPageData can tell its data apart
                // from background pages by key.
                fetcher.openPage(1, url, ref, null, this);
            }

	        // Wakes the run thread, which may be waiting because no page was current.
	        synchronized(this)
	        {
		        try { notify(); } catch(Exception e){}
	        }

            // append unless last same url
            String key = makeKey(url, ref);

            // Example: visiting a, a, b leaves history [a, b].
            if (history.size() == 0)
            {
                history.addElement(key);
            }
            else
                if (!key.equals(history.lastElement().toString()))
                {
                    history.addElement(key);
                }
	    }
        
	    else
        {
            // Background lookups ignore ref, so they match pages stored under the bare url, which
            // is how putPageData stores background pages.
            cachedPage = findPage(url, null, useCache);

            if (cachedPage == null)   //still needs to be fetched
            {
                fetcher.openPage(1, url, null, null, this);
                loaded = false;
            }

            else loaded = true;
        }

        // Every navigate marks the key as most recently used, even when nothing is cached under it
        // yet.
        trackKey(makeKey(url, ref), true);
    } //----------------------------------------------------------------------

    public final boolean paint(Graphics g)
    {
        if (currentPage != null){
            currentPage.paint(g);}
        return true;
    } //---------------------------------------------------------------------

    public final synchronized void scrollUp()
    {
        if (isReady()) currentPage.scrollUp();
    }
    //------------------------------------------------------------------------------------
    public final synchronized void scrollDown()
    {
        if (isReady()) currentPage.scrollDown();
    }
    
    public final synchronized void scrollRight()
    {
        if (isReady()) currentPage.scrollRight();
    }
    
    public final synchronized void scrollLeft()
    {
        if (isReady()) currentPage.scrollLeft();
    }

    public final synchronized void pageDown()
    {
        if (isReady()) currentPage.pageDown();    
    }

    public final synchronized void pageUp()
    {
        if (isReady()) currentPage.pageUp();
    }

    /**
     * Returns the links of the current page,
     * or null if the page is not ready
     */
    public final String[] getLinks()
    {
	    if (isReady()) return currentPage.getLinks();
        return null;
    }
    
    public final synchronized Attribute getFocus()
    {
        if (isReady())
            return currentPage.current;
        else
            return null;
    }
    
    public final synchronized int getCount()
    {
        if (isReady())
            return currentPage.getCount();
        else
            return 1;
    }
    
    
    /**
     * Every forwarding method checks this, so callers get no action, null or default values until
     * the current page reports ready.
     */
    private boolean isReady()
    {
        if (currentPage != null)
            return currentPage.ready;
        else
            return false;        
    }

    public final String getTitle()
    {
	    if (currentPage != null && currentPage.title != null)
            return currentPage.title;
	    else
            return Resources.getString(193);
    } //-------------------------------------------

    /**
     * Example: url a.htm with ref x gives "Pa.htm x"; without a ref the url itself is the key, the
     * same form that image entries use.
     */
    private static String makeKey(String url, String ref)
    {
	    if (ref != null)    //append unless no reference
            return new StringBuffer().append("P").append(url).append(" ").append(ref).toString();
        else
            return url;
    } //--------------------------------------------------------------

    public final synchronized void putPageData(String url, String ref, byte content[], long expires)
    {
        // content must not be null, and currentPage must already be set, because its key is
        // compared below.
        ByteArrayInputStream in = new ByteArrayInputStream(content, 0, content.length);
        Vector cont = Resources.tokenizeMarkup(new InputStreamReader(in));

        // Data whose key differs from the current page's becomes a new cached page stored without
        // a ref. expires is a duration in milliseconds, made absolute by adding the current time.
        if (!makeKey(url, ref).equals(makeKey(currentPage.url, currentPage.ref)))    //background page
        {
            Form2 newPage = new Form2(screen, this, url, null);
            newPage.expires = System.currentTimeMillis()+expires;
            newPage.content = cont;
            newPage.setGraphics(MainCanvas.gfx);
            putPage(newPage);
        }
        else
        {
            currentPage.expires = System.currentTimeMillis()+expires;
            currentPage.content = cont;
            currentPage.setGraphics(MainCanvas.gfx);
            putPage(currentPage);
        }

        screen.refreshView();
    }

    public final void putImage(String url, long expires, byte imgContent[])
    {
    	Image img = null;  

        // A null or undecodable body still stores an entry with a null image, so getEntry finds it
        // and processQueue does not ask for that url again until it expires.
        if (imgContent != null)
        {
            try{
                img = Image.createImage(imgContent, 0, imgContent.length);}
            catch (Exception e1){
                img = null;}
        }

        // -1 is kept as is and means the entry never expires for getEntry; any other value is a
        // duration turned into an absolute time.
        if (expires != -1) expires += System.currentTimeMillis();
        Attribute entry = new Attribute(img, expires);
        putEntry(entry, url);
        Form2 page = currentPage;   // laid out without this lock, which a paint takes inside the page's own
        if (img != null && page != null && page.ready)
        {
            page.layout(MainCanvas.gfx);    // laid out before with a square for the image
            screen.requestRepaint(128);
        }
    }

    private synchronized Form2
        findPage(String url, String ref, boolean useCache)
    {
	    Form2 result;

	    String key = makeKey(url, ref);
	    
        // Example with useCache true: a page stored with expires 0, or with a time already past,
        // is removed and null is returned, so navigate fetches it again.
        if (cache.containsKey(key))
        {
            result = (Form2)cache.get(key);
            if (useCache)
            {
                if (result.expires == 0 || result.expires < System.currentTimeMillis()) 
                {
		            cache.remove(key);
		            trackKey(key, false);
		            result = null;
		        }
                else
                    result.prepare();
            }
            return result;
        }
	    else
            return null;
    } //---------------------------------------------------------------------------------

    public final synchronized Attribute getEntry(String key)    //get cached entry unless expired
    {
	    if (cache.containsKey(key))
        {
	        Attribute v = (Attribute)cache.get(key);
	        // -1 never expires; otherwise the entry lasts until the stored time. An expired entry
	        // is removed from both the cache and cacheKeys.
	        if (v.expires == -1 || v.expires > System.currentTimeMillis())
                return (Attribute)(cache.get(key));
    		else
    		{
		        cache.remove(key);
		        trackKey(key, false);
		    }
	    }
        return null;
    }

    private synchronized void trackKey(String key, boolean accessItem)
    {
        // Keys enter cacheKeys only through this method, after any earlier copy is removed, so the
        // list never holds a key twice.
        for (int i = 0; i < cacheKeys.size(); i++)
            if (((String)cacheKeys.elementAt(i)).equals(key))
            {
                cacheKeys.removeElementAt(i);
                break;
            }
	    // With false the key is only forgotten; with true it is also appended as most recently
	    // used.
	    if (accessItem) cacheKeys.addElement(key);
    }

    public final synchronized boolean processQueue()
    {
        String url;

        // Walks pending from the front, dropping and touching cached urls. The first uncached url
        // ends the call with true: if the fetcher has no (short) 922 request pending, the url is
        // queued and removed, otherwise it stays at the front for a later call.
        while (currentPage.pending.size() > 0)
        {
    	    url = currentPage.pending.firstElement().toString();

    	    if (getEntry(url) != null)
    	    {
        		currentPage.pending.removeElement(currentPage.pending.firstElement());
        		trackKey(url, true);
    	    }
    	    else
    	    {
    			if (!fetcher.isPending((short) 922))
                {
                    fetcher.queuePage(url, this);
                    currentPage.pending.removeElement(currentPage.pending.firstElement());
        		}
                trackKey(url, true);
        		return true;
        	}
        }
        // Only an empty queue marks the page's rendering as complete and returns false.
        currentPage.renderComplete = true;
        return false;
    }

    private synchronized void collectPrefetch()
    {
        String tag;

        for (int i=0; i<currentPage.content.size(); i++)
        {
        	String line = (String)currentPage.content.elementAt(i);

        	if (line.startsWith("<prefetch"))
        	{
        	    Vector tags = Resources.parseAttributes(line);

        	    for (int t = 0; t < tags.size(); t++)
        	    {
        		    tag = (String)tags.elementAt(t);
        		
                    if (tag.toLowerCase().startsWith("url="))
                    {
                        // substring(5, length-1) removes url= with the opening quote and also the
                        // last character: url="b.png" gives b.png.
                        prefetchUrls.addElement(tag.substring(5,
                            tag.length()-1));
                    }
                }
	       }
        }
    }

    private synchronized void putPage(Form2 page)
    {
    	String key = makeKey(page.url, page.ref);
    	if (cache.containsKey(key)) cache.remove(key);
    	cache.put(key, page);
    	trimCache();
    }

    private synchronized void putEntry(Attribute item, String url)
    {
    	if (cache.containsKey(url)) cache.remove(url);
    	
    	cache.put(url, item);
	    trimCache();
    }

    private synchronized void trimCache()
    {
        String key;
        // Evicts from the front of cacheKeys, least recently used first, until at most 100 keys
        // remain; a key with nothing stored under it only leaves the list.
        while (cacheKeys.size() > 100)
	    {
    		key = (String)cacheKeys.firstElement();
    		if (cache.containsKey(key)) cache.remove(key);
    		cacheKeys.removeElementAt(0);
    	}
    }

    public static void cinitclone()
    {
    }
}
