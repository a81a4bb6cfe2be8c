package com.quavovia.Roshan;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.Attribute;
import app.Form2;
import app.PageCache;

/** The page tabs, the Updates tab and the server's alerts, as a user reaches them after sign-in. */
public class PagesAndAlertsTest extends ClientTestBase {
    PageCache page(int tab) {
        return tab < 0 ? null : canvas.itemList.getPage(tab);
    }

    /** The shown tab's page, once it is loaded. */
    Form2 shownPage(String name) throws Exception {
        until(name, () -> MainCanvas.screenId == 48 && page(canvas.itemList.selectedIndex).currentPage.ready);
        Form2 shown = page(canvas.itemList.selectedIndex).currentPage;
        assertEquals(MainCanvas.baseUrl + name, shown.url);
        return shown;
    }

    /** x, y, w, h of the first laid-out piece of the page whose text starts so or whose image has that address. */
    static int[] piece(Form2 page, String start) throws Exception {
        Field lines = Form2.class.getDeclaredField("lines");
        lines.setAccessible(true);
        for (Object line : (Vector<?>) lines.get(page))
            for (Object run : (Vector<?>) line) {
                Field text = run.getClass().getDeclaredField("text"), src = run.getClass().getDeclaredField("src");
                text.setAccessible(true);
                src.setAccessible(true);
                if (start.equals(get(src, run)) || get(text, run) != null && ((String) get(text, run)).startsWith(start)) {
                    int[] box = new int[4];
                    for (int i = 0; i < 4; i++) {
                        Field f = run.getClass().getDeclaredField("xywh".substring(i, i + 1));
                        f.setAccessible(true);
                        box[i] = (Integer) get(f, run);
                    }
                    return box;
                }
            }
        return null;
    }

    @Test
    public void theStartPageOpensAtSignInAndFetchesItsLogoWhenShownBesideTheText() throws Exception {
        firstStartAndSignIn();   // the network sign-ins still follow the start page
        int tab = canvas.itemList.findTabByType(7);
        assertNotSame("opened behind the contact list", tab, canvas.itemList.selectedIndex);
        until("start page loaded", () -> page(tab).currentPage.ready);
        String logo = MainCanvas.baseUrl + "logo.png";
        key(LEFT);
        Form2 start = shownPage("index.txt");
        until("logo fetched while the tab is shown", () -> page(tab).getEntry(logo) != null);
        Image image = page(tab).getEntry(logo).image;
        // laid out again with the logo's size, so that the text stands beside it
        int[] picture = piece(start, logo), hello = piece(start, "Hello");
        assertArrayEquals(new int[] {image.getWidth(), image.getHeight()}, new int[] {picture[2], picture[3]});
        assertTrue(hello[0] >= picture[0] + picture[2] || hello[1] >= picture[1] + picture[3]);

        // an image that arrives while the page is painted (the paint holds the page and asks the cache) leaves the cache free
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        Thread arriving = new Thread(() -> page(tab).putImage(logo, -1, png.toByteArray()));
        Thread painting = new Thread(() -> page(tab).getEntry(logo));
        synchronized (start) {
            arriving.start();
            for (int i = 0; i < 200 && arriving.getState() != Thread.State.BLOCKED; i++)
                Thread.sleep(25);   // at the page's layout
            painting.start();
            painting.join(2000);
            assertFalse("no deadlock", painting.isAlive());
        }
        arriving.join();
    }

    @Test
    public void aPagesOptionsOpenTheSettingsAndTheMainMenuAndCloseTheTab() throws Exception {
        firstStartAndSignIn();
        key(LEFT);
        shownPage("index.txt");
        command("optionsCommand", canvas);
        choose(288);
        assertEquals(Resources.getString(288), menu().title);
        key(LEFT);
        choose(373);
        assertEquals(Resources.getString(373), menu().title);
        key(LEFT);
        choose(76);
        assertEquals(-1, canvas.itemList.findTabByType(7));
        assertNull(menu());
    }

    @Test
    public void theUpdatesTabListsTheServersEntriesAndOpensAnEntrysPage() throws Exception {
        firstStartAndSignIn();
        command("optionsCommand", canvas);
        choose(128);
        choose(324);
        assertEquals(50, MainCanvas.screenId);
        until("entries", () -> canvas.chatPanel.selectedIndex >= 0);
        key(FIRE);   // Options, Open page
        assertEquals("Help", shownPage("help.txt").title);

        ((ChatSender) field("chatSender")).logout(false);
        start();   // the stored user signs in by itself; the tab is kept
        signedIn();
        while (MainCanvas.screenId != 50)
            key(RIGHT);
        until("entries after a new start", () -> canvas.chatPanel.selectedIndex >= 0);
    }

    @Test
    public void theServersAlertsComeUpAfterSignInAndOneOpensItsPage() throws Exception {
        firstStartAndSignIn("carol", "carol1");
        until("notice", () -> !canvas.dialogs.isEmpty() && ((Attribute) canvas.dialogs.lastElement()).itemType == 7);
        assertEquals("The chat server restarts tonight at 3:00.", ((Attribute) canvas.dialogs.lastElement()).text);
        key(FIRE);   // Continue
        until("link", () -> !canvas.dialogs.isEmpty() && ((Attribute) canvas.dialogs.lastElement()).itemType == 8);
        key(FIRE);   // Open
        shownPage("help.txt");
        assertTrue(canvas.alerts.isEmpty());
    }
}
