/*
 * Keeps one shared registry of integers and, for a class picked by index, either runs that class's
 * cinitclone hook or wipes that class's static fields. regClass appends values to a single static
 * Vector, and every Static instance hands that same Vector reference to its Stack superclass.
 * cinitclones and clears use the same index-to-class mapping: 0 Form2, 1 PageCache, 2
 * ConnectionThread, 3 Resources, 4 ChatSender, 5 MainCanvas. Any other index does nothing in
 * either method, so a new class needs matching cases in both switches.
 */
package app;

import com.quavovia.Roshan.ChatSender;
import com.quavovia.Roshan.ConnectionThread;
import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Resources;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import joe.Stack;

public final class Static extends Stack {

    /**
     * Created once when the class loads and shared by regClass and every instance, so it lives
     * longer than any single Static object.
     */
    private static Vector staticvector = new Vector();
    private Packet packet;
    private int startIndex;
    private int endIndex;
    private int selectedRow;
    private int columnCount;
    private int focusIndex;
    private int previewLines;
    private int depth;
    private int errorCount;
    private String errorMessage;
    private Image iconImage;
    private Image iconImageAlt;
    private int gap;
    private Image overlayImage;
    private Image headerImage;
    private Image footerImage;
    private Image logoImage;
    private Image logoImageAlt;
    private boolean enabledFlag;
    private String titleText;
    private String keyText;
    private String keyTextAlt;
    private String labelText;
    private boolean visible;
    private int maxCount;
    private int maxDepth;
    private String names[];
    private Packet pendingPacket2;
    private String urlText;
    private String urlTextAlt;
    private String pathText;
    private Vector pendingItems;
    private String queryText;
    private boolean queried;
    private int retries;
    private String responseText;
    private int sequence;
    private boolean sent;
    private byte mediaType;
    private Font titleFont;
    private Graphics graphicsContext;
    private Hashtable attributes;
    private Image thumbnail;
    private Packet sessionPacket;
    private boolean ready;
    private String noteText;
    private int xPos;
    private Font labelFont;
    private String hintText;
    private Image backgroundImage;
    private int zPos;
    private Packet replyPacket;
    private boolean active;
    private Font activeFont;
    private Packet requestPacket;
    private String captionText;
    private boolean autoScroll;
    private int scrollCount;
    private String statusText;
    private Packet lastPacket;
    private boolean expanded;
    private int expandLevel;
    private String descriptionText;
    private int itemCount;
    private boolean loaded;
    private String nameText;
    private int width;
    private boolean selected;
    private String valueText;
    private int height;
    private boolean focused;
    private String promptText;
    private int pageIndex;
    private boolean paused;
    private int pageCount;
    private boolean busy;
    private String footerText;
    private boolean changed;
    private int lineCount;
    private String headerText;
    private int timeout;
    private String commandText;
    private boolean cancelled;
    private int progress;
    private boolean finished;
    private int total;
    private boolean closed;
    private int interval;
    private boolean locked;
    private int startTime;
    private int elapsed;
    private int limit;
    private int minValue;
    private int maxValue;

    /**
     * Every instance passes the same class-wide vector reference to the superclass constructor.
     */
    public Static() {
        super(staticvector);
    }

    /**
     * Boxes i into an Integer because Vector holds only objects. Duplicates are kept, and elements
     * stay in the order of the calls.
     */
    public static void regClass(int i) {
        staticvector.addElement(new Integer(i));
    }

    /**
     * Calls the static cinitclone of the class at index i and returns at once. For example, i = 3
     * calls only Resources.cinitclone. The index must mean the same class here and in clears.
     */
    public final void cinitclones(int i) {
        switch (i) {
            case 0:
                Form2.cinitclone();
                return;

            case 1:
                PageCache.cinitclone();
                return;

            case 2:
                ConnectionThread.cinitclone();
                return;

            case 3:
                Resources.cinitclone();
                return;

            case 4:
                ChatSender.cinitclone();
                return;

            case 5:
                MainCanvas.cinitclone();
                return;
        }
    }

