/*
 * Drives the signed-in client by key presses and menu choices into the room list and a room's tab,
 * while a Peer socket client, bob, watches what the server relays. roomList opens the room list
 * tab and waits for the lobby row. joinLobby builds on it by moving DOWN to that row and waiting
 * until the room tab is expanded. Tests that need bob call aliceAndBobInLobby first, because it is
 * what signs alice in from a fresh start.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import app.Attribute;

/** Chat rooms through the room list tab and a room's tab; bob is a second client on a raw socket. */
public class ChatRoomsTest extends ClientTestBase {

    /** The room list, with its first category (General: lobby, help) open. */
    void roomList() throws Exception {
        // RIGHT switches to the room list tab; its categories arrive from the server, so the wait
        // polls the row count.
        key(RIGHT);
        until("categories", () -> canvas.roomList.getCount() > 0);
        command("optionsCommand", canvas);
        // choose steps DOWN, at most twenty times, to the item labelled with resource 77 and
        // presses FIRE; the rooms come back later, so the wait is on the lobby row.
        choose(77);
        until("rooms", () -> count("lobby") == 1);
    }

    /**
     * Counts the rows titled exactly room; a count of 2 after a reload means the entry was listed
     * twice.
     */
    int count(String room) {
        int n = 0;
        for (int i = 0; i < canvas.roomList.getCount(); i++)
            n += room.equals(canvas.roomList.getItemAt(i).title) ? 1 : 0;
        return n;
    }

