/*
 * Holds the one value the browser persists, the last address, and converts it to bytes for
 * Core.post and back from the record store in stored.
 */
package app.browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** What the browser keeps between runs: the last address loaded. */
final class BrowserState {
    static {
        Static.regClass(0);
        cinitclone();
    }

    static Object activeData, cachedData, currentData, defaultData, extraData, globalData, hiddenData,
        initialData, lastData;
    static int activeValue, cachedValue, currentValue, defaultValue;

    /**
     * Default address, kept whenever nothing has been stored or the stored record cannot be read.
     */
    String address = "http://localhost:8000/";

    static void cinitclone() {
    }

    /**
     * Encodes the address with writeUTF, a two-byte length followed by modified UTF-8, which is
     * the format stored reads back with readUTF.
     */
    byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(address);
        return bytes.toByteArray();
    }

    /** The state that {@link Core#post} stored under the key, or a new one. */
    static BrowserState stored(String key) {
        BrowserState state = new BrowserState();
        try {
            // The store is opened without creating it, so a missing store throws, the exception is
            // swallowed and the default address stays; record 1 is the one Core.post writes.
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(key, false);
            try {
                state.address = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF();
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return state;
    }
}
