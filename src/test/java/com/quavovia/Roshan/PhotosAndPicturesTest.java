/*
 * Exercises the camera, photo sending, the album page and the contact picture cache through the
 * shared key and menu helpers, with a Peer socket client checking the server side. The static
 * block sets the media properties before any test starts the MIDlet. takeAndSendPhoto is called
 * after displayPictureFrom or a chat's menu has opened the viewfinder. openAlbum and link walk the
 * album page by its focused link. pictureDrawn counts the pixels of one known colour to prove a
 * cached picture is drawn exactly once. The camera failure test swaps in, by reflection, a proxy
 * VideoControl that throws.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.Attribute;
import app.Packet;
import app.PageCache;
import app.VideoSnapshot;

/** The camera, photo upload, the album, display pictures and the image cache, with a second client on the server stand-in. */
public class PhotosAndPicturesTest extends ClientTestBase {
    static {
        // The same two settings the README test requires on the command line, set in the static
        // initializer before any MIDlet starts.
        System.setProperty("microedition.media.version", "1.1");
        System.setProperty("supports.video.capture", "true");
    }

    /** In the open viewfinder, OK takes the picture; the canvas's OK sends it. */
    void takeAndSendPhoto() throws Exception {
        // The camera is read before OK because the wait must watch this instance reach state 2.
        VideoSnapshot camera = (VideoSnapshot) field("camera");
        command("okCommand", field("cameraForm"));
        // OK on the viewfinder takes the picture and OK on the canvas then sends it, so both
        // commands are needed, in this order.
        until("picture taken", () -> camera.state == 2 && main.display.getCurrent() == canvas);
        command("okCommand", canvas);
    }

    String notice() {
        return ((Attribute) canvas.dialogs.lastElement()).text;
    }

