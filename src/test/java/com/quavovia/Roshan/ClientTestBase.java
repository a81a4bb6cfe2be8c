package com.quavovia.Roshan;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;

import app.Attribute;
import app.Profile;
import chatserver.ChatServer;
import emu.Emulator;

/** Drives the chat client as a user does, against the server stand-in: the helpers the client tests share. */
public abstract class ClientTestBase {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, HASH = 35;
    static ChatServer server;
    final Image screen = Image.createImage(240, 320);
    Main main;
    MainCanvas canvas;

    @BeforeClass
    public static void startServer() throws Exception {
        Emulator.start();
        server = new ChatServer(new File("stubs/chatserver/data"));
        server.start(0, 0);
        Field jad = org.microemu.app.Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        java.util.jar.Attributes properties = ((Manifest) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
        properties.putValue("Chat-Host", "127.0.0.1");
        properties.putValue("Chat-Port", String.valueOf(server.socketPort()));
        properties.putValue("Chat-Url", "http://127.0.0.1:" + server.httpPort() + "/s/");
    }

    /**
     * The client of a test keeps its threads: signed out, it leaves the server and the next test alone,
     * once its queue of contacts (handled five a second into the one contact list) is empty.
     */
    @After
    public void signOut() throws Exception {
        if (canvas != null && ChatSender.loggedIn)
            ((ChatSender) field("chatSender")).logout(false);
        if (canvas != null) {
            Field queue = Resources.class.getDeclaredField("pendingMessages");
            queue.setAccessible(true);
            until("contacts handled", () -> ((java.util.Vector<?>) get(queue, canvas.resources)).isEmpty());
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    void start() throws Exception {
        new app.Static();
        main = new Main();
        canvas = null;
        until("canvas shown", () -> main.display.getCurrent() != null);
        canvas = (MainCanvas) main.display.getCurrent();
        until("start-up done", () -> canvas.filteredItems != null && canvas.progress == null);
    }

    void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            if (canvas != null && canvas.filteredItems != null) // not while the start-up sets the screen up
                paint();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** What the display does headless: paint sets the soft keys, so FIRE fires activeCommand. */
    void paint() {
        onEventThread(() -> {
            MainCanvas.repaintFlags = Integer.MAX_VALUE;   // not requestRepaint, which also posts a repaint to the event thread
            canvas.paint(screen.getGraphics());
        });
    }

    /**
     * Paints and keys come on the display's event thread, as on a phone: MicroEmulator's repaint requests
     * race with its event thread when they come from another (an NPE in EventDispatcher.put).
     */
    void onEventThread(Runnable job) {
        java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<>();
        javax.microedition.lcdui.Display.getDisplay(main).callSerially(() -> {
            try {
                job.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            done.get(20, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof Error)
                throw (Error) e.getCause();
            throw (RuntimeException) e.getCause();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A key after the screen is painted: while a new tab settles (400 ms) paint draws only the tab bar, not the soft keys. */
    void key(int... codes) throws InterruptedException {
        for (int code : codes) {
            until("tab bar settled", () -> !canvas.itemList.needsRefresh);
            paint();
            onEventThread(() -> canvas.leyPressed(code));
        }
        paint();
    }

    Object field(String name) throws Exception {
        Field field = MainCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    static Object get(Field field, Object on) {
        try {
            return field.get(on);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    void command(String name, Object on) throws Exception {
        canvas.commandAction((Command) field(name), (Displayable) on);
        paint();
    }

    /** FIRE opens the text box of the selected form field; OK takes the text. */
    void enter(String text) throws Exception {
        key(FIRE);
        type(text);
        until("form shown", () -> main.display.getCurrent() == canvas);
    }

    /** A first start, signed in as alice from the setup screen and the login form. */
    void firstStartAndSignIn() throws Exception {
        firstStartAndSignIn("alice", "alice1");
    }

    void firstStartAndSignIn(String user, String password) throws Exception {
        Emulator.freshChatStores();
        start();
        key(FIRE);
        enter(user);
        enter(password);
        signedIn();
    }

    /**
     * Answers the welcome dialog; its follow-up opens the start page and signs in the other
     * networks, and answers the dialog of one that refuses. The server's alerts for the user may then come up.
     */
    void signedIn() throws Exception {
        until("welcome", () -> ChatSender.loggedIn && MainCanvas.screenId == 10 && !canvas.dialogs.isEmpty());
        key(FIRE);
        until("networks tried", () -> canvas.signInStep == 4);
        if (!canvas.dialogs.isEmpty() && ((Attribute) canvas.dialogs.lastElement()).itemType == 2)
            key(FIRE);
        assertTrue(canvas.dialogs.isEmpty() || !canvas.alerts.isEmpty());
    }

    Attribute menu() {
        return canvas.openMenus.isEmpty() ? null : (Attribute) canvas.openMenus.lastElement();
    }

    Attribute item() {
        return (Attribute) menu().children.elementAt(menu().position);
    }

    /** DOWN to the item labelled id, then FIRE. */
    void choose(int id) throws Exception {
        for (int i = 0; i < 20 && !item().key.equals(Resources.getString(id)); i++)
            key(DOWN);
        key(FIRE);
    }

    /** DOWN to the form's row of the group with this id. */
    void groupRow(String id) throws Exception {
        do
            key(DOWN);
        while (!id.equals(canvas.activeWidget.getValue(canvas.activeWidget.getSelectedIndex())));
        assertEquals(12, canvas.activeWidget.getItemType(canvas.activeWidget.getSelectedIndex()));
    }

    /** Both groups open, with alice's contacts bob and carol in them. */
    void openGroups() throws Exception {
        openGroups("bob");
    }

    void openGroups(String handle) throws Exception {
        until("both groups", () -> group("Friends") != null && group("Work") != null);
        for (Object group : canvas.contactList.getGroups())
            ((Profile) group).expanded = true;
        canvas.contactList.flushPending();
        until("contacts", () -> contact(handle) != null && contact("carol") != null);
    }

    Profile contact(String handle) {
        for (int i = 0; i < canvas.contactList.getCount(); i++)
            if (handle.equals(canvas.contactList.getProfile(i).type1Handle))
                return canvas.contactList.getProfile(i);
        return null;
    }

    Profile group(String name) {
        for (Object group : canvas.contactList.getGroups())
            if (name.equals(((Profile) group).url))
                return (Profile) group;
        return null;
    }

    /** UP or DOWN to the row of the contact list. */
    void select(Profile row) throws Exception {
        int index = 0;
        while (canvas.contactList.getProfile(index) != row)
            index++;
        while (canvas.contactList.getSelection() != index)
            key(canvas.contactList.getSelection() > index ? UP : DOWN);
    }

    void type(String text) throws Exception {
        TextBox box = (TextBox) field("inputBox");
        until("text box shown", () -> main.display.getCurrent() == box);
        box.setString(text);
        command("okCommand", box);
    }

    /** Options open the menu titled with the user's name; its Status message reaches the peer. */
    void setStatusMessageSeenBy(ChatSenderTest.Peer peer, String user, String text) throws Exception {
        command("optionsCommand", canvas);
        assertEquals(user, menu().title);
        choose(323);
        type(text);
        while (!text.equals(peer.read(302).getString((short) 2)))
            ;
    }

    /** Options, My account, Display picture, then the photo source. */
    void displayPictureFrom(int source) throws Exception {
        command("optionsCommand", canvas);
        choose(190);
        choose(55);
        choose(source);
    }

    /** Contact bob's Private chat, once he is online. */
    void openChatWithBob() throws Exception {
        openChatWithBob(237);
    }

    /** Opens a chat with bob from his menu in the contact list: Private chat (237, bob online) or Leave message (271). */
    void openChatWithBob(int item) throws Exception {
        until("bob's presence", () -> (contact("bob").presence != 99) == (item == 237));
        select(contact("bob"));
        key(FIRE);
        choose(item);
        if (item == 237)
            key(FIRE);
        until("chat tab", () -> MainCanvas.screenId == 6);
    }

    String chatWithBob() {
        try {
            int tab = canvas.itemList.indexOfChatByHandle("bob");
            return tab < 0 ? "" : ChatSenderTest.lines(canvas.itemList.getChat(tab));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

}
