/*
 * Runs the browser MIDlet in the emulator against a local HTTP server and checks its lifecycle,
 * SMS sending and its response stream. Setup registers the SmsNetwork implementation with its
 * outbox in a temp file and serves four paths: a plain page, a redirect to it, a redirect to
 * itself, and a body that stalls after five bytes until the latch is released at teardown. Tests
 * find shown screens by polling Browser.display and share the static server, base URL and outbox.
 */
package app.browser;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import emu.Emulator;
import standin.SmsNetwork;

public class BrowserTest {
    static HttpServer server;
    static String base;
    static File outbox;
    /**
     * Keeps the /slow handler open mid-body until stop() counts it down, so a read can be
     * cancelled while the connection is still open.
     */
    static final CountDownLatch slowRelease = new CountDownLatch(1);

    @BeforeClass
    public static void start() throws IOException {
        Emulator.start();
        new SmsNetwork().registerImplementation(null);
        outbox = File.createTempFile("sms", ".txt");
        // The outbox path is set as a system property before any message is sent.
        System.setProperty("sms.outbox", outbox.getPath());
        // Port 0 lets the system pick a free port; base is built from the bound port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", x -> reply(x, 200, "hello page"));
        server.createContext("/moved", x -> {
            x.getResponseHeaders().add("Location", "/page");
            reply(x, 302, "");
        });
        server.createContext("/loop", x -> {
            // An absolute Location pointing back at itself makes every hop redirect, so the client
            // must give up.
            x.getResponseHeaders().add("Location", base + "/loop");
            reply(x, 302, "");
        });
        server.createContext("/slow", x -> {
            // A length of 0 makes HttpServer send a chunked body, so the client can read "first"
            // before the body ends.
            x.sendResponseHeaders(200, 0);
            OutputStream out = x.getResponseBody();
            out.write("first".getBytes());
            out.flush();
            try {
                slowRelease.await();
            } catch (InterruptedException e) {
            }
            x.close();
        });
        // A cached pool lets the blocked /slow handler wait without holding up other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        // Releases the stalled /slow handler before stopping, so its thread can finish.
        slowRelease.countDown();
        server.stop(0);
    }

    static void reply(com.sun.net.httpserver.HttpExchange x, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // An empty body is sent with -1, which HttpServer takes as no body; 0 would mean a chunked
        // body.
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    static Browser started() {
        Browser browser = new Browser();
        browser.startApp();
        return browser;
    }

    /**
     * Polls every 50 ms, up to 100 times, until a screen of the given type is current.
     */
    static Displayable shown(Class<?> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Displayable current = Browser.display.getCurrent();
            if (type.isInstance(current)) {
                return current;
            }
            Thread.sleep(50);
        }
        fail("no " + type.getSimpleName() + " shown");
        return null;
    }

    static String pageAfterLoading(Main main) throws InterruptedException {
        // Waits while the page text is empty or starts with Loading, at most 100 checks 50 ms
        // apart, then returns whatever text is there.
        for (int i = 0; i < 100 && (main.page.getText().isEmpty() || main.page.getText().startsWith("Loading")); i++) {
            Thread.sleep(50);
        }
        return main.page.getText();
    }

    @Test
    public void startPauseResumeAndExitPostTheState() throws Exception {
        Browser browser = started();
        Main main = Main.instance;
        assertSame(main.form, shown(joe.Form.class));
        // A pause and restart keep the same Main instance.
        browser.pauseApp();
        browser.startApp();
        assertSame(main, Main.instance);

        main.address.setString(base + "/moved");
        // GO on /moved must end with the redirect target's body.
        new Controller().commandAction(Controller.GO, main.form);
        assertEquals("hello page", pageAfterLoading(main));

        // After destroyApp the started flag is false and the timer is cancelled, and scheduling on
        // a cancelled Timer throws IllegalStateException.
        browser.destroyApp(false);
        assertFalse(Browser.started);
        try {
            main.timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 10);
            fail("timer still running");
        } catch (IllegalStateException expected) {
        }
        // the posted state gives the next start its address
        started().destroyApp(false);
        assertEquals(base + "/moved", Main.instance.address.getString());
    }

    @Test
    public void smsIsSentOrItsFailureShown() throws Exception {
        Browser browser = started();
        Main main = Main.instance;
        // Spaces and brackets are stripped from the number, as the outbox line +15550100 shows.
        main.number.setString("+1 (555) 0100");
        main.message.setString("hi there");
        new Controller().commandAction(Controller.SEND, main.form);
        Alert sent = (Alert) shown(Alert.class);
        assertEquals(Core.getString(71), sent.getString());
        // One outbox line: number, tab, message, newline.
        assertEquals("+15550100\thi there\n", new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8));

        // The form replaces the success alert, so the next Alert found is the one for the failure.
        Browser.display.setCurrent(main.form);
        shown(joe.Form.class);
        main.number.setString("");
        new Controller().commandAction(Controller.SEND, main.form);
        assertEquals(Core.getString(55), ((Alert) shown(Alert.class)).getString());
        // The texts differ, so the failure check cannot pass by matching the success text.
        assertNotEquals(Core.getString(55), Core.getString(71));
        browser.destroyApp(false);
    }

    static String readAll(ResponseStream stream) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c; (c = stream.read()) >= 0;) {
            text.append((char) c);
        }
        return text.toString();
    }

    @Test
    public void responseFollowsRedirectsAndStopsWhenCancelled() throws Exception {
        // The redirect is followed while reading, and the count of 10 bytes is the final body's.
        ResponseStream stream = Core.open(base + "/moved");
        assertEquals("hello page", readAll(stream));
        assertEquals(10, stream.getTotalRead());
        assertEquals(200, stream.getStatus());
        // Entry 90 of the objects holds the URL as requested and entry 53 the redirect target.
        assertEquals(base + "/moved", stream.getObjects()[90]);
        assertEquals(base + "/page", stream.getObjects()[53]);
        assertNotNull(stream.getHandlerOwner());
        stream.close();
        assertTrue(stream.isReleased());

        // /loop redirects without end, and the error code is FAILED, not CANCELLED.
        ResponseStream loop = Core.open(base + "/loop");
        try {
            readAll(loop);
            fail("a fourth redirect was followed");
        } catch (IOException expected) {
            assertEquals(Core.FAILED, loop.getErrorCode());
        }
        loop.close();

        ResponseStream slow = Core.open(base + "/slow");
        byte[] first = new byte[5];
        // The five bytes arrive before the server stalls, so this read returns without waiting for
        // the body to end.
        assertEquals(5, slow.read(first, 0, 5));
        assertEquals("first", new String(first));
        // After cancel, the next read throws with CANCELLED even though the server still holds the
        // connection open.
        slow.cancel();
        try {
            slow.read(first, 0, 5);
            fail("read after cancel");
        } catch (IOException expected) {
            assertEquals(Core.CANCELLED, slow.getErrorCode());
        }
        slow.close();
    }
}
