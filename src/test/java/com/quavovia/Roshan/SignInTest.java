/*
 * Drives the client through the ClientTestBase helpers (command, choose, key, enter, until)
 * against a ChatServer to check the sign-out and sign-in paths: switching user, signing out during
 * a paint, reconnecting after the server restarts, the presence a sign-in sets, a sign-in on one
 * network, and a socket dropped before the answer. Several tests open a ChatSenderTest.Peer as
 * another user to see what the server passes on. State lives in static fields of MainCanvas and
 * ChatSender, so each test begins with firstStartAndSignIn or start before it reads them.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import app.Packet;
import chatserver.ChatServer;

/** Sign-in and sign-out as a user drives them: switching user, Reconnect, presence, the other networks. */
public class SignInTest extends ClientTestBase {

    /** Options, Sign out: the sign-in form, which signs in the user typed. */
    void signOutAndSignIn(String user, String password) throws Exception {
        // The asserts check that the chosen options item lands on screen 15 with loggedIn false
        // before any key reaches the form.
        command("optionsCommand", canvas);
        choose(145);
        assertEquals(15, MainCanvas.screenId);
        assertFalse(ChatSender.loggedIn);
        // When the form's first field already holds this user, DOWN moves past it instead of
        // retyping the name, so the next enter always goes to the password field.
        if (user.equals(canvas.activeWidget.getValue(0)))
            key(DOWN);
        else
            enter(user);
        enter(password);
        signedIn();
    }

    @Test
    public void anotherUserOnThePhoneSeesOnlyTheirOwnContacts() throws Exception {
        // Bob signs in on the same client after alice, so his list must replace hers rather than
        // add to it.
        firstStartAndSignIn();
        openGroups();
        signOutAndSignIn("bob", "bob1");
        until("bob's group", () -> group("Friends") != null);
        // Every group is marked expanded and pending changes are flushed before the lookups, so
        // bob's contacts are in the list that contact() reads.
        for (Object group : canvas.contactList.getGroups())
            ((app.Profile) group).expanded = true;
        canvas.contactList.flushPending();
        until("bob's contact", () -> contact("alice") != null);
        // Carol and the Work group exist only in alice's list, so finding either would mean her
        // data outlived the switch.
        assertNull("alice's contact", contact("carol"));
        assertNull("bob himself", contact("bob"));
        assertNull("alice's group", group("Work"));
    }

    /** Sign out while the display paints the contact list (held at the open menu): the next paint shows the form. */
    @Test
    public void signOutShowsTheSignInFormAtOnceEvenDuringAPaint() throws Exception {
        firstStartAndSignIn();
        command("optionsCommand", canvas);
        // The paint runs on its own thread so it can block on openMenus while this thread holds
        // that lock.
        Thread painting = new Thread(() -> canvas.paint(screen.getGraphics()));
        synchronized (canvas.openMenus) {
            // With every repaint flag set, the paint does its full work and reaches the open menu,
            // where it waits for the lock.
            MainCanvas.repaintFlags = Integer.MAX_VALUE;
            painting.start();
            // Polls up to 200 times at 25 ms, about 5 seconds, for the paint thread to block.
            for (int i = 0; i < 200 && painting.getState() != Thread.State.BLOCKED; i++)
                Thread.sleep(25);   // not until(), whose paints would wait for this lock
            assertEquals("paint at the menu", Thread.State.BLOCKED, painting.getState());
            ((ChatSender) field("chatSender")).logout(false);
        }
        // The blocked paint finishes once the lock is released; join keeps it from racing the
        // paints below.
        painting.join();
        onEventThread(() -> canvas.paint(screen.getGraphics()));   // the paint the sign-out asked for
        // A fresh 240x320 image painted with all flags set gives the reference picture of the
        // sign-in form.
        Image form = Image.createImage(240, 320);
        MainCanvas.repaintFlags = Integer.MAX_VALUE;
        onEventThread(() -> canvas.paint(form.getGraphics()));
        // Only the canvas area is compared, so canvasWidth and canvasHeight must not exceed the
        // 240x320 image that getRGB reads from.
        int w = MainCanvas.canvasWidth, h = MainCanvas.canvasHeight;
        int[] shown = new int[w * h], expected = new int[w * h];
        screen.getRGB(shown, 0, w, 0, 0, w, h);
        form.getRGB(expected, 0, w, 0, 0, w, h);
        assertArrayEquals("the sign-in form", expected, shown);
    }

