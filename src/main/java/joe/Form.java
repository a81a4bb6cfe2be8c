/*
 * Subclasses the MIDP Form and only passes the title through.
 */
package joe;

public class Form extends javax.microedition.lcdui.Form {
	public Form(String title) {
		super(title);
	}
}
