/*
 * Walks the client from first start through sign-in, soft keys, menus and tabs, contact and group
 * changes, messages and device features, with the ClientTestBase key and command helpers against a
 * ChatServer. Where the server's side must be seen or driven, a ChatSenderTest.Peer signs in as
 * another user and sends or reads packets. After each step the test reads MainCanvas statics such
 * as screenId, openMenus and dialogs to see where a key or command landed. Tests that change
 * shared server data, such as carol's group, put it back, because later tests sign in to the same
 * accounts and expect carol in Work.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.Attribute;
import app.Profile;
import emu.Emulator;

/** The chat client as a user drives it: start, sign in, soft keys and menus, against the server stand-in. */
public class StartLoginAndMenusTest extends ClientTestBase {
    @Test
    public void firstStartShowsSetupThenTheLoginFormWhichSignsInOrShowsTheServerError() throws Exception {
        Emulator.freshChatStores();
        new app.Static();
        // Record store "40" is opened and its monitor taken before Main is built, so start-up
        // stalls while the progress box can still be seen.
        RecordStore cached = RecordStore.openRecordStore("40", true);
        synchronized (cached) { // holds the start-up at its cached-map read
            main = new Main();
            until("canvas shown", () -> main.display.getCurrent() != null);
            canvas = (MainCanvas) main.display.getCurrent();
            assertNotNull("progress box", canvas.progress);
        }
        // Once the lock is released, start-up runs on to the setup screen, 49, and clears the
        // progress box.
        until("setup screen", () -> MainCanvas.screenId == 49 && canvas.progress == null);

        // FIRE leaves setup for the sign-in form, screen 15, where a wrong password must bring the
        // server's error and keep the form.
        key(FIRE);
        assertEquals(15, MainCanvas.screenId);
        enter("alice");
        enter("wrong");
        until("server error", () -> !canvas.dialogs.isEmpty());
        assertEquals("Wrong user name or password", ((Attribute) canvas.dialogs.lastElement()).text);
        assertEquals(15, MainCanvas.screenId);
        assertFalse(ChatSender.loggedIn);

        // FIRE dismisses the error dialog, and entering alice1 then completes the sign-in.
        key(FIRE);
        enter("alice1");
        signedIn();
        until("groups", () -> canvas.contactList.getGroups().size() == 2);
        // A TreeSet sorts the group urls, so the check does not depend on the order the server
        // sends them.
        java.util.Set<String> groups = new java.util.TreeSet<>();
        for (Object group : canvas.contactList.getGroups())
            groups.add(((Profile) group).url);
        assertEquals("[Friends, Work]", groups.toString());
    }

    /** Options → Settings → Sign in → Auto sign-in, then Exit from the options menu. */
    void setAutoSignInAndExit(int expected) throws Exception {
        // Toggles auto sign-in under the settings menus and checks that setting 5 now equals
        // expected and shows string 223 for 1 or 221 for 0.
        command("optionsCommand", canvas);
        choose(288);
        choose(183);
        choose(27);
        assertEquals(expected, MainCanvas.appSettings.getInteger((short) 5).intValue());
        assertEquals(Resources.getString(expected == 1 ? 223 : 221), item().value);
        // The two cancels step back out of the settings menus before item 121 is chosen to exit.
        command("cancelCommand", canvas);
        command("cancelCommand", canvas);
        choose(121);
        assertFalse(ChatSender.loggedIn);
        // destroyed is a private field of MIDlet, read by reflection to prove the application was
        // destroyed.
        Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue("exited", destroyed.getBoolean(main));
    }

    @Test
    public void aStoredUserGetsTheLoginFormOrIsSignedInByItself() throws Exception {
        // With auto sign-in 0, a restart shows the form filled with alice and alice1 and starts no
        // loader, so the user still confirms.
        firstStartAndSignIn();
        setAutoSignInAndExit(0);

        start();
        assertEquals(15, MainCanvas.screenId);
        assertNull("no sign-in started", canvas.loader);
        assertEquals("alice", canvas.activeWidget.getValue(0));
        assertEquals("alice1", canvas.activeWidget.getValue(1));
        // DOWN moves to the password field, where alice1 is entered again before the sign-in.
        key(DOWN);
        enter("alice1");
        signedIn();
        // With auto sign-in set to 1, the next start signs in with no key pressed.
        setAutoSignInAndExit(1);

        start();
        signedIn();
    }

