/*
 * Fetches HTTP and HTTPS bodies on background threads and hands them to the reads posted on a
 * ResponseStream. open builds a stream, pushes it onto a linked queue guarded by the Core.class
 * lock and attaches a handler, which gets a number and its own thread. The handler's run connects,
 * hands a redirect to a fresh handler on the same stream, or else appends the body chunk by chunk
 * and wakes the stream's waiters; process, under the same handler lock, copies buffered bytes into
 * the posted read or ends the stream once run is done. releaseStream and shutdown take streams out
 * of the queue, and the static helpers cover waiting, threads, application-property flags, the
 * strings resource and the record store that BrowserState.stored reads back.
 */
package app.browser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The browser's request machinery. {@link #open} queues a request; each Core instance
 * is the handler of one address: it fetches the body on its own thread and fills the
 * reads its ResponseStream posts. A redirect hands the stream to a new handler.
 */
final class Core implements Runnable {
    /**
     * Termination codes passed to ResponseStream.terminate; an error of 0 means the body arrived
     * in full.
     */
    static final int CANCELLED = 1;
    static final int FAILED = 2;

    static {
        Static.regClass(6);
        cinitclone();
    }

    static boolean debug;
    static boolean persistent;
    /**
     * Head of the linked queue of open streams; it is only changed while holding the Core.class
     * lock.
     */
    private static ResponseStream streams;
    private static Hashtable strings;
    /**
     * Last handler number given out; the first attached handler gets 1.
     */
    private static int handlers;

    static Object activeData, cachedData, currentData, defaultData, extraData, globalData, hiddenData,
        initialData, lastData, localData, mainData, nextData, oldData, pendingData, previousData,
        primaryData, savedData, secondaryData, selectedData, sharedData, spareData, storedData, tempData,
        backupData, activeEntry, cachedEntry, currentEntry, defaultEntry, extraEntry, globalEntry,
        hiddenEntry, initialEntry, lastEntry, localEntry, mainEntry, nextEntry, oldEntry, pendingEntry,
        previousEntry, primaryEntry, savedEntry, secondaryEntry, selectedEntry, sharedEntry, spareEntry,
        storedEntry, tempEntry, backupEntry, activeItem, cachedItem, currentItem, defaultItem, extraItem,
        globalItem, hiddenItem, initialItem, lastItem, localItem, mainItem, nextItem, oldItem, pendingItem,
        previousItem, primaryItem, savedItem, secondaryItem, selectedItem, sharedItem, spareItem, storedItem,
        tempItem, backupItem, activeRef, cachedRef, currentRef, defaultRef, extraRef, globalRef;
    static boolean activeFlag, cachedFlag, currentFlag, defaultFlag, extraFlag, globalFlag, hiddenFlag,
        initialFlag, lastFlag, localFlag, mainFlag, nextFlag, oldFlag, pendingFlag, previousFlag,
        primaryFlag, savedFlag, secondaryFlag, selectedFlag, sharedFlag, spareFlag, storedFlag, tempFlag,
        backupFlag, activeState, cachedState, currentState, defaultState, extraState, globalState,
        hiddenState, initialState, lastState, localState, mainState, nextState, oldState, pendingState,
        previousState, primaryState, savedState, secondaryState, selectedState, sharedState, spareState,
        storedState, tempState, backupState, activeMode, cachedMode, currentMode, defaultMode, extraMode,
        globalMode, hiddenMode, initialMode, lastMode, localMode, mainMode, nextMode, oldMode, pendingMode,
        previousMode, primaryMode, savedMode, secondaryMode, selectedMode, sharedMode, spareMode, storedMode,
        tempMode, backupMode, activeOption, cachedOption, currentOption, defaultOption, extraOption,
        globalOption, hiddenOption, initialOption, lastOption, localOption, mainOption, nextOption,
        oldOption, pendingOption, previousOption, primaryOption, savedOption, secondaryOption,
        selectedOption, sharedOption, spareOption, storedOption, tempOption, backupOption, activeMarker,
        cachedMarker, currentMarker, defaultMarker, extraMarker;
    static int activeValue, cachedValue, currentValue, defaultValue, extraValue, globalValue, hiddenValue,
        initialValue, lastValue, localValue, mainValue, nextValue, oldValue, pendingValue, previousValue,
        primaryValue, savedValue, secondaryValue, selectedValue, sharedValue, spareValue, storedValue,
        tempValue, backupValue, activeCount, cachedCount, currentCount, defaultCount, extraCount,
        globalCount, hiddenCount, initialCount, lastCount, localCount, mainCount, nextCount, oldCount,
        pendingCount, previousCount, primaryCount, savedCount, secondaryCount, selectedCount, sharedCount,
        spareCount, storedCount, tempCount, backupCount, activeIndex, cachedIndex, currentIndex,
        defaultIndex, extraIndex, globalIndex, hiddenIndex, initialIndex, lastIndex, localIndex, mainIndex,
        nextIndex;
    static long activeTime, cachedTime, currentTime, defaultTime, extraTime;

