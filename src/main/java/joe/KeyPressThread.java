package joe;

import Joe_oraners.Joe_oraners_2;

final class KeyPressThread extends java.lang.Thread {
	private final int keyCode;
	private final Canvas canvas;
	KeyPressThread(Canvas canvas, int keyCode) {
		this.canvas = canvas;
		this.keyCode = keyCode;
	}

	public final void run() {
		// Waits and pauses; if that fails, the key is pressed and released instead.
		try {
			Thread.sleep(Canvas.waittime);
			Joe_oraners_2.pause();
		} catch (Exception e) {
			try {
				this.canvas.leyPressed(this.keyCode);
				this.canvas.leyReleased(this.keyCode);
			} catch (Throwable error) {
				Joe_oraners_2.showError(error);
			}
		}

		Canvas.setKeyPressThread(this.canvas, null);
	}
}
