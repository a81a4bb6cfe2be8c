/*
 * Starts the chat client once in the emulator with fresh record stores, waits until its main
 * canvas has its contact list loaded, and then checks rules of the model classes. The tests cover
 * packet encoding and parsing, menu selection and paging, grouping, merging and storage of
 * contacts, cancelling a row's ticker, and turning page markup into lines and links. The contact
 * and ticker tests share the canvas's one contact list, so each clears the stored contacts and
 * resets the list before its work and again at its end. The page test reuses only the canvas, and
 * the others build their own objects.
 */
package app;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.quavovia.Roshan.ChatSender;
import com.quavovia.Roshan.Main;
import com.quavovia.Roshan.MainCanvas;

import emu.Emulator;

/** The rules the chat client's model classes hold, on the real MIDlet started with fresh stores. */
public class ModelRulesTest {
    /**
     * Set once by startClient, then read by the contact, ticker and page tests.
     */
    static MainCanvas canvas;

    @BeforeClass
    public static void startClient() throws Exception {
        Emulator.start();
        // Constructed only for what its constructor does; the instance is not kept.
        new Static();
        // The stores are made fresh before the MIDlet is built, so the client starts with no saved
        // contacts.
        Emulator.freshChatStores();
        Main midlet = new Main();
        // The MIDlet's display field cannot be reached from this package, so reflection reads the
        // wrapper whose current screen is then polled.
        Field field = Main.class.getDeclaredField("display");
        field.setAccessible(true);
        joe.Display display = (joe.Display) field.get(midlet);
        // Start-up may finish after the constructor returns, so the loop polls every 20 ms for up
        // to 10 seconds until the current screen is the canvas with its filtered items built and
        // its contact list loaded, failing setup otherwise.
        long end = System.currentTimeMillis() + 10000;
        while (canvas == null || canvas.filteredItems == null || !canvas.contactList.isLoaded()) {
            assertTrue("client start-up", System.currentTimeMillis() < end);
            Thread.sleep(20);
            canvas = (MainCanvas) display.getCurrent();
        }
    }

    @Test
    public void packetFieldsRoundTrip() throws IOException {
        // The cast makes the bytes cycle through all 256 values, so the 10000-byte field checks
        // every byte value and a length far past one byte.
        byte[] big = new byte[10000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) i;
        }
        // Covers each value kind a packet carries here: int, long down to Long.MIN_VALUE, short,
        // non-ASCII string, empty string and a large byte array.
        Packet p = new Packet((short) 300);
        p.setFlags((short) 7);
        p.addEntry(new Attribute((short) 1, 200));
        p.addEntry(new Attribute((short) 2, -5));
        p.addEntry(new Attribute((short) 3, 1234567890123L));
        p.addEntry(new Attribute((short) 4, Long.MIN_VALUE));
        p.addEntry(new Attribute((short) 5, (short) -2));
        p.addEntry(new Attribute((short) 6, "x"));
        p.addEntry(new Attribute((short) 6, "Grüße, Ωμέγα ✓"));   // same id: replaces
        p.addEntry(new Attribute((short) 7, ""));
        p.addEntry(new Attribute((short) 8, big));
        Packet second = new Packet((short) 420);
        second.addEntry(new Attribute((short) 1, Integer.MAX_VALUE));

        // Two packets written back to back check that parse splits one byte stream into
        // consecutive packets.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(p.toBytes());
        out.write(second.toBytes());
        Packet[] read = Packet.parse(out.toByteArray());
        assertEquals(2, read.length);
        Packet q = read[0];
        assertEquals(300, q.getType());
        assertEquals(7, q.getFlags());
        // Nine entries were added, but the second id 6 replaced the first, leaving 8.
        assertEquals(8, q.getEntryCount());
        assertEquals(Integer.valueOf(200), q.getInteger((short) 1));
        assertEquals(Integer.valueOf(-5), q.getInteger((short) 2));
        assertEquals(Long.valueOf(1234567890123L), q.getLong((short) 3));
        assertEquals(Long.valueOf(Long.MIN_VALUE), q.getLong((short) 4));
        assertEquals(Short.valueOf((short) -2), q.getShort((short) 5));
        assertEquals("Grüße, Ωμέγα ✓", q.getString((short) 6));
        assertEquals("", q.getString((short) 7));
        assertArrayEquals(big, q.getBytes((short) 8));
        // An id never added reads as null rather than throwing.
        assertNull(q.getInteger((short) 9));
        assertEquals(420, read[1].getType());
        assertEquals(Integer.valueOf(Integer.MAX_VALUE), read[1].getInteger((short) 1));
        // Empty input yields null, not an empty array.
        assertNull(Packet.parse(new byte[0]));

