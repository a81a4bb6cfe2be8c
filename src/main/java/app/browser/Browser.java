/*
 * MIDlet lifecycle entry point: startApp records the instance and display on every call and builds
 * Main only on the first start, while destroyApp shuts Core down and resets started.
 */
package app.browser;

import joe.Display;
import joe.MIDlet;

public class Browser extends MIDlet {

    private boolean paused;
    public static boolean started;
    public static boolean destroyed;
    public static Browser instance;
    public static Display display;

    static {
        Static.regClass(1);
        cinitclone();
    }

    static void quit() {
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }
    
    protected void pauseApp() {
        paused = true;
    }
    
    protected void startApp() {
        instance = this;
        display = Display.getDisplay(this);
        
        // A resume after pauseApp only clears the flag, so Main is not built a second time.
        if (paused) {
            paused = false;
        } else if (!started) {
            started = true;
            if (Core.getFlag("OM-Campaign", "debug"))
                Core.debug = true;
		
            new Main();
        }
    }
    
    protected void destroyApp(boolean unconditional) {
        destroyed = true;
        if (Main.instance != null) {
            Core.shutdown(true);
            Core.post("h1", Main.state);
            if (!Core.persistent)
                Main.instance.timer.cancel();
        }
        // Cleared so a later startApp would build a fresh Main.
        started = false;
    }

	public static void cinitclone() {
	}
}