    @Test
    public void theCameraShowsItsViewfinderAndTakesThePictureOnlyOnItsOk() throws Exception {
        firstStartAndSignIn();
        displayPictureFrom(130);
        Displayable viewfinder = (Displayable) field("cameraForm");
        VideoSnapshot camera = (VideoSnapshot) field("camera");
        until("viewfinder shown", () -> main.display.getCurrent() == viewfinder);
        // A thread still in state NEW was never started: opening and closing the viewfinder must
        // not take a picture.
        assertEquals("nothing taken yet", Thread.State.NEW, camera.getState());
        command("closeCommand", viewfinder);
        until("canvas shown", () -> main.display.getCurrent() == canvas);
        assertEquals(10, MainCanvas.screenId);
        assertEquals(Thread.State.NEW, camera.getState());

        displayPictureFrom(130);
        // The camera field is read again after reopening, since the wait must watch the instance
        // now in use.
        VideoSnapshot second = (VideoSnapshot) field("camera");
        command("okCommand", viewfinder);
        until("picture shown", () -> second.state == 2 && main.display.getCurrent() == canvas);
        assertEquals(45, MainCanvas.screenId);
        assertNotNull(second.snapshotData);

        // a camera that fails the picture and its retry, after a media error or refused parameters
        java.lang.reflect.Field control = VideoSnapshot.class.getDeclaredField("videoControl");
        control.setAccessible(true);
        // In each pass the first VideoControl call throws the given exception and every later call
        // throws "no camera", so the take and its retry both fail and the dialog shows the last
        // MediaException.
        for (Exception first : new Exception[] {new MediaException("busy"), new IllegalArgumentException("size")}) {
            command("closeCommand", canvas);
            displayPictureFrom(130);
            VideoSnapshot failing = (VideoSnapshot) field("camera");
            // A one-element array lets the proxy lambda count its calls.
            int[] calls = {0};
            control.set(failing, java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {VideoControl.class},
                    (proxy, method, args) -> { throw calls[0]++ == 0 ? first : new MediaException("no camera"); }));
            Throwable[] died = {null};
            // The handler records any exception that escapes the camera thread, so the test can
            // assert that none did.
            failing.setUncaughtExceptionHandler((thread, e) -> died[0] = e);
            command("okCommand", viewfinder);
            failing.join(5000);
            assertNull(died[0]);
            until("error shown", () -> !canvas.dialogs.isEmpty() && main.display.getCurrent() == canvas);
            assertEquals("javax.microedition.media.MediaException: no camera", notice());
            key(FIRE);
            // State 1 after the error means no picture was kept, whereas a successful take reaches
            // state 2.
            assertEquals("nothing taken", 1, failing.state);
        }
    }

    @Test
    public void okSendsThePhotoForTheDisplayPictureOrIntoAChatWhereTheOtherClientSeesIt() throws Exception {
        firstStartAndSignIn();
        openGroups();
        try (ChatSenderTest.Peer bob = new ChatSenderTest.Peer(server.socketPort(), "bob", "bob1")) {
            displayPictureFrom(130);
            takeAndSendPhoto();
            until("server's answer", () -> !canvas.dialogs.isEmpty());
            assertEquals("Your display picture is set.", notice());
            key(FIRE);
            // bob reads 302 frames until one has a value in field 55, skipping those without it,
            // which shows that the new picture reached him.
            while (bob.read(302).getString((short) 55) == null)
                ;

            openChatWithBob();
            command("optionsCommand", canvas);
            choose(292);
            choose(130);
            takeAndSendPhoto();
            // A photo line reaches bob as a 502 frame with 5 in field 10.
            assertEquals(5, bob.read(502).getInteger((short) 10).intValue());
            until("own line", () -> chatWithBob().contains(Resources.getString(282)));
            bob.send(500, 1, 1, 2, 1, 3, "alice", 4, "1", 8, 5);
            String sent = Resources.getString(282);
            // Resource string 282 shows once for alice's own photo line; a second occurrence in
            // the chat means bob's line came too.
            until("bob's photo came", () -> chatWithBob().indexOf(sent) != chatWithBob().lastIndexOf(sent));
        }
    }

    @Test
    public void fromMyAlbumShowsTheAlbumPageWhichUploadsAPhotoAndSendsItIntoTheChat() throws Exception {
        firstStartAndSignIn();
        openGroups();
        try (ChatSenderTest.Peer bob = new ChatSenderTest.Peer(server.socketPort(), "bob", "bob1")) {
            openChatWithBob();
            command("optionsCommand", canvas);
            choose(292);
            PageCache album = openAlbum();
            link(album, "uploadPhotoToScrapbook()");
            assertEquals(Resources.getString(326), menu().title);
            choose(130);
            takeAndSendPhoto();
            until("server's answer", () -> !canvas.dialogs.isEmpty());
            // The photo number is taken by stripping every non-digit from the notice, and the
            // whole text is then checked, so "Photo 7 is in your album." gives 7.
            String photo = notice().replaceAll("\\D", "");
            assertEquals("Photo " + photo + " is in your album.", notice());
            key(FIRE);

            key(LEFT);
            command("optionsCommand", canvas);
            choose(292);
            link(openAlbum(), "sendScrapbookPhoto(" + photo + ")");
            Packet line = bob.read(502);
            // The sent photo reaches bob as its number in field 3 with 5 in field 10, and the
            // selected tab must be bob's chat again.
            assertEquals(photo, line.getString((short) 3));
            assertEquals(5, line.getInteger((short) 10).intValue());
            assertEquals("back in the chat", "bob", canvas.itemList.getChat(canvas.itemList.selectedIndex).getHandle());
        }
    }

    PageCache openAlbum() throws Exception {
        choose(131);
        PageCache album = canvas.itemList.getPage(canvas.itemList.selectedIndex);
        // The album counts as open only when a page tab is shown (screen 48) and a link has focus,
        // because link reads the focus at once.
        until("album page", () -> MainCanvas.screenId == 48 && album.getFocus() != null);
        return album;
    }

    /** DOWN to the page's link that ends so, then FIRE. */
    void link(PageCache page, String command) throws Exception {
        // The value is matched on its end, so the test needs only the call text of the link.
        while (!page.getFocus().value.endsWith(command))
            key(DOWN);
        key(FIRE);
    }

    @Test
    public void theReadmeStartsTheChatClientWithTheSmsStandInTheCameraAndTheFilePicker() throws Exception {
        // Counts the README lines that start a java command running the client's Main; each must
        // carry all four options, and there must be exactly two such lines.
        int starts = 0;
        for (String line : Files.readAllLines(Paths.get("README.md")))
            if (line.trim().startsWith("java ") && line.contains("com.quavovia.Roshan.Main")) {
                starts++;
                for (String part : new String[] {"--impl standin.SmsNetwork", "--impl org.microemu.cldc.file.FileSystem",
                        "-Dmicroedition.media.version=1.1", "-Dsupports.video.capture=true"})
                    assertTrue(line + " lacks " + part, line.contains(part));
            }
        assertEquals(2, starts);
    }

    @Test
    public void aContactsDisplayPictureIsFetchedOnceAndDrawnFromTheCacheAlsoAfterARestart() throws Exception {
        // Before the client starts, alice uploads a picture over her own socket: a 960 frame with
        // 55 in field 1 and the PNG bytes in field 2, answered by 961.
        try (ChatSenderTest.Peer alice = new ChatSenderTest.Peer(server.socketPort(), "alice", "alice1")) {
            // An 8x8 image in the single colour 0x12AB34, which pictureDrawn counts on the screen.
            BufferedImage green = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = green.createGraphics();
            g.setColor(new java.awt.Color(0x12AB34));
            g.fillRect(0, 0, 8, 8);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(green, "png", png);
            Packet upload = new Packet((short) 960);
            upload.addEntry(new Attribute((short) 1, 55));
            upload.addEntry(new Attribute((short) 2, png.toByteArray()));
            alice.socket.getOutputStream().write(upload.toBytes());
            alice.read(961);
        }
        firstStartAndSignIn("carol", "carol1");
        String key = pictureDrawn();
        ((ChatSender) field("chatSender")).logout(false);
        start();
        // Start-up must not leave the key mapped to the empty string; pictureDrawn then checks
        // that the record store still holds only one record.
        assertNotEquals("cache read at start-up", "", MainCanvas.cacheMap.get(key));
        signedIn();
        pictureDrawn();
    }

    /** Carol's list draws alice's picture once among contacts without one; its cache entry is stored once. */
    String pictureDrawn() throws Exception {
        until("group", () -> group("Work") != null);
        group("Work").expanded = true;
        canvas.contactList.flushPending();
        until("contacts", () -> contact("bob") != null && contact("alice") != null && contact("alice").url != null);
        // buildImageUrl derives the cache key from alice's url, and the map is checked under that
        // key.
        String key = MainCanvas.buildImageUrl(contact("alice").url);
        javax.microedition.lcdui.Graphics g = screen.getGraphics();
        // Each poll draws the list, which may start the fetch; the wait ends when drawList returns
        // more than 0 and the cache entry is neither missing nor empty.
        until("picture in the cache", () -> canvas.contactList.drawList(g, false) > 0 && !"".equals(MainCanvas.cacheMap.get(key)) && MainCanvas.cacheMap.get(key) != null);
        // Clearing to white before a single draw leaves only the list's own pixels, so every green
        // pixel comes from the picture.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
        canvas.contactList.drawList(g, false);   // the list alone, whatever the sign-in put over it
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        int drawn = 0;
        for (int pixel : pixels)
            drawn += (pixel & 0xFFFFFF) == 0x12AB34 ? 1 : 0;
        // Exactly pictureSize squared green pixels means one square picture of that size, for
        // example 1024 for a size of 32; a second copy would double the count.
        assertEquals("one picture", MainCanvas.pictureSize * MainCanvas.pictureSize, drawn);
        // Store "40" must hold one record on both calls, so the restart drew the stored picture
        // instead of fetching it again.
        assertEquals("fetched once", 1, RecordStore.openRecordStore("40", true).getNumRecords());
        return key;
    }
}