        // a wrong marker byte or a field longer than its packet is refused
        byte[] bytes = second.toBytes();
        bytes[0] = 3;
        assertParseFails(bytes);
        // A fresh copy is taken so this check breaks only the length and not the marker as well.
        bytes = second.toBytes();
        bytes[14] = 9;   // field length 9 in a 10-byte payload
        assertParseFails(bytes);
    }

    /**
     * Passes only when parse throws IOException; a parse that returns, even with null, fails the
     * test.
     */
    static void assertParseFails(byte[] bytes) {
        try {
            Packet.parse(bytes);
            fail("parsed a broken packet");
        } catch (IOException expected) {
        }
    }

    @Test
    public void menuSelectionWrapsPagesAndOpensOnlyEnabledSubmenus() throws Exception {
        // buildMyAccountMenu is not accessible here, so it is reached by reflection, and
        // invoke(null) works because it is static.
        Method build = MainCanvas.class.getDeclaredMethod("buildMyAccountMenu");
        build.setAccessible(true);
        // The connected flag is set before each build because the build reads it; the disconnected
        // build below greys every item.
        ChatSender.connected = true;
        Attribute menu = (Attribute) build.invoke(null);
        // The connected menu has 8 items and starts on index 0.
        assertEquals(8, menu.getChildCount());
        assertEquals(0, menu.position);
        assertFalse(menu.canSelect());                 // a plain item
        menu.moveSelectionUp();
        assertEquals(7, menu.position);                // wraps to the last
        assertTrue(menu.canSelect());                  // opens a submenu
        menu.moveSelectionDown();
        assertEquals(0, menu.position);                // and back to the first
        // Two steps down from 0 reach index 2, which opens a submenu while connected; the same
        // index fails canSelect once the menu is built disconnected.
        menu.moveSelectionDown();
        menu.moveSelectionDown();
        assertTrue(menu.canSelect());
        ChatSender.connected = false;
        menu = (Attribute) build.invoke(null);         // every item greyed
        menu.moveSelectionDown();
        menu.moveSelectionDown();
        assertEquals(2, menu.position);
        assertFalse(menu.canSelect());

        // a menu longer than the screen pages a screenful at a time, clamped at both ends
        menu = new Attribute(62, "long", false);
        for (int i = 0; i < 60; i++) {
            menu.addChild(-1, "item " + i, (byte) 1, null, i, false, null);
        }
        menu.layout();
        menu.nextPage();
        // The first page step from 0 lands on the page size, so position now holds how many rows
        // fit; for a 60-item menu it must lie between 2 and 29.
        int page = menu.position;
        assertTrue("page " + page, page > 1 && page < 30);
        menu.nextPage();
        // A second step adds the same amount again: a page of 12 goes 0, 12, 24.
        assertEquals(2 * page, menu.position);
        menu.previousPage();
        assertEquals(page, menu.position);
        // Two steps back from one page clamp at 0 rather than going negative.
        menu.previousPage();
        menu.previousPage();
        assertEquals(0, menu.position);
        // Sixty steps forward overshoot any page size, so position clamps at the last index, 59.
        for (int i = 0; i < 60; i++) {
            menu.nextPage();
        }
        assertEquals(59, menu.position);
        // Moving down from the last item wraps to 0, unlike paging, which clamps.
        menu.moveSelectionDown();
        assertEquals(0, menu.position);
        // A menu with no children has nothing to select.
        assertFalse(new Attribute(62, "empty", false).canSelect());
    }

    /**
     * Builds a contact record as string fields: 53 is the row, 54 the group, 4 the name, 57 the
     * handle and 58 the status. A zero group, or a null name or handle, leaves that field unset,
     * which the presence update below relies on.
     */
    static Profile contact(int row, int group, String name, String handle, int status) {
        Profile p = new Profile(null, 0, 0, 0);   // as the engine builds packet 300/302
        p.setField(53, String.valueOf(row));
        if (group != 0) {
            p.setField(54, String.valueOf(group));
        }
        if (name != null) {
            p.setField(4, name);
        }
        if (handle != null) {
            p.setField(57, handle);
        }
        p.setField(58, String.valueOf(status));
        return p;
    }

    /**
     * Lists the visible rows after the user's own, comma-separated: a kind-1 row by its label and
     * any other row by its url in brackets, which is how the groups appear as [Friends] and
     * [Work].
     */
    static String shown(ChatController list) {
        StringBuffer b = new StringBuffer();
        for (int i = 1; i < list.getCount(); i++) {   // row 0 is the user's own
            Profile p = list.getProfile(i);
            b.append(i == 1 ? "" : ",").append(p.kind == 1 ? p.label : "[" + p.url + "]");
        }
        return b.toString();
    }

    @Test
    public void contactsAreGroupedUpdatedAndStored() throws Exception {
        ChatController list = canvas.contactList;
        // Contacts stored by earlier tests are cleared and the list reset, so the list starts from
        // the user's own row alone.
        ChatController.clearStored();
        list.reset();
        ChatController.handleProfile(new Profile("Friends", 1, false, 0));
        ChatController.handleProfile(new Profile("Work", 2, false, 0));
        ChatController.handleProfile(contact(7, 1, "Alice", "alice", 1));
        ChatController.handleProfile(contact(8, 2, "Bob", "bob", 99));
        ChatController.handleProfile(contact(9, 5, "Carol", "carol", 99));   // no known group
        ChatController.handleProfile(contact(10, 1, "Dave", "dave", 4));
        // Updates show in the list only after flushPending, so every check below follows a flush.
        list.flushPending();
        // Both groups start collapsed, so Alice, Bob and Dave are hidden; Carol's group 5 is
        // unknown, so she is listed at the top level after the groups.
        assertEquals("[Friends],[Work],Carol", shown(list));
        assertEquals(2, list.getGroups().size());
        // Carol is at index 3: own row 0, Friends 1, Work 2.
        assertEquals(3, list.indexOfRow(9));
        assertEquals("Alice", list.getProfile(list.indexOfRow(7)).label);   // inside a closed group
        // Row 11 was never sent, so the lookup gives -1, and getProfile(-1) gives null rather than
        // throwing.
        assertEquals(-1, list.indexOfRow(11));
        assertNull(list.getProfile(-1));

        list.moveUp();                                 // wraps to Carol
        // setExpanded takes a visible index, and 1 is Friends; the selection stays on Carol
        // although she moves from index 3 to 5.
        list.setExpanded(true, 1);
        assertEquals("[Friends],Alice,Dave,[Work],Carol", shown(list));
        assertEquals("Carol", list.getProfile(list.getSelection()).label);
        list.setExpanded(true, 2);                     // a contact does not expand
        // With Friends open, Work is now at index 4.
        list.setExpanded(true, 4);
        assertEquals("[Friends],Alice,Dave,[Work],Bob,Carol", shown(list));
        list.setExpanded(false, 4);
        assertEquals("[Friends],Alice,Dave,[Work],Carol", shown(list));

        // a presence update keeps the stored name, handle and group
        ChatController.handleProfile(contact(7, 0, null, null, 99));
        list.flushPending();
        Profile alice = list.getProfile(list.indexOfRow(7));
        assertEquals("Alice", alice.label);
        assertEquals("alice", alice.type1Handle);
        assertEquals(1, alice.parentId);
        assertEquals(99, alice.type1Status);
        // a full record moves a contact to another group
        ChatController.handleProfile(contact(10, 2, "Dave", "dave", 4));
        list.flushPending();
        assertEquals("[Friends],Alice,[Work],Carol", shown(list));

        list.showOffline = false;                          // offline contacts hidden
        // A flush applies the changed flag: Alice and Carol, both status 99, disappear, and Dave,
        // status 4, stays hidden only because Work is closed.
        list.flushPending();
        assertEquals("[Friends],[Work]", shown(list));
        list.setExpanded(true, 2);
        assertEquals("[Friends],[Work],Dave", shown(list));
        // Restored so later use of the shared list sees offline contacts again.
        list.showOffline = true;

        // one record per group and contact in record store "38", read back by reset()
        RecordStore store = RecordStore.openRecordStore("38", false);
        // Six records: two groups and four contacts.
        assertEquals(6, store.getNumRecords());
        store.closeRecordStore();
        // Reloading from the store does not keep expansion, so both groups come back collapsed.
        list.reset();
        assertTrue(list.isLoaded());
        assertEquals("[Friends],[Work],Carol", shown(list));
        // Opening Friends at index 1 puts Alice at 2 and moves Work to 3.
        list.setExpanded(true, 1);
        list.setExpanded(true, 3);
        assertEquals("[Friends],Alice,[Work],Bob,Dave,Carol", shown(list));
        alice = list.getProfile(2);
        assertEquals(7, alice.rowId);
        assertEquals("alice", alice.type1Handle);
        assertEquals("Dave", list.getProfile(list.indexOfRow(10)).label);

        // Clearing the store and resetting leaves only the user's own row, a count of 1.
        ChatController.clearStored();
        list.reset();
        assertEquals(1, list.getCount());
    }

    @Test
    public void aRowsTickerCancelledBeforeItsTurnOnTheTimerNeverRuns() throws Exception {
        ChatController list = canvas.contactList;
        ChatController.clearStored();
        list.reset();
        // Both contacts share this overlong name in the unknown group 5, so either top-level row
        // needs a ticker once selected.
        String name = "A name far too long for its row, so that the row scrolls it along";
        ChatController.handleProfile(contact(7, 5, name, "one", 1));
        ChatController.handleProfile(contact(8, 5, name, "two", 1));
        list.flushPending();
        // An off-screen 240x320 image gives drawList a Graphics to draw on.
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        list.moveDown(false);
        list.drawList(g, false);                    // the first row's ticker starts
        // Waits up to 2 seconds, in 20 ms steps, for the ticker to set tickerRunning.
        for (int i = 0; i < 100 && !list.tickerRunning; i++) {
            Thread.sleep(20);
        }
        assertTrue(list.tickerRunning);
        list.moveDown(false);                          // it is cancelled and ends after its sleep
        list.drawList(g, false);                    // meanwhile the next row's ticker waits on the timer
        list.moveUp();                                 // and is cancelled before its turn
        // The flag is cleared after both cancellations, so only a ticker that runs later can set
        // it again during the one-second wait.
        list.tickerRunning = false;
        Thread.sleep(1000);
        boolean ran = list.tickerRunning;
        // Stopped before the assertion, so a failure leaves no ticker running on the shared list.
        list.stopTicker();
        assertFalse("the cancelled ticker ran", ran);
        ChatController.clearStored();
        list.reset();
    }

    @Test
    public void pageMarkupBecomesLinesAndLinks() throws Exception {
        // The markup mixes entities, both href quote styles, br and br/, a paragraph and 40 rows,
        // making the page longer than a screen so that moving focus must scroll.
        StringBuffer markup = new StringBuffer("<html><head><title>Test &amp; Page</title></head>\n<body>\n"
                + "First &lt;line&gt;<br>\n<a href=\"http://h/one\">One</a> and <a href='two.html'>Two &quot;2&quot;</a><br/>\n"
                + "<p>Para</p>\n");
        for (int i = 0; i < 40; i++) {
            markup.append("row ").append(i).append("<br>\n");
        }
        markup.append("<a href=\"http://h/three\">Three</a>\n</body></html>\n");

        PageCache cache = new PageCache(canvas, null);
        cache.currentPage = new Form2(canvas, cache, "http://h/page", null);   // as navigate() leaves it
        // Delivers the bytes for the URL of the current page, which is then parsed into that page.
        cache.putPageData("http://h/page", null, markup.toString().getBytes("UTF-8"), 60000);
        Form2 page = cache.currentPage;
        assertTrue(page.ready);
        assertEquals("Test & Page", cache.getTitle());
        Vector lines = new Vector();
        // Each line is a Vector of Form2.Run pieces; joining their text gives the line as shown,
        // so links and the words around them share one line.
        for (int i = 0; i < page.lines.size(); i++) {
            Vector line = (Vector) page.lines.elementAt(i);
            StringBuffer text = new StringBuffer();
            for (int j = 0; j < line.size(); j++) {
                text.append(((Form2.Run) line.elementAt(j)).text);
            }
            lines.addElement(text.toString());
        }
        // Entities are decoded both in the text and in the title.
        assertEquals("First <line>", lines.elementAt(0));
        assertEquals("One and Two \"2\"", lines.elementAt(1));
        assertEquals("Para", lines.elementAt(2));
        assertEquals("row 0", lines.elementAt(3));
        assertEquals("Three", lines.lastElement());
        // 44 lines: the first line, the links line, Para, 40 rows and Three.
        assertEquals(44, lines.size());

        // Hrefs are kept as written, so a relative href stays relative.
        assertArrayEquals(new String[] {"http://h/one", "two.html", "http://h/three"}, cache.getLinks());
        assertEquals(3, cache.getCount());
        // A link's label is its decoded anchor text.
        assertEquals("Two \"2\"", ((Attribute) page.links.elementAt(1)).label);

        // focus starts on the first link and moves link by link, scrolling to reach an unseen one
        assertEquals("http://h/one", cache.getFocus().value);
        cache.scrollDown();
        assertEquals("two.html", cache.getFocus().value);
        int presses = 0;
        while (!"http://h/three".equals(cache.getFocus().value) && presses < 50) {
            cache.scrollDown();
            presses++;
        }
        // The 40 rows lie between Two and Three, so some presses only scroll and reaching Three
        // takes more than one.
        assertTrue("presses " + presses, presses > 1 && presses < 50);
        // At the last link, a further press keeps the focus there.
        cache.scrollDown();
        assertEquals("http://h/three", cache.getFocus().value);
        cache.scrollUp();
        assertEquals("http://h/three", cache.getFocus().value);   // "Two" is off screen: scrolls first
        // focusLink sets the focus by href directly.
        page.focusLink("http://h/one");
        assertEquals("http://h/one", cache.getFocus().value);
    }
}