    /**
     * The handler whose redirect created this one, or null for the handler open made.
     */
    private final Core owner;
    private final ResponseStream stream;
    /**
     * Every byte received so far; delivered counts how many of them have been copied into reads.
     * run appends and process reads under this handler's lock.
     */
    private final ExposedBuffer body = new ExposedBuffer();
    private int delivered;
    private boolean done;
    /**
     * Stays 0 unless run catches an exception, then FAILED; process passes it to terminate.
     */
    private int error;
    private HttpConnection connection;

    private Core(Core owner, ResponseStream stream) {
        this.owner = owner;
        this.stream = stream;
    }

    static void cinitclone() {
    }

    /** Starts loading an address; its body is read from the stream returned. */
    static ResponseStream open(String url) {
        Object[] objects = new Object[91];
        // The url goes into slot 53 of the stream's object array, the slot run reads it back from.
        objects[53] = url;
        ResponseStream stream = new ResponseStream(objects, new int[47], requestTypeOf(url, null));
        // Pushes onto the front of the queue under the same class lock that releaseStream uses to
        // remove.
        synchronized (Core.class) {
            stream.setNext(streams);
            streams = stream;
        }
        attach(new Core(null, stream));
        return stream;
    }

    private static void attach(Core handler) {
        synchronized (Core.class) {
            // Numbering under the class lock keeps two concurrent attaches from sharing a number.
            handler.stream.setHandler(handler, ++handlers);
        }
        startThread(handler);
    }

    /** 1 for http, 2 for https, 0 for what the browser cannot load. */
    static int requestTypeOf(String url, Object context) {
        if (url.startsWith("https://"))
            return 2;
        return url.startsWith("http://") ? 1 : 0;
    }