    @Test
    public void softKeysOpenMenusToggleASettingAndTheTabListSelectsAChat() throws Exception {
        firstStartAndSignIn();

        // The options menu opens one level; DOWN and UP move its position by one.
        command("optionsCommand", canvas);
        assertEquals(1, canvas.openMenus.size());
        key(DOWN);
        assertEquals(1, menu().position);
        key(UP);
        assertEquals(0, menu().position);
        // Walks at most 20 items to reach item 288; RIGHT opens its submenu as a second level and
        // LEFT closes it again.
        for (int i = 0; i < 20 && !item().key.equals(Resources.getString(288)); i++)
            key(DOWN);
        key(RIGHT);
        assertEquals(Resources.getString(235), item().key);
        assertEquals(2, canvas.openMenus.size());
        key(LEFT);
        assertEquals(1, canvas.openMenus.size());
        // FIRE reopens the submenu and three DOWNs reach item 302; its FIRE flips setting 2
        // between 0 and 1 and updates the shown value while both menus stay open.
        key(FIRE, DOWN, DOWN, DOWN);
        assertEquals(Resources.getString(302), item().key);
        int sound = MainCanvas.getSetting(2);
        key(FIRE);
        assertEquals(1 - sound, MainCanvas.getSetting(2));
        assertEquals(Resources.getString(sound == 1 ? 221 : 223), item().value);
        assertEquals("menu stays open", 2, canvas.openMenus.size());
        command("cancelCommand", canvas);
        command("cancelCommand", canvas);
        assertTrue(canvas.openMenus.isEmpty());

        // the room list tab: expand a category, join its first room
        key(RIGHT);
        assertEquals(55, MainCanvas.screenId);
        until("rooms", () -> canvas.roomList.getCount() > 0);
        command("optionsCommand", canvas);
        key(FIRE);
        // A second row of type 2 shows the category opened and listed a room, which the second
        // options item joins.
        until("rooms of the category", () -> canvas.roomList.getCount() > 1 && canvas.roomList.getItemAt(1).type == 2);
        key(DOWN);
        command("optionsCommand", canvas);
        assertEquals(Resources.getString(169), item().key);
        key(FIRE);
        until("chat tab", () -> MainCanvas.screenId == 6);

        key(RIGHT);   // from the last tab round to the contact list, past the start page
        assertEquals(10, MainCanvas.screenId);
        // '#' opens the tab list (menu type 47) at the lobby chat; FIRE switches to it and closes
        // the list, and a second '#' closes a list that '#' opened.
        key(HASH);
        assertEquals(47, menu().type);
        assertEquals("lobby", item().key);
        key(FIRE);
        assertEquals(6, MainCanvas.screenId);
        assertTrue(canvas.openMenus.isEmpty());
        key(HASH);
        assertEquals(47, menu().type);
        key(HASH);
        assertTrue("'#' closes the tab list", canvas.openMenus.isEmpty());
    }

