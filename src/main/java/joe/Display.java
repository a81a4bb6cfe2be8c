/*
 * Wraps the MIDP Display of a MIDlet and passes screen changes, current-screen lookups and
 * vibration straight through to it.
 */
package joe;

import javax.microedition.lcdui.Displayable;

/** Wraps MIDP's Display, which cannot be subclassed. */
public class Display {
	/**
	 * Package-visible, so this package can reach the wrapped display directly.
	 */
	final javax.microedition.lcdui.Display display;

	/**
	 * Private, so instances come only from getDisplay.
	 */
	private Display(javax.microedition.lcdui.Display display) {
		this.display = display;
	}

	public static Display getDisplay(javax.microedition.midlet.MIDlet midlet) {
		return new Display(javax.microedition.lcdui.Display.getDisplay(midlet));
	}

	public void setCurrent(Displayable displayable) {
		display.setCurrent(displayable);
	}

	public Displayable getCurrent() {
		return display.getCurrent();
	}

	public boolean vibrate(int duration) {
		return display.vibrate(duration);
	}
}