    public void run() {
        try {
            String url = (String) stream.getObjects()[53];
            // An unloadable scheme fails through the catch below, so the stream ends with FAILED.
            if (stream.getRequestType() == 0)
                throw new IOException("cannot load " + url);
            connection = (HttpConnection) Connector.open(url);
            int status = connection.getResponseCode();
            stream.setStatus(status);
            String location = connection.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null) {
                if (location.startsWith("/")) {
                    int pathStart = url.indexOf('/', url.indexOf("//") + 2);
                    location = (pathStart < 0 ? url : url.substring(0, pathStart)) + location;
                }
                // When the stream refuses another redirect the load fails with FAILED.
                if (!stream.redirect(location))
                    throw new IOException("too many redirects");
                // The new handler shares the stream and records this one as owner; returning still
                // runs the finally block, closing this connection and marking this handler done.
                attach(new Core(this, stream));
                return;
            }
            InputStream in = connection.openInputStream();
            byte[] chunk = new byte[1024];
            int count;
            // Reads up to 1024 bytes at a time until end of input, or until the stream is released
            // or cancelled.
            while (!stream.isReleased() && !stream.isCancelled() && (count = in.read(chunk)) >= 0) {
                // Appending under the handler lock keeps process from copying while the buffer
                // grows; waiters are woken after each chunk.
                synchronized (this) {
                    body.write(chunk, 0, count);
                }
                notifyWaiters(stream);
            }
            in.close();
        } catch (Exception e) {
            if (debug)
                e.printStackTrace();
            // Any exception, including the scheme and redirect checks above, ends the load with
            // FAILED.
            error = FAILED;
        } finally {
            closeQuietly(connection);
            // done is set only after the connection is closed, and the final wake-up lets a
            // blocked reader see the end.
            synchronized (this) {
                done = true;
            }
            notifyWaiters(stream);
        }
    }

    /** Fills the read the stream has posted from what has arrived, or ends the stream. */
    synchronized void process(ResponseStream s) {
        // A null buffer means no read is posted, so there is nothing to fill.
        byte[] buffer = s.getBuffer();
        if (buffer == null || s.isFinished())
            return;
        if (s.isCancelled()) {
            s.terminate(CANCELLED);
        } else if (delivered < body.size()) {
            // Copies at most the posted length: with 3000 bytes received, 1024 delivered and a
            // 512-byte read, 512 bytes go to the read's offset and delivered becomes 1536.
            int count = Math.min(body.size() - delivered, s.getLength());
            System.arraycopy(body.getBuffer(), delivered, buffer, s.getOffset(), count);
            delivered += count;
            s.addRead(count);
            s.complete(count);
            return;
        } else if (done) {
            if (error == 0)
                s.markEndOfStream();
            s.terminate(error);
        } else {
            // Nothing new and still loading: the read stays posted for a later call.
            return;
        }
        // A cancelled or ended stream completes its read with 0 bytes.
        s.complete(0);
    }

    synchronized boolean isActive() {
        return !done;
    }

    Core getOwner() {
        return owner;
    }

    /** Takes the stream out of the queue and releases it; an aborted stream's reader fails. */
    static void releaseStream(ResponseStream stream, boolean abort) {
        synchronized (Core.class) {
            if (streams != null)
                streams = streams.remove(stream);
        }
        // Terminating before release makes the pending read fail with CANCELLED rather than simply
        // stop.
        if (abort)
            stream.terminate(CANCELLED);
        stream.release();
    }

    /** Stops the work of every open request. */
    static void shutdown(boolean abort) {
        // Each pass releases the current head, which releaseStream takes out of the queue, so the
        // loop ends once the queue is empty.
        while (streams != null)
            releaseStream(streams, abort);
    }

    static void notifyWaiters(Object o) {
        // notifyAll and wait both need the object's monitor, which these helpers take themselves.
        synchronized (o) {
            o.notifyAll();
        }
    }

    static void waitOn(Object o, long millis) {
        synchronized (o) {
            try {
                // A millis of 0 waits until notified; an interrupt is swallowed and just ends the
                // wait early.
                o.wait(millis);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Every task gets a fresh thread; nothing pools or tracks them.
     */
    static void startThread(Runnable task) {
        new Thread(task).start();
    }

    static void closeQuietly(Connection connection) {
        // Accepts null and ignores errors on close, so it can run in finally blocks.
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }

    /** Whether the application property lists the flag among its comma-separated words. */
    static boolean getFlag(String property, String flag) {
        String value = Browser.instance.getAppProperty(property);
        if (value == null)
            return false;
        int start = 0;
        // Splits on commas and trims each word: for the value "debug, persistent" and flag
        // "persistent", "debug" fails and the trimmed remainder after the loop matches; a missing
        // property gives false.
        for (int end; (end = value.indexOf(',', start)) >= 0; start = end + 1) {
            if (value.substring(start, end).trim().equals(flag))
                return true;
        }
        return value.substring(start).trim().equals(flag);
    }

    /** The browser's own text by id, from the strings resource ("id text" lines). */
    static synchronized String getString(int id) {
        // Loaded once on first use; the method is synchronized so only one thread fills the table.
        if (strings == null) {
            strings = new Hashtable();
            try {
                InputStreamReader in = new InputStreamReader(Core.class.getResourceAsStream("/app/browser/strings.txt"), "UTF-8");
                StringBuffer line = new StringBuffer();
                for (int c; (c = in.read()) >= 0;) {
                    // A line is stored only once its '\n' is read, so the resource's last entry
                    // needs a trailing newline.
                    if (c != '\n') {
                        line.append((char) c);
                        continue;
                    }
                    String text = line.toString();
                    int space = text.indexOf(' ');
                    // The id is the text before the first space and the rest is trimmed, which
                    // also drops a '\r': "12 Hello" maps 12 to "Hello"; a line without a space
                    // after its first character is skipped.
                    if (space > 0)
                        strings.put(new Integer(Integer.parseInt(text.substring(0, space))), text.substring(space + 1).trim());
                    line.setLength(0);
                }
                in.close();
            } catch (IOException e) {
            }
        }
        String text = (String) strings.get(new Integer(id));
        // An unknown id yields "#" followed by the id, for example "#12".
        return text == null ? "#" + id : text;
    }

    /** Stores the browser's state in the record store named by the key. */
    static void post(String key, BrowserState state) {
        try {
            // The store is created if absent; in a new store the first added record gets ID 1, and
            // later posts overwrite record 1, the record BrowserState.stored reads.
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(key, true);
            byte[] data = state.toBytes();
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            // Storage errors are ignored, printed only when debug is set, so the state is simply
            // not saved.
            if (debug)
                e.printStackTrace();
        }
    }
}
