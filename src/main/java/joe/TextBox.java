package joe;

public class TextBox extends javax.microedition.lcdui.TextBox {
	public TextBox(String title, String text, int maxSize, int constraints) {
		super(title, text, maxSize, constraints);
	}

	/** As MIDP says, null empties the box (MicroEmulator would throw). */
	public void setString(String text) {
		super.setString(text == null ? "" : text);
	}
}