    /**
     * Wraps the reflective reader so it can be used in a BooleanSupplier lambda, which cannot
     * throw checked exceptions; any failure fails the test as an AssertionError.
     */
    static String lines(Attribute chat) {
        try {
            return ChatSenderTest.lines(chat);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Join room on the list's lobby entry: its tab is shown. */
    Attribute joinLobby() throws Exception {
        roomList();
        // After roomList the selection is on the category row, so one DOWN lands on lobby, which
        // the favourite test also finds at index 1.
        key(DOWN);
        command("optionsCommand", canvas);
        choose(169);
        // The wait needs both the room screen and a selected tab of item type 5, so a tab switch
        // still in progress does not count.
        until("room tab", () -> MainCanvas.screenId == 6 && canvas.itemList.getItemType(canvas.itemList.selectedIndex) == 5);
        Attribute tab = canvas.itemList.getChat(canvas.itemList.selectedIndex);
        // Waits for expanded as the sign of being joined, then paints so the soft keys belong to
        // the room tab.
        until("joined", () -> tab.expanded);
        paint();
        return tab;
    }

    /** alice signed in, and bob, a second client, in the lobby. */
    ChatSenderTest.Peer aliceAndBobInLobby() throws Exception {
        firstStartAndSignIn();
        // bob logs in through Peer's own login frame and joins the lobby; reading 701 blocks until
        // the server answers or the 5 s socket timeout fires.
        ChatSenderTest.Peer bob = new ChatSenderTest.Peer(server.socketPort(), "bob", "bob1");
        bob.send(700, 1, "lobby");
        bob.read(701);
        return bob;
    }

    @Test
    public void aJoinedRoomIsWrittenToAndListsItsParticipants() throws Exception {
        try (ChatSenderTest.Peer bob = aliceAndBobInLobby()) {
            Attribute lobby = joinLobby();
            // The FIRE below fires activeCommand, so joining must have made writeCommand the
            // active soft key.
            assertSame("soft keys: Options and Write", field("writeCommand"), field("activeCommand"));
            TextBox box = (TextBox) field("messageBox");
            for (String text : new String[] {"one", "two"}) {
                key(FIRE);
                until("write box", () -> main.display.getCurrent() == box);
                box.setString(text);
                command("sendCommand", box);
                // Each text has to reach bob as a 502 frame with the text in field 3 before bob
                // answers with his own line.
                assertEquals(text, bob.read(502).getString((short) 3));
                // Fields go in id/value pairs: field 3 names the room and field 4 carries bob's
                // text.
                bob.send(500, 1, 3, 2, 1, 3, "lobby", 4, "bob says " + text);
            }
            until("bob's lines", () -> lines(lobby).contains("bob says two"));
            key(42);   // '*'
            // The participants come up as lines of the tab, with bob before alice, separated by a
            // space.
            until("participants", () -> lines(lobby).contains("bob alice"));
        }
    }

    @Test
    public void closingAJoinedRoomLeavesItAndTheOthersSeeItGo() throws Exception {
        try (ChatSenderTest.Peer bob = aliceAndBobInLobby()) {
            joinLobby();
            // Joining sends bob a 503 notice with alice's display name; leaving through item 75
            // must send the matching left notice.
            assertEquals("Alice Archer has joined", bob.read(503).getString((short) 3));
            command("optionsCommand", canvas);
            choose(75);
            assertEquals("Alice Archer has left", bob.read(503).getString((short) 3));
            bob.send(707, 1, "lobby");
            // After alice left, a 707 request for the lobby is answered by a 708 frame that names
            // bob in field 2.
            assertEquals("bob", bob.read(708).getString((short) 2));
        }
    }

    @Test
    public void refreshingTheRoomListListsEachRoomOnce() throws Exception {
        firstStartAndSignIn();
        roomList();
        // The engine is read now because the wait below checks that its 716 request is no longer
        // pending.
        ChatSender engine = (ChatSender) field("chatSender");
        command("refreshCommand", canvas);   // the Refresh soft key
        command("optionsCommand", canvas);
        choose(91);
        // A single help row, with no 716 request still pending, shows that the answers have been
        // applied without listing rooms twice.
        until("answered", () -> !engine.isPending((short) 716) && count("help") == 1);
        assertEquals(1, count("lobby"));
    }

    @Test
    public void fireOnTheRoomListOpensItsOptions() throws Exception {
        firstStartAndSignIn();
        key(RIGHT);
        until("categories", () -> canvas.roomList.getCount() > 0);
        key(FIRE);
        // FIRE must open a menu of type 10; mode 54 would mean a status box came up instead.
        assertNotEquals("no status box", 54, MainCanvas.mode);
        assertEquals(10, menu().type);
    }

    @Test
    public void aRoomMarkedAsFavouriteOffersToRemoveTheMark() throws Exception {
        firstStartAndSignIn();
        roomList();
        key(DOWN);
        // The lobby Attribute is kept so that the wait can watch its marked flag directly.
        Attribute lobby = canvas.roomList.getItemAt(canvas.roomList.getSelectedIndex());
        command("optionsCommand", canvas);
        choose(358);
        until("marked", () -> lobby.marked);
        command("optionsCommand", canvas);
        choose(91);   // the list comes again from the server, with the mark
        // Row 1 is read again rather than using the kept Attribute, so the mark has to survive the
        // reload.
        until("listed again, marked", () -> count("lobby") == 1 && canvas.roomList.getItemAt(1).marked);
        try (ChatSenderTest.Peer bob = new ChatSenderTest.Peer(server.socketPort(), "bob", "bob1")) {
            bob.send(716, 1, 1);
            app.Packet entry = bob.read(717);
            assertEquals("lobby", entry.getString((short) 3));
            // A separate login as bob lists the category; a 0 in field 7 of the lobby entry shows
            // that alice's mark does not apply to bob.
            assertEquals("not bob's favourite", 0, entry.getInteger((short) 7).intValue());
        }
        // The reload may have moved the selection, so UP until the lobby row is selected before
        // item 256 is chosen.
        while (canvas.roomList.getSelectedIndex() != 1)
            key(UP);
        command("optionsCommand", canvas);
        choose(256);
        until("mark cleared", () -> !canvas.roomList.getItemAt(1).marked);
    }
}
