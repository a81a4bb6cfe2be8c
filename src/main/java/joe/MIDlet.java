/*
 * Abstract base that adds nothing to the MIDP MIDlet.
 */
package joe;

public abstract class MIDlet extends javax.microedition.midlet.MIDlet {
}