    @Test
    public void aRoomJoinedByNameIsClearedAndTheCameraTakesADisplayPicture() throws Exception {
        firstStartAndSignIn();

        // From the room list tab, item 270 opens inputBox for a room name.
        key(RIGHT);
        command("optionsCommand", canvas);
        choose(270);
        TextBox box = (TextBox) field("inputBox");
        until("text box shown", () -> main.display.getCurrent() == box);
        box.setString("lobby");
        command("okCommand", box);
        // The room tab is told apart by screen 6 together with the selected chat's name being
        // lobby.
        until("room tab", () -> MainCanvas.screenId == 6 && "lobby".equals(canvas.itemList.getChat(canvas.itemList.selectedIndex).name));
        Attribute chat = canvas.itemList.getChat(canvas.itemList.selectedIndex);
        // lines is private in Attribute and read by reflection; waiting for the welcome line gives
        // the clear command something to remove.
        Field lines = Attribute.class.getDeclaredField("lines");
        lines.setAccessible(true);
        until("welcome line", () -> !((java.util.Vector<?>) get(lines, chat)).isEmpty());
        command("optionsCommand", canvas);
        choose(259);
        assertTrue("chat cleared", ((java.util.Vector<?>) get(lines, chat)).isEmpty());

        // Item 237 lists participants as menu type 30; FIRE on alice opens a private chat with
        // her.
        command("optionsCommand", canvas);
        choose(237);
        until("participants", () -> menu() != null && menu().type == 30);
        assertEquals("alice", item().key);
        key(FIRE);
        until("private chat", () -> MainCanvas.screenId == 6 && "alice".equals(canvas.itemList.getChat(canvas.itemList.selectedIndex).getHandle()));

        while (MainCanvas.screenId != 10)
            key(LEFT);
        // These properties report media 1.1 with video capture, after which picture source 130
        // leads to the camera screen, 45.
        System.setProperty("microedition.media.version", "1.1");
        System.setProperty("supports.video.capture", "true");
        displayPictureFrom(130);
        assertEquals(45, MainCanvas.screenId);
        app.VideoSnapshot camera = (app.VideoSnapshot) field("camera");
        // okCommand on the camera form takes the snapshot; the test waits for state 2 and for the
        // canvas to return, then expects snapshotData to be set.
        command("okCommand", field("cameraForm"));
        until("snapshot taken", () -> camera.state == 2);
        until("viewfinder closed", () -> main.display.getCurrent() == canvas);
        assertNotNull(camera.snapshotData);
        command("closeCommand", canvas);
        assertEquals(10, MainCanvas.screenId);
    }

    @Test
    public void aContactsProfileShowsInADialogAndTheInviteFormPutsAFriendIntoAGroup() throws Exception {
        firstStartAndSignIn();
        openGroups();
        select(contact("bob"));
        Profile contact = contact("bob");
        // Waits for bob's presence 99, since the item FIRE offers depends on whether he is online.
        until("bob offline", () -> contact.presence == 99);
        key(FIRE);
        choose(133);
        // The profile dialog's title is the contact's label and its text begins with the
        // type1Handle; FIRE closes it.
        Attribute dialog = (Attribute) canvas.dialogs.lastElement();
        assertEquals(contact.label, dialog.title);
        assertTrue(dialog.text, dialog.text.startsWith(contact.type1Handle));
        key(FIRE);
        assertTrue(canvas.dialogs.isEmpty());

        key(FIRE);
        assertEquals("bob is offline", Resources.getString(271), item().key);
        key(FIRE);
        until("chat tab", () -> MainCanvas.screenId == 6);
        assertEquals("bob", canvas.itemList.getChat(canvas.itemList.selectedIndex).getHandle());

        key(RIGHT);   // from the last tab round to the contact list, past the start page
        command("optionsCommand", canvas);
        // Item 367 opens the invite form, screen 57, where carol is typed and group row 1 chosen.
        choose(367);
        assertEquals(57, MainCanvas.screenId);
        enter("carol");
        groupRow("1");
        key(FIRE);
        until("carol in Friends", () -> contact("carol").parentId == 1);
        ((ChatSender) field("chatSender")).addContact("carol", 2); // back in Work, for the other tests
        until("carol back in Work", () -> contact("carol").parentId == 2);
    }

    @Test
    public void theAddContactFormAndMoveToGroupPutAUserIntoAGroup() throws Exception {
        firstStartAndSignIn();
        openGroups();
        until("carol in Work", () -> contact("carol").parentId == 2);

        // The add contact form, screen 52, runs twice: dave, unknown to the server, gives an
        // error, while carol moves to group 1.
        for (String handle : new String[] {"dave", "carol"}) {
            command("optionsCommand", canvas);
            choose(128);
            choose(12);
            choose(15);
            assertEquals(52, MainCanvas.screenId);
            enter(handle);
            groupRow("1");
            key(FIRE);
            // The form returns to the contact list at once; the server's answer comes later, so
            // the error is awaited and then dismissed.
            assertEquals(10, MainCanvas.screenId);
            if (handle.equals("dave")) {
                until("error for dave", () -> !canvas.dialogs.isEmpty());
                assertEquals("No user named dave", ((Attribute) canvas.dialogs.lastElement()).text);
                key(FIRE);
            }
        }
        until("carol in Friends", () -> contact("carol") != null && contact("carol").parentId == 1);

        select(contact("carol"));
        key(FIRE);
        // Item 205 lists the groups; DOWN moves until Work is selected and FIRE moves carol there.
        choose(205);
        while (!"Work".equals(item().key))
            key(DOWN);
        key(FIRE);
        until("carol back in Work", () -> contact("carol").parentId == 2);
    }

