/*
 * Drives the signed-in client, through the base class's helpers, against a test server with Peer
 * connections acting as other users. The tests cover emoticon keywords and images in chat lines,
 * the message box after sending and after inserting an emoticon, sender names on offline and live
 * lines, View profile, the own row's status message, the large-text setting and inviting a third
 * user into a group chat. Private state is read by reflection, and until() waits for the client to
 * react before each check.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import app.Attribute;
import app.Packet;

/** Chat lines (emoticons, names, large text), the write box, View profile, the own menu and group chats. */
public class ChatLinesAndGroupChatTest extends ClientTestBase {
    /** Bob writes to alice; the tab of their chat is shown. */
    Attribute bobWrites(ChatSenderTest.Peer bob, String text) throws Exception {
        // After the type come id and value pairs: 3 names alice and 4 carries the text.
        bob.send(500, 1, 1, 2, 1, 3, "alice", 4, text);
        // The tab appears once the line arrives, and selecting it must switch to screen 6 before
        // the chat is returned.
        until("chat with bob", () -> canvas.itemList.indexOfChatByHandle("bob") >= 0);
        canvas.itemList.selectTab(canvas.itemList.indexOfChatByHandle("bob"));
        until("chat shown", () -> MainCanvas.screenId == 6);
        return canvas.itemList.getChat(canvas.itemList.selectedIndex);
    }

