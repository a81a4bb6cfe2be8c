/*
 * Runs one page load. It shows a loading line on Main's page item, opens the address through Core
 * and reads the stream in 512-byte chunks into memory, then shows the bytes decoded as UTF-8. A
 * task on Main's shared timer cancels the stream if reading takes too long. An IOException shows
 * the stream's error code and the address instead.
 */
package app.browser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.TimerTask;

/** Loads an address through Core and shows its text on the browser's screen. */
final class PageLoader implements Runnable {
    /**
     * Milliseconds, so 30 seconds, before the timer task cancels the stream.
     */
    static final long TIMEOUT = 30000;

    static {
        Static.regClass(2);
        cinitclone();
    }

    static Object activeData, cachedData, currentData, defaultData, extraData, globalData;
    static boolean activeFlag;

    private final String url;

    PageLoader(String url) {
        this.url = url;
    }

    static void cinitclone() {
    }

    public void run() {
        Main main = Main.instance;
        main.page.setText("Loading " + url);
        final ResponseStream stream = Core.open(url);
        TimerTask timeout = new TimerTask() {
            public void run() {
                stream.cancel();
            }
        };
        main.timer.schedule(timeout, TIMEOUT);
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            for (int count; (count = stream.read(chunk, 0, chunk.length)) >= 0;)
                text.write(chunk, 0, count);
            main.page.setText(new String(text.toByteArray(), "UTF-8"));
        } catch (IOException e) {
            main.page.setText("Error " + stream.getErrorCode() + ": " + url);
        } finally {
            // Runs on success and on failure, so the cancel task cannot fire on a stream already
            // closed here.
            timeout.cancel();
            stream.close();
        }
    }
}
