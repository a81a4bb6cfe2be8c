/*
 * Exposes only INFO: the constructor is private, and playSound returns MIDP's own result for the
 * wrapped native display.
 */
package joe;

/** MIDP's alert sounds, played through a joe.Display. */
public class AlertType {
	public static final AlertType INFO = new AlertType(javax.microedition.lcdui.AlertType.INFO);

	private final javax.microedition.lcdui.AlertType type;

	private AlertType(javax.microedition.lcdui.AlertType type) {
		this.type = type;
	}

	public boolean playSound(Display display) {
		return type.playSound(display.display);
	}
}