    @Test
    public void groupsAndContactsAreAddedRenamedAndRemovedOnTheServer() throws Exception {
        firstStartAndSignIn();
        openGroups();
        // Adds the group Family, renames it Relatives, then renames bob's label to Bobby, waiting
        // each time for the server's change to show.
        command("optionsCommand", canvas);
        choose(128);
        choose(12);
        choose(39);
        type("Family");
        until("group added", () -> group("Family") != null);
        select(group("Family"));
        command("optionsCommand", canvas);
        choose(139);
        type("Relatives");
        until("group renamed", () -> group("Relatives") != null && group("Family") == null);
        select(contact("bob"));
        key(FIRE);
        choose(107);
        type("Bobby");
        until("contact renamed", () -> "Bobby".equals(contact("bob").label));

        // Relatives is removed, then bob; after reset() bob must still be missing.
        select(group("Relatives"));
        command("optionsCommand", canvas);
        choose(136);
        select(contact("bob"));
        key(FIRE);
        choose(96);
        assertNull(group("Relatives"));
        assertNull(contact("bob"));
        canvas.contactList.reset();
        assertNull("not stored either", contact("bob"));

        // Refresh contacts lists what the server keeps: carol, dropped here only, comes back; bob does not
        ChatSender engine = (ChatSender) field("chatSender");
        // Waits until requests 312 and 316 are no longer pending, so the server has applied both
        // removals before the refresh.
        until("server answered", () -> !engine.isPending((short) 312) && !engine.isPending((short) 316));
        openGroups("carol");
        // Carol is removed only from the local list; the refresh, item 90, must bring her back
        // from the server while bob and Relatives stay gone.
        canvas.contactList.remove(contact("carol"));
        command("optionsCommand", canvas);
        choose(128);
        choose(90);
        openGroups("carol");
        assertNull("removed on the server", contact("bob"));
        assertNull(group("Relatives"));
        // Adding bob again shows that the server kept his label Bobby.
        engine.addContact("bob", 1);
        until("bob back", () -> contact("bob") != null);
        assertEquals("Bobby", contact("bob").label);
    }

    @Test
    public void aUserWhoAddsAliceAsksHerAndYesAddsThemBack() throws Exception {
        firstStartAndSignIn();
        openGroups();
        // Alice removes bob first, so bob's own add arrives as a new request.
        select(contact("bob"));
        key(FIRE);
        choose(96);
        ChatSender engine = (ChatSender) field("chatSender");
        until("bob removed", () -> !engine.isPending((short) 316));
        try (ChatSenderTest.Peer bob = new ChatSenderTest.Peer(server.socketPort(), "bob", "bob1")) {
            // Bob's peer sends packets 316 and 310 naming alice, and the request dialog must
            // appear through paints alone.
            bob.send(316, 1, "alice");
            bob.send(310, 1, "alice", 2, 1);
            for (int i = 0; i < 200 && canvas.dialogs.isEmpty(); i++) { // painted only as the client asks, with no key
                Thread.sleep(25);
                onEventThread(() -> canvas.paint(screen.getGraphics()));
            }
            assertFalse("request shown without a key", canvas.dialogs.isEmpty());
            Attribute dialog = (Attribute) canvas.dialogs.lastElement();
            // The request is a dialog of item type 5 naming bob in full; FIRE accepts, adding bob
            // back and leaving no second dialog.
            assertEquals(5, dialog.itemType);
            assertTrue(dialog.text, dialog.text.startsWith("Bob Baker (bob) added you."));
            key(FIRE);
            until("bob added back", () -> contact("bob") != null);
            assertTrue("answered once", canvas.dialogs.isEmpty());
        }
    }

