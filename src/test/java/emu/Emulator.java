/*
 * Starts one shared, headless MicroEmulator for the tests, on its default device with record
 * stores kept in memory, and refills those stores for the chat client. start() is meant to be
 * called by each test class, because repeat calls return at once. freshChatStores() works through
 * RecordStore, so it depends on the emulator that start() has set up.
 */
package emu;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import app.Packet;

/** MicroEmulator's default device, headless, with memory record stores: once per test JVM. */
public final class Emulator {
    /**
     * Non-null once start() has run, so it doubles as the already-started flag that makes later
     * start() calls return immediately.
     */
    private static Common common;

    private Emulator() {
    }

    /**
     * synchronized so two threads calling at the same moment cannot both see null and build two
     * emulators.
     */
    public static synchronized void start() {
        if (common != null) {
            return;
        }
        // Every part handed to MicroEmulator here is a J2SE or no-UI one, so no window opens;
        // platformRequest answers false for every URL.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            // Built inside the anonymous class, so this is the context object itself, which the
            // display uses to reach the other parts.
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resolved against Emulator's class, so absolute names such as the packet resources
            // below come from the test classpath.
            public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context);
        // The "--rms memory" option keeps record stores in memory, so they last only as long as
        // this JVM.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }

    /**
     * Empties the record stores but for the config and language packets, stored where the chat
     * client keeps them: its own resource read needs MicroEmulator's class loader.
     */
    public static void freshChatStores() throws Exception {
        String[] names = RecordStore.listRecordStores();
        // The MIDP listRecordStores gives null, not an empty array, when no store exists, which is
        // why the loop checks for null.
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
        // Each pair is a store name and a resource path. The resource is parsed as a Packet and
        // written back as the store's only record.
        for (String[] store : new String[][] {{"33", "/vikal"}, {"45", "/en-US"}}) {
            Packet packet = new Packet();
            packet.readFrom(Emulator.class.getResourceAsStream(store[1]));
            byte[] bytes = packet.toBytes();
            RecordStore.openRecordStore(store[0], true).addRecord(bytes, 0, bytes.length);
        }
    }
}
