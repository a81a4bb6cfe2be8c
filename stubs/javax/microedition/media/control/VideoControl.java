/*
 * Stand-in for JSR-135's VideoControl, which no registry serves and MicroEmulator lacks:
 * only the members the client calls. The project builds it ahead of the MicroEmulator jars.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    Object initDisplayMode(int mode, Object arg);

    void setDisplaySize(int width, int height) throws MediaException;

    byte[] getSnapshot(String imageType) throws MediaException;
}