    @Test
    public void aContactsNumberFillsTheCallFormAndTakesATextMessage() throws Exception {
        // Registers an SMS implementation that writes to a temporary outbox file, one line per
        // message as number, tab, text.
        new standin.SmsNetwork().registerImplementation(null);
        File outbox = File.createTempFile("sms", ".txt");
        System.setProperty("sms.outbox", outbox.getPath());
        firstStartAndSignIn();
        openGroups();
        select(contact("bob"));
        key(FIRE);
        // Item 41 opens the call form, screen 17, with bob's number; the user's own number is
        // found by walking the labels up to string 201.
        choose(41);
        assertEquals(17, MainCanvas.screenId);
        assertEquals("5550101", canvas.activeWidget.getValue(0));
        int from = 0;
        while (!Resources.getString(201).equals(canvas.activeWidget.getLabel(from)))
            from++;
        assertEquals("the user's own number", "5550100", canvas.activeWidget.getValue(from));
        command("cancelCommand", canvas);
        assertEquals(10, MainCanvas.screenId);

        // Item 299 sends a text to bob, whose number and text must appear in the outbox.
        key(FIRE);
        choose(299);
        type("see you");
        assertEquals("5550101\tsee you\n", new String(java.nio.file.Files.readAllBytes(outbox.toPath()), "UTF-8"));
    }

    @Test
    public void aNetworksMenuTogglesItsAutoSignInSignsInToItAndSignsOut() throws Exception {
        firstStartAndSignIn();
        // Item 188 opens the networks menu (type 27) and 206 one network's menu (type 24), where
        // item 27 flips setting 4.
        command("optionsCommand", canvas);
        choose(188);
        assertEquals(27, menu().type);
        choose(206);
        assertEquals(24, menu().type);
        int auto = MainCanvas.getSetting(4);
        choose(27);
        assertEquals(1 - auto, MainCanvas.getSetting(4));
        assertEquals(Resources.getString(auto == 1 ? 221 : 223), item().value);
        key(FIRE); // back as it was: the setting outlives this client
        assertEquals(auto, MainCanvas.getSetting(4));
        // Two UPs reach item 296, which signs in to network A and closes the menus.
        key(UP, UP);
        assertEquals(Resources.getString(296), item().key);
        key(FIRE);
        assertTrue(canvas.openMenus.isEmpty());
        until("signed in", () -> MainCanvas.onNetworkA);   // alice has an account on both networks
        // Item 297 signs out of network A alone, and 295 then signs out of every network without a
        // dialog.
        command("optionsCommand", canvas);
        choose(188);
        choose(206);
        choose(297);
        until("signed out", () -> !MainCanvas.onNetworkA);
        assertTrue("the other network stays", MainCanvas.onNetworkB);
        command("optionsCommand", canvas);
        choose(188);
        choose(295);
        until("all signed out", () -> !MainCanvas.onNetworkB);
        assertTrue(canvas.dialogs.isEmpty());
    }

    @Test
    public void aUserWithNoContactsSetsAStatusMessageThatTheirContactsSee() throws Exception {
        firstStartAndSignIn("erin", "erin1");
        // Carol's peer signs in before erin sets her message, so it is open to receive what erin
        // sends.
        try (ChatSenderTest.Peer carol = new ChatSenderTest.Peer(server.socketPort(), "carol", "carol1")) {
            setStatusMessageSeenBy(carol, "erin", "out for lunch");
        }
    }

