/*
 * Starts the emulator, the chat server and one Main MIDlet once for the whole class. It then
 * points ChatSender's static host, port and URL at that server before any test logs in. Each test
 * works on the shared static canvas and engine: alice() restores a socket-transport login whatever
 * the previous test left, and Peer opens a separate socket client that logs in and exchanges
 * Packet frames with the server. until polls a Callable every 50 ms, up to 200 times (about 10 s),
 * and lines and shown read a conversation's text by reflection to check what reached the screen.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.Callable;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.Attribute;
import app.Packet;
import app.PageCache;
import app.Static;
import chatserver.ChatServer;
import emu.Emulator;

/**
 * The session engine through the running MIDlet against the chat server stand-in. The MIDlet is
 * alice; the second client (bob) is a plain socket speaking the same frames through app.Packet,
 * because MainCanvas and ChatSender keep their state in statics.
 */
public class ChatSenderTest {
    static ChatServer server;
    static MainCanvas canvas;
    static ChatSender engine;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        new Static();
        Emulator.freshChatStores();
        server = new ChatServer(new File("stubs/chatserver/data"));
        // The ports are read back from the server below rather than fixed here.
        server.start(0, 0);
        Main main = new Main();
        // The canvas is on the display only once Main has started up, so the wait retries until
        // getCurrent returns it.
        canvas = until(() -> (MainCanvas) main.display.getCurrent());
        Field field = MainCanvas.class.getDeclaredField("chatSender");
        field.setAccessible(true);
        // chatSender is private and set during start-up; polling it by reflection until it is
        // non-null gives the tests the same engine the canvas uses.
        engine = until(() -> (ChatSender) field.get(canvas));
        // Every test logs in after these assignments, through alice() or login.
        ChatSender.host = "127.0.0.1";
        ChatSender.serverPort = "" + server.socketPort();
        ChatSender.serverUrl = "http://127.0.0.1:" + server.httpPort() + "/s/";
    }

    @AfterClass
    public static void stop() throws Exception {
        // Ends alice's session before the server stops.
        engine.logout(false);
        server.stop();
    }

    static <T> T until(Callable<T> value) throws Exception {
        for (int i = 0; i < 200; i++) {
            T result = value.call();
            // A result counts only when it is non-null and not Boolean.FALSE, so the same helper
            // waits both for objects and for boolean conditions.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(50);
        }
        // fail throws an AssertionError, so the return is never reached.
        fail("timed out");
        return null;
    }

    static void login(String user, String password) throws Exception {
        // startLogin is private, so it is called by reflection with the user name and password.
        Method login = MainCanvas.class.getDeclaredMethod("startLogin", String.class, String.class);
        login.setAccessible(true);
        login.invoke(canvas, user, password);
    }

    /** Alice logged in over the socket transport, whatever the test before left. */
    static void alice() throws Exception {
        // Logs in again only when alice is logged out or the transport is not 2, the value
        // loginAndPushesOverTheHttpTransport puts back after using 1.
        if (!ChatSender.loggedIn || MainCanvas.transport != 2) {
            engine.logout(false);
            MainCanvas.transport = 2;
            login("alice", "alice1");
            until(() -> ChatSender.loggedIn);
        }
    }

    /** The shown lines of a conversation or notice, joined. */
    static String lines(Attribute a) throws Exception {
        Field field = Attribute.class.getDeclaredField("lines");
        field.setAccessible(true);
        // lines is a private Vector of strings; joining them with single spaces lets a contains
        // check match text across line boundaries.
        return String.join(" ", (Vector<String>) field.get(a));
    }

    /** Waits until the conversation tab at the index shows the text. */
    static void shown(Callable<Integer> index, String text) throws Exception {
        // index is called again on each poll because the tab may not exist yet; a negative index
        // ends that try before getChat is reached.
        until(() -> index.call() >= 0 && lines(canvas.itemList.getChat(index.call())).contains(text));
    }

    /** A second client on its own socket, speaking the frames through app.Packet. */
    static final class Peer implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;

        Peer(int port, String user, String password) throws Exception {
            socket = new Socket("127.0.0.1", port);
            // The 5000 ms read timeout makes read throw instead of blocking for ever when the
            // expected frame never comes.
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
            // Logs in with frame 200 (field 1 the user, field 2 the password) and blocks until a
            // 201 answer arrives.
            send(200, 1, user, 2, password);
            assertNotNull(read(201));
        }

        void send(int type, Object... fields) throws Exception {
            Packet p = new Packet((short) type);
            for (int i = 0; i < fields.length; i += 2) {
                // Fields are id/value pairs. The id is unboxed and narrowed to short, and the
                // value becomes a String or Integer Attribute, so send(700, 1, "lobby") adds one
                // entry with id 1. A value of any other type throws ClassCastException.
                short id = (short) (int) (Integer) fields[i];
                p.addEntry(fields[i + 1] instanceof String ? new Attribute(id, (String) fields[i + 1]) : new Attribute(id, (Integer) fields[i + 1]));
            }
            OutputStream out = socket.getOutputStream();
            out.write(p.toBytes());
            out.flush();
        }

        Packet read(int type) throws Exception {
            // Frames of other types are read and dropped, so a frame skipped here is never seen by
            // a later read.
            while (true) {
                Packet p = new Packet();
                p.readFrom(in);
                if (p.type == type) {
                    return p;
                }
            }
        }

        public void close() throws Exception {
            socket.close();
        }
    }

    @Test
    public void loginWithWrongThenGoodPassword() throws Exception {
        // Starts logged out on transport 2 with the stored contacts cleared, so Bob Baker has to
        // come from this login.
        engine.logout(false);
        MainCanvas.transport = 2;
        app.ChatController.clearStored();   // the contacts of an earlier login
        // Counting the dialogs first lets the wait notice the new rejection even if older dialogs
        // remain.
        int notices = canvas.dialogs.size();
        login("alice", "wrong");
        until(() -> canvas.dialogs.size() > notices);
        assertEquals("Wrong user name or password", ((Attribute) canvas.dialogs.lastElement()).text);
        assertFalse(ChatSender.loggedIn);

        login("alice", "alice1");
        until(() -> ChatSender.loggedIn);
        assertTrue(ChatSender.connected);
        assertNotNull(ConnectionThread.sessionId);
        // the groups and contacts come through the Resources queue into the contact list (shown on paint)
        until(() -> {
            // Each poll flushes the pending entries and expands every row, so that contacts inside
            // groups become rows the label check can reach.
            canvas.contactList.flushPending();
            for (int i = 0; i < canvas.contactList.getCount(); i++) {
                canvas.contactList.setExpanded(true, i);
                if ("Bob Baker".equals(canvas.contactList.getProfile(i).label)) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void privateMessagesReachTheOtherClient() throws Exception {
        alice();
        try (Peer bob = new Peer(server.socketPort(), "bob", "bob1")) {
            // bob must get a 502 frame carrying the text in field 3 and alice's handle in field 5.
            engine.sendPrivateMessage((short) 1, "bob", 1, "hi bob", null, (short) 1, -1);
            Packet line = bob.read(502);
            assertEquals("hi bob", line.getString((short) 3));
            assertEquals("alice", line.getString((short) 5));

            // Field 3 names the target, here alice and in the room test the room, and field 4 the
            // text; the line must show in the tab found by bob's handle.
            bob.send(500, 1, 1, 2, 1, 3, "alice", 4, "hi alice");
            shown(() -> canvas.itemList.indexOfChatByHandle("bob"), "hi alice");
        }
        // carol has no connection at this point; waiting until no 500 request is pending makes
        // sure the server answered before carol logs in and reads the kept line.
        engine.sendPrivateMessage((short) 1, "carol", 1, "while you were away", null, (short) 1, -1);
        until(() -> !engine.isPending((short) 500));
        try (Peer carol = new Peer(server.socketPort(), "carol", "carol1")) {
            assertEquals("kept for the next login", "while you were away", carol.read(502).getString((short) 3));
        }
    }

    @Test
    public void roomMessagesReachTheMembers() throws Exception {
        alice();
        try (Peer bob = new Peer(server.socketPort(), "bob", "bob1")) {
            bob.send(700, 1, "lobby");
            bob.read(701);
            canvas.joinRoom("lobby", false);
            // The room tab is found by name and item type 5; its welcome line shows the join went
            // through before bob's 503 notice is checked.
            shown(() -> canvas.itemList.indexOfTypedItem("lobby", 5), "Welcome to the lobby.");
            assertEquals("Alice Archer has joined", bob.read(503).getString((short) 3));

            engine.sendGroupMessage((short) 1, "lobby", "hello room", null, null, (short) 1, -1);
            Packet line = bob.read(502);
            assertEquals("hello room", line.getString((short) 3));
            // Room lines reach bob with the room name in field 8, while the private line above
            // carried the sender in field 5.
            assertEquals("lobby", line.getString((short) 8));

            bob.send(500, 1, 3, 2, 1, 3, "lobby", 4, "hi all");
            shown(() -> canvas.itemList.indexOfTypedItem("lobby", 5), "hi all");
        }
    }

    @Test
    public void pageAndItsImageAreFetched() throws Exception {
        alice();
        // The tab is found by type 7, and its content is waited for separately because it may
        // still be null when the tab appears.
        canvas.sendRequest(MainCanvas.baseUrl + "index.txt", null, true, true, null);
        PageCache page = until(() -> {
            int tab = canvas.itemList.findTabByType(7);
            return tab < 0 ? null : canvas.itemList.getPage(tab);
        });
        Vector<?> content = until(() -> page.currentPage.content);
        // the server knows the session by the sid header that logged-in fetches carry
        assertTrue(content.toString(), content.contains("Hello, Alice Archer."));
        // the page's image goes over the session (922/923), asked for by the page's ticks
        assertNotNull(until(() -> page.getEntry(MainCanvas.baseUrl + "logo.png")).image);
    }

    @Test
    public void loginAndPushesOverTheHttpTransport() throws Exception {
        engine.logout(false);
        // Transport 1 is the HTTP path; the finally block logs out and puts back transport 2, so
        // later calls to alice() log in over the socket again.
        MainCanvas.transport = 1;
        try {
            login("alice", "alice1");
            until(() -> ChatSender.loggedIn);
            try (Peer bob = new Peer(server.socketPort(), "bob", "bob1")) {
                bob.send(500, 1, 1, 2, 1, 3, "alice", 4, "polled");
                // the push waits at the server until the client's next poll
                shown(() -> canvas.itemList.indexOfChatByHandle("bob"), "polled");
            }
        } finally {
            engine.logout(false);
            MainCanvas.transport = 2;
        }
    }
}
