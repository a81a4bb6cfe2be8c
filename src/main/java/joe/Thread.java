/*
 * Subclasses java.lang.Thread with only the no-argument and Runnable constructors.
 */
package joe;

public class Thread extends java.lang.Thread {
	public Thread() {
	}

	public Thread(Runnable target) {
		super(target);
	}
}