    /**
     * Sets the listed static fields of the class at index i back to Java's defaults for their
     * types: null for references, 0 for numbers and false for booleans. Each case ends with break,
     * so one call clears exactly one class.
     */
    public final void clears(int i) {
        switch (i) {
            case 0:
                // For index 0, only the items reference is dropped; no other Form2 field is
                // touched.
                Form2.items = null;
                break;

            case 1:
                // All eight PageCache layout numbers are zeroed together, so none keeps a value
                // measured under the old state.
                PageCache.lineHeight = 0;
                PageCache.contentWidth = 0;
                PageCache.contentHeight = 0;
                PageCache.linesPerPage = 0;
                PageCache.scrollOffset = 0;
                PageCache.scrollStep = 0;
                PageCache.rowHeight = 0;
                PageCache.horizontalStep = 0;
                break;

            case 2:
                ConnectionThread.sessionId = null;
                break;

            case 3:
                // Drops the image references together with parseIndex. Images that nothing else
                // references can then be garbage collected.
                Resources.barImage = null;
                Resources.boxBackground = null;
                Resources.parseIndex = 0;
                Resources.tileImage = null;
                Resources.smallIcon = null;
                Resources.thumbnailImage = null;
                Resources.placeholderImage = null;
                Resources.iconSheet = null;
                break;

            case 4:
                // connected goes false in the same step as connection, host, user and password are
                // nulled, so the flag never claims a connection the cleared reference no longer
                // holds.
                ChatSender.connected = false;
                ChatSender.connection = null;
                ChatSender.host = null;
                ChatSender.user = null;
                ChatSender.password = null;
                break;

            case 5:
                // Index 5 resets the largest set: flags, fonts, images, measured sizes such as
                // canvasWidth and lineHeight, and stored text and settings. Each assignment stands
                // alone, so their order does not matter.
                MainCanvas.animating = false;
                MainCanvas.repaintFlags = 0;
                MainCanvas.blinkTicks = 0;
                MainCanvas.menuLabels = null;
                MainCanvas.settings = null;
                MainCanvas.requestedResource = null;
                MainCanvas.pendingTitle = null;
                MainCanvas.pendingBody = null;
                MainCanvas.secondaryKeywords = null;
                MainCanvas.announcement = null;
                MainCanvas.onNetworkC = false;
                MainCanvas.bodyHeight = 0;
                MainCanvas.currentTitle = null;
                MainCanvas.boldEllipsisWidth = 0;
                MainCanvas.hasNetworkD = false;
                MainCanvas.announcementMode = 0;
                MainCanvas.labelFont = null;
                MainCanvas.gfx = null;
                MainCanvas.cacheMap = null;
                MainCanvas.bannerImage = null;
                MainCanvas.config = null;
                MainCanvas.firstRun = false;
                MainCanvas.appVersion = null;
                MainCanvas.transport = 0;
                MainCanvas.boldFont = null;
                MainCanvas.lastUrl = null;
                MainCanvas.bannerImage2 = null;
                MainCanvas.canvasWidth = 0;
                MainCanvas.fontSetting = null;
                MainCanvas.onNetworkA = false;
                MainCanvas.largeFont = null;
                MainCanvas.languagePack = null;
                MainCanvas.ownNumber = null;
                MainCanvas.onNetworkB = false;
                MainCanvas.canvasHeight = 0;
                MainCanvas.deviceModel = null;
                MainCanvas.appSettings = null;
                MainCanvas.onNetworkD = false;
                MainCanvas.tabBarHeight = 0;
                MainCanvas.emptyText = null;
                MainCanvas.contentHeight = 0;
                MainCanvas.onNetworkE = false;
                MainCanvas.smsNumber = null;
                MainCanvas.contentWidth = 0;
                MainCanvas.hasNetworkA = false;
                MainCanvas.startPage = null;
                MainCanvas.ellipsisWidth = 0;
                MainCanvas.hasNetworkB = false;
                MainCanvas.baseUrl = null;
                MainCanvas.counterWidth = 0;
                MainCanvas.hasNetworkC = false;
                MainCanvas.spaceWidth = 0;
                MainCanvas.hasNetworkE = false;
                MainCanvas.searchText = null;
                MainCanvas.chatEnabled = false;
                MainCanvas.lineHeight = 0;
                MainCanvas.idText = null;
                MainCanvas.textHeight = 0;
                MainCanvas.cachedText = null;
                MainCanvas.showHelp = false;
                MainCanvas.maxLines = 0;
                MainCanvas.announcementShown = false;
                MainCanvas.titleBarHeight = 0;
                MainCanvas.chatTicking = false;
                MainCanvas.pictureSize = 0;
                MainCanvas.storeFailed = false;
                MainCanvas.quality = 0;
                MainCanvas.screenId = 0;
                MainCanvas.selectedIndex = 0;
                MainCanvas.tabIndex = 0;
                MainCanvas.mode = 0;
                break;
        }
    }
}