    /** The chat's shown rows. */
    static Vector<?> rows(Attribute chat) {
        // lines is not accessible, so it is read by reflection; a reflection failure becomes an
        // AssertionError so that the test fails.
        try {
            Field lines = Attribute.class.getDeclaredField("lines");
            lines.setAccessible(true);
            return (Vector<?>) lines.get(chat);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aChatLineShowsTheImageOfAnEmoticonItNames() throws Exception {
        firstStartAndSignIn();
        try (ChatSenderTest.Peer bob = new ChatSenderTest.Peer(server.socketPort(), "bob", "bob1")) {
            // a keyword list with two spaces in a row and an animation cut short, as a server may send them
            Packet keywords = new Packet((short) 932);
            keywords.addEntry(new Attribute((short) 1, "smile  heart"));
            Packet animation = new Packet((short) 931);
            animation.addEntry(new Attribute((short) 1, 4));
            animation.addEntry(new Attribute((short) 2, "wave"));
            animation.addEntry(new Attribute((short) 5, new byte[] {0, 0, 0, 9, 1}));
            ((ChatSender) field("chatSender")).handlePackets(new Packet[] {keywords, animation});
            // The item is stored under its name even though its cut-short image is not kept.
            assertNull("stored without its image", canvas.getItem("wave").image);
            // Matching runs on its own thread, so a hang on the double space or on the cut
            // animation fails after 5 seconds instead of blocking the suite.
            Thread matching = new Thread(() -> canvas.matchKeywords("hi smile", null));   // as a chat line's paint does
            matching.start();
            matching.join(5000);
            assertFalse("keyword matching hangs", matching.isAlive());
            bobWrites(bob, "hi smile");
            // A line naming smile makes its image be fetched, and getItem gives null until it
            // arrives.
            until("image fetched for the line", () -> canvas.getItem("smile") != null);
            paint();
            // Only the low 24 bits are compared, so alpha is ignored; more than 20 gold pixels
            // count as the smile drawn.
            int[] pixels = new int[screen.getWidth() * screen.getHeight()];
            screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
            int yellow = 0;
            for (int pixel : pixels)
                yellow += (pixel & 0xFFFFFF) == 0xFFD700 ? 1 : 0;
            assertTrue("the smile drawn", yellow > 20);
        }
    }

    @Test
    public void theWriteBoxStartsEmptyAfterAMessageIsSent() throws Exception {
        firstStartAndSignIn();
        try (ChatSenderTest.Peer bob = new ChatSenderTest.Peer(server.socketPort(), "bob", "bob1")) {
            openGroups();
            openChatWithBob();
            TextBox box = (TextBox) field("messageBox");
            command("writeCommand", canvas);
            box.setString("hi");
            command("sendCommand", box);
            // Bob must receive packet 502 with the text in field 3.
            assertEquals("hi", bob.read(502).getString((short) 3));

            // The box must be empty after sending, so inserting an emoticon leaves exactly its id,
            // with no "hi" before it.
            command("optionsCommand", canvas);
            choose(194);
            // The grid fills later, so the test waits for children before reading the selected
            // one.
            until("emoticons", () -> canvas.emoticonGrid.children.size() > 0);
            String emoticon = ((Attribute) canvas.emoticonGrid.children.elementAt(canvas.emoticonGrid.position)).id;
            command("insertCommand", canvas);
            assertEquals(emoticon, box.getString());
        }
    }

    @Test
    public void aSenderIsNamedAlikeOnAnOfflineAndALiveLine() throws Exception {
        try (ChatSenderTest.Peer bob = new ChatSenderTest.Peer(server.socketPort(), "bob", "bob1")) {
            // Bob waits for packet 501 before alice starts, so the line is already held when she
            // signs in.
            bob.send(500, 1, 1, 2, 1, 3, "alice", 4, "while you were away");
            bob.read(501);
            firstStartAndSignIn();
            until("offline line", () -> chatWithBob().contains("away"));
            bob.send(500, 1, 1, 2, 1, 3, "alice", 4, "welcome back");
            until("live line", () -> chatWithBob().contains("back"));
            // Both lines name the sender Bob Baker rather than by the handle bob.
            assertTrue(chatWithBob(), chatWithBob().startsWith("Bob Baker: while") && chatWithBob().contains("Bob Baker: welcome"));
        }
    }

    @Test
    public void viewProfileInAPrivateChatShowsThePartner() throws Exception {
        firstStartAndSignIn();
        openGroups();
        openChatWithBob(271);
        command("optionsCommand", canvas);
        // Choice 133 must push a dialog titled with bob's name whose text starts with his handle.
        choose(133);
        assertFalse("profile shown", canvas.dialogs.isEmpty());
        Attribute dialog = (Attribute) canvas.dialogs.lastElement();
        assertEquals("Bob Baker", dialog.title);
        assertTrue(dialog.text, dialog.text.startsWith("bob"));
    }

    @Test
    public void viewProfileFindsAPartnerWhoseGroupIsCollapsed() throws Exception {
        try (ChatSenderTest.Peer bob = new ChatSenderTest.Peer(server.socketPort(), "bob", "bob1")) {
            bob.send(500, 1, 1, 2, 1, 3, "alice", 4, "while you were away");
            bob.read(501);
            firstStartAndSignIn();   // the offline line may come before the contact list has bob
            until("bob known", () -> canvas.contactList.getContacts().stream().anyMatch(p -> "bob".equals(((app.Profile) p).type1Handle)));
            // contact("bob") gives null while Friends is collapsed, so the profile must be found
            // without a visible row.
            assertNull("Friends collapsed", contact("bob"));
            // The offline line created the chat tab, so the chat is opened from the tab.
            canvas.itemList.selectTab(canvas.itemList.indexOfChatByHandle("bob"));
            until("chat shown", () -> MainCanvas.screenId == 6);
            command("optionsCommand", canvas);
            choose(133);
            assertFalse("profile shown", canvas.dialogs.isEmpty());
            assertEquals("Bob Baker", ((Attribute) canvas.dialogs.lastElement()).title);
        }
    }

    @Test
    public void aUserWithContactsSetsAStatusMessageFromTheirOwnRow() throws Exception {
        firstStartAndSignIn();
        openGroups();
        try (ChatSenderTest.Peer bob = new ChatSenderTest.Peer(server.socketPort(), "bob", "bob1")) {
            // Row 0 is the user's own row.
            select(canvas.contactList.getProfile(0));
            setStatusMessageSeenBy(bob, "alice", "in a meeting");
        }
    }

    @Test
    public void largeTextWrapsAChatsLinesInTheLargeFont() throws Exception {
        firstStartAndSignIn();
        try (ChatSenderTest.Peer bob = new ChatSenderTest.Peer(server.socketPort(), "bob", "bob1")) {
            Attribute chat = bobWrites(bob, "a long line of words that the chat wraps into rows of its font");
            // The row count in the normal font, for comparison after the change.
            int small = rows(chat).size();
            command("optionsCommand", canvas);
            // Four choices reach the large-text option, which must store 2 as setting 11.
            choose(373);
            choose(288);
            choose(151);
            choose(112);
            assertEquals(2, MainCanvas.getSetting(11));
            // Menus are closed one by one before the rows are counted again.
            while (!canvas.openMenus.isEmpty())
                command("cancelCommand", canvas);
            // A larger font fits fewer words per row, so the same line takes more rows.
            assertTrue(small + " rows, then " + rows(chat).size(), rows(chat).size() > small);
        }
    }

    @Test
    public void anInvitedContactMakesAPrivateChatAGroupChatOfThree() throws Exception {
        firstStartAndSignIn();
        try (ChatSenderTest.Peer bob = new ChatSenderTest.Peer(server.socketPort(), "bob", "bob1");
                ChatSenderTest.Peer carol = new ChatSenderTest.Peer(server.socketPort(), "carol", "carol1")) {
            openGroups();
            openChatWithBob();
            command("optionsCommand", canvas);
            // Choice 16 opens a picker titled with resource string 16; DOWN moves until carol's
            // item is selected and FIRE invites her.
            choose(16);
            assertEquals(Resources.getString(16), menu().title);
            while (!"carol".equals(item().key))
                key(DOWN);
            key(FIRE);
            // Item type 4 marks the selected tab as a group chat.
            until("group chat", () -> canvas.itemList.getItemType(canvas.itemList.selectedIndex) == 4);
            Attribute chat = canvas.itemList.getChat(canvas.itemList.selectedIndex);
            // Carol receives packet 755 and bob packet 505, both with the same chat id in field 1.
            String id = carol.read(755).getString((short) 1);
            assertEquals(id, bob.read(505).getString((short) 1));

            TextBox box = (TextBox) field("messageBox");
            command("writeCommand", canvas);
            box.setString("from alice");
            command("sendCommand", box);
            for (ChatSenderTest.Peer peer : new ChatSenderTest.Peer[] {bob, carol}) {
                Packet line = peer.read(502);
                assertEquals("from alice", line.getString((short) 3));
                // Alice's line reaches each peer with the group id in field 8.
                assertEquals(id, line.getString((short) 8));
            }
            // Bob puts the group id in field 3 instead of a handle, and carol receives the line.
            bob.send(500, 1, 2, 2, 1, 3, id, 4, "from bob");
            assertEquals("from bob", carol.read(502).getString((short) 3));
            carol.send(500, 1, 2, 2, 1, 3, id, 4, "from carol");
            assertEquals("from carol", bob.read(502).getString((short) 3));
            // The rows hold each line's text, so toString() finds both peers' lines.
            until("lines of all three", () -> rows(chat).toString().contains("from bob") && rows(chat).toString().contains("from carol"));

            int shown = rows(chat).size();
            command("optionsCommand", canvas);
            choose(330);
            // Choice 330 adds the participants as a new last row.
            until("participants", () -> rows(chat).size() > shown);
            // The names are space-separated, with alice first.
            assertEquals("alice bob carol", rows(chat).lastElement());
        }
    }
}
