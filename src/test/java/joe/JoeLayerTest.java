/*
 * Tests the joe Canvas key path and the browser's static reset. They cover immediate delivery of
 * presses and releases to leyPressed and leyReleased, and deferred delivery through a
 * KeyPressThread while the static Canvas.waittime is above zero. They also check that building
 * app.browser.Static clears Browser's statics. The emulator is started once per class, and
 * waittime is set back to 0 after each test so deferral does not leak into the next one.
 */
package joe;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import emu.Emulator;

public class JoeLayerTest {
    /**
     * Records each ley callback as "press N" or "release N", so a test can compare the order of
     * events with a single string.
     */
    static class KeyCanvas extends Canvas {
        final Vector events = new Vector();

        protected void leyPressed(int keyCode) { events.addElement("press " + keyCode); }
        protected void leyReleased(int keyCode) { events.addElement("release " + keyCode); }
        protected void paint(Graphics g) { }

        /**
         * Reads Canvas's private keyPressThread by reflection. The tests expect it to be non-null
         * while a press is held back and null once that press has been delivered.
         */
        KeyPressThread pending() throws ReflectiveOperationException {
            java.lang.reflect.Field thread = Canvas.class.getDeclaredField("keyPressThread");
            thread.setAccessible(true);
            return (KeyPressThread) thread.get(this);
        }
    }

    @BeforeClass
    public static void emulator() {
        Emulator.start();
    }

    @After
    public void noDeferral() {
        Canvas.waittime = 0;
    }

    @Test
    public void keysReachTheApp() {
        KeyCanvas canvas = new KeyCanvas();
        canvas.keyPressed(-5);
        canvas.keyReleased(-5);
        assertEquals("[press -5, release -5]", canvas.events.toString());
    }

    @Test
    public void deferredKeyIsClickedOnReleaseOrWhenHeld() throws Exception {
        // A 10 s wait means the press below is held back: only a thread is started and nothing is
        // recorded yet.
        Canvas.waittime = 10000;
        KeyCanvas canvas = new KeyCanvas();
        canvas.keyPressed(53);
        KeyPressThread thread = canvas.pending();
        assertNotNull(thread);
        assertTrue(canvas.events.isEmpty());
        // A release before the wait ends delivers the held press and then the release. join bounds
        // the wait for the thread at 5 s.
        canvas.keyReleased(53);
        thread.join(5000);
        assertEquals("[press 53, release 53]", canvas.events.toString());
        assertNull(canvas.pending());

        // held past the wait: nothing to pause, so the key is still delivered
        Canvas.waittime = 20;
        canvas.events.removeAllElements();
        // With a 20 ms wait and no release, the thread itself delivers both the press and a
        // release once the wait runs out.
        canvas.keyPressed(50);
        canvas.pending().join(5000);
        assertEquals("[press 50, release 50]", canvas.events.toString());
        assertNull(canvas.pending());
    }

    @Test
    public void stackResetsTheStaticsOfRegisteredClasses() {
        app.browser.Browser.started = true;
        app.browser.Browser.destroyed = true;
        app.browser.Browser.instance = new app.browser.Browser();
        // Constructing Static is what resets the three Browser statics set above.
        new app.browser.Static();
        assertFalse(app.browser.Browser.started);
        assertFalse(app.browser.Browser.destroyed);
        assertNull(app.browser.Browser.instance);
    }
}
