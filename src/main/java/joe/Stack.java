package joe;

import java.util.Vector;

/**
 * Puts the static state of registered classes back to what a fresh class load gives:
 * each registered id is cleared, then its static initial values are set again.
 */
public abstract class Stack {
	protected Stack(Vector registeredIds) {
		for (int i = 0; i < registeredIds.size(); i++) {
			clears(((Integer) registeredIds.elementAt(i)).intValue());
		}
		for (int i = 0; i < registeredIds.size(); i++) {
			cinitclones(((Integer) registeredIds.elementAt(i)).intValue());
		}
	}

	public abstract void cinitclones(int id);

	public abstract void clears(int id);
}
