package joe;

import javax.microedition.lcdui.Command;

/**
 * The app's canvas: MIDP's key callbacks are handed on to
 * {@link #leyPressed} and {@link #leyReleased}.
 * While {@link #waittime} is above 0, a key press is deferred to a
 * {@link KeyPressThread}: a release before the wait delivers the click at once,
 * a key held past it goes to {@code Joe_oraners_2.pause()}.
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas {
	static int waittime;
	private KeyPressThread keyPressThread;

	static void setKeyPressThread(Canvas canvas, KeyPressThread thread) {
		canvas.keyPressThread = thread;
	}

	protected void keyPressed(int keyCode) {
		if (waittime > 0 && keyPressThread == null) {
			keyPressThread = new KeyPressThread(this, keyCode);
			keyPressThread.start();
		} else {
			leyPressed(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		KeyPressThread pending = keyPressThread;
		if (pending != null) {
			pending.interrupt();
		} else {
			leyReleased(keyCode);
		}
	}

	/** As MIDP says, removing null does nothing (MicroEmulator would throw). */
	public void removeCommand(Command command) {
		if (command != null) {
			super.removeCommand(command);
		}
	}

	protected void leyPressed(int keyCode) {
	}

	protected void leyReleased(int keyCode) {
	}
}