    @Test
    public void reconnectSignsInAgainAndSendsWhatWasWrittenMeanwhile() throws Exception {
        firstStartAndSignIn();
        ChatSender engine = (ChatSender) field("chatSender");
        engine.delayMillis = 100;
        openGroups();
        select(contact("bob"));
        key(FIRE);
        // The chosen item opens a chat with bob, which the wait below confirms by screen 6.
        choose(271);
        until("chat tab", () -> MainCanvas.screenId == 6);

        // The ports are kept so the restarted server listens where the client will connect again.
        int socketPort = server.socketPort(), httpPort = server.httpPort();
        server.stop();
        // Waits until the client's own retry has given up, shown by no connection, no loader and a
        // dialog; FIRE then dismisses the dialog.
        until("retry failed", () -> !ChatSender.connected && canvas.loader == null && !canvas.dialogs.isEmpty());
        key(FIRE);
        assertEquals("still in the chat", 6, MainCanvas.screenId);
        TextBox box = (TextBox) field("messageBox");
        command("writeCommand", canvas);
        until("write box", () -> main.display.getCurrent() == box);
        box.setString("written offline");
        command("sendCommand", box);

        // The new server reads the same data directory and starts on the old ports.
        server = new ChatServer(new File("stubs/chatserver/data"));
        server.start(socketPort, httpPort);
        // LEFT moves tab by tab back to the contact list, screen 10, where the options menu is
        // opened.
        while (MainCanvas.screenId != 10)
            key(LEFT);
        command("optionsCommand", canvas);
        choose(242);
        until("signed in again", () -> ChatSender.loggedIn);
        // Bob signs in as a second peer; the text in field 3 of the packet he reads shows that the
        // message written offline was sent after the reconnect.
        try (ChatSenderTest.Peer bob = new ChatSenderTest.Peer(socketPort, "bob", "bob1")) {
            assertEquals("written offline", bob.read(502).getString((short) 3));
        }
    }

    /** The presence mark of My account, Set status. */
    String markedStatus() throws Exception {
        // Returns the key of the status item whose value is "*", closing the menus first, or null
        // if no item is marked.
        command("optionsCommand", canvas);
        choose(190);
        choose(287);
        for (Object item : menu().children)
            if ("*".equals(((app.Attribute) item).value)) {
                closeMenus();
                return ((app.Attribute) item).key;
            }
        return null;
    }

    void closeMenus() throws Exception {
        // Each cancel closes one menu level, repeated until menu() reports none open.
        while (menu() != null)
            command("cancelCommand", canvas);
    }

    /** Alice's presence as bob's contact list gets it when he signs in. */
    String alicesPresenceForBob() throws Exception {
        // A fresh sign-in as bob receives presence packets; those are skipped until field 57 names
        // alice, and her field 58 is returned.
        try (ChatSenderTest.Peer bob = new ChatSenderTest.Peer(server.socketPort(), "bob", "bob1")) {
            Packet alice;
            do
                alice = bob.read(300);
            while (!"alice".equals(alice.getString((short) 57)));
            return alice.getString((short) 58);
        }
    }

    @Test
    public void signInSetsThePresenceOfTheSignInInvisibleOption() throws Exception {
        // After the first sign-in the marked status is string 224 and bob sees "1"; the settings
        // items then flip the sign-in option, and the next sign-in marks string 26 and shows "99"
        // to bob.
        firstStartAndSignIn();
        assertEquals(Resources.getString(224), markedStatus());
        assertEquals("1", alicesPresenceForBob());

        command("optionsCommand", canvas);
        choose(288);
        choose(183);
        choose(184);
        closeMenus();
        signOutAndSignIn("alice", "alice1");
        assertEquals(Resources.getString(26), markedStatus());
        assertEquals("offline to others", "99", alicesPresenceForBob());
    }

    @Test
    public void aChosenNetworksSignInTriesThatNetworkAlone() throws Exception {
        firstStartAndSignIn("erin", "erin1");   // on no other network
        ChatSender engine = (ChatSender) field("chatSender");
        command("optionsCommand", canvas);
        choose(188);
        choose(206);
        choose(296);
        // Waits for a dialog and for request 206 to leave the pending set; the sleep then gives
        // any further attempt time to appear, and only one dialog may remain.
        until("refused", () -> !canvas.dialogs.isEmpty() && !engine.isPending((short) 206));
        Thread.sleep(300);
        assertFalse("no other network tried", engine.isPending((short) 206));
        assertEquals(1, canvas.dialogs.size());
        assertTrue(((app.Attribute) canvas.dialogs.lastElement()).text.startsWith("Second network"));
    }

    /** A server that drops the connection before it answers the sign-in: the client's reader waits, not spins. */
    @Test
    public void aConnectionDroppedBeforeTheSignInIsAnsweredLeavesTheReaderIdle() throws Exception {
        // Fresh stores and start() leave the sign-in form; serverPort points at a local socket on
        // a free port (0) that accepts one connection and closes it, or times out after 5 s.
        emu.Emulator.freshChatStores();
        start();
        try (java.net.ServerSocket dropping = new java.net.ServerSocket(0)) {
            dropping.setSoTimeout(5000);
            ChatSender.serverPort = String.valueOf(dropping.getLocalPort());
            key(FIRE);
            enter("alice");
            enter("alice1");
            dropping.accept().close();
        }
        // Samples the connection thread's CPU time after a 200 ms settle; more than 100,000,000 ns
        // (100 ms) used in the next 500 ms means the reader is looping on the closed socket.
        java.lang.management.ThreadMXBean threads = java.lang.management.ManagementFactory.getThreadMXBean();
        Thread.sleep(200);
        long used = threads.getThreadCpuTime(ChatSender.connection.getId());
        Thread.sleep(500);
        used = threads.getThreadCpuTime(ChatSender.connection.getId()) - used;
        assertTrue("reader's CPU time in 500 ms: " + used / 1000000 + " ms", used < 100000000L);
    }
}