    @Test
    public void theFilePickerOpensAFolderAndShowsAnImage() throws Exception {
        // Builds a temporary root with folder c holding an 8x8 PNG and registers it as the file
        // system's root.
        File files = java.nio.file.Files.createTempDirectory("fs").toFile();
        new File(files, "c").mkdir();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(files, "c/pic.png"));
        new org.microemu.cldc.file.FileSystem().registerImplementation(java.util.Collections.singletonMap("fsRoot", files.getPath()));
        firstStartAndSignIn();
        // Picture source 129 opens the picker, screen 47; each key waits for state -1 before the
        // next.
        displayPictureFrom(129);
        assertEquals(47, MainCanvas.screenId);
        app.FileBrowser picker = (app.FileBrowser) field("filePicker");
        until("roots", () -> picker.state == -1);
        key(FIRE);
        until("folder", () -> picker.state == -1);
        key(DOWN, FIRE);
        until("image", () -> picker.state == -1 && picker.imageData != null);
        // Mode 1 while the image is shown; cancel returns to mode 0 in the folder.
        assertEquals(1, picker.mode);
        command("cancelCommand", canvas);
        assertEquals(0, picker.mode);
        // the same file, now no picture: its error shows, not the picture before
        java.nio.file.Files.write(new File(files, "c/pic.png").toPath(), new byte[] {1, 2, 3});
        // The same file, now three bytes long, must leave imageData null and a status set.
        key(FIRE);
        until("decode failed", () -> picker.state == -1);
        assertNull(picker.imageData);
        assertNotNull(picker.status);
        command("cancelCommand", canvas);
        command("closeCommand", canvas);
        assertEquals(10, MainCanvas.screenId);
    }

    @Test
    public void theWriteBoxSendsAMessageWithAnEmoticonAndMoreOpensTheChatOptions() throws Exception {
        firstStartAndSignIn();
        openGroups();
        try (ChatSenderTest.Peer bob = new ChatSenderTest.Peer(server.socketPort(), "bob", "bob1")) {
            openChatWithBob();
            // The write box takes "hi ", and the emoticon grid, screen 7, inserts the id of its
            // selected item.
            TextBox box = (TextBox) field("messageBox");
            command("writeCommand", canvas);
            until("write box", () -> main.display.getCurrent() == box);
            box.setString("hi ");
            command("emoticonsCommand", box);
            assertEquals(7, MainCanvas.screenId);
            until("emoticons", () -> canvas.emoticonGrid.children.size() > 0);
            String emoticon = ((Attribute) canvas.emoticonGrid.children.elementAt(canvas.emoticonGrid.position)).id;
            command("insertCommand", canvas);
            until("back in the write box", () -> main.display.getCurrent() == box);
            assertEquals("hi " + emoticon, box.getString());
            command("sendCommand", box);
            // Bob's peer gets the text in field 3 and the chat shows it.
            assertEquals("hi " + emoticon, bob.read(502).getString((short) 3));
            assertTrue(chatWithBob().contains("hi " + emoticon));

            // moreCommand leaves the write box for the canvas with the chat options menu, type 29.
            command("writeCommand", canvas);
            command("moreCommand", box);
            until("chat shown", () -> main.display.getCurrent() == canvas);
            assertEquals(29, menu().type);
        }
    }

    @Test
    public void aBlockedUsersMessagesStayAwayUntilBlockedUsersLetsThemIn() throws Exception {
        firstStartAndSignIn();
        openGroups();
        select(contact("bob"));
        key(FIRE);
        // Item 38 blocks bob; the wait ends when request 320 is no longer pending.
        choose(38);
        ChatSender engine = (ChatSender) field("chatSender");
        until("blocked", () -> !engine.isPending((short) 320));
        try (ChatSenderTest.Peer bob = new ChatSenderTest.Peer(server.socketPort(), "bob", "bob1")) {
            // Bob sends "first" while blocked and waits for packet 501, so it has passed the
            // server before he is let in.
            bob.send(500, 1, 1, 2, 1, 3, "alice", 4, "first");
            bob.read(501);
            command("optionsCommand", canvas);
            choose(288);
            choose(235);
            // The blocked users list opens as menu type 30; FIRE on bob lets him in, after which
            // only "second" reaches the chat.
            choose(187);
            until("blocked users", () -> menu() != null && menu().type == 30);
            assertEquals("bob", item().key);
            key(FIRE);
            until("let in", () -> !engine.isPending((short) 320));
            bob.send(500, 1, 1, 2, 1, 3, "alice", 4, "second");
            until("second message", () -> chatWithBob().contains("second"));
            assertFalse(chatWithBob().contains("first"));
        }
    }
}
