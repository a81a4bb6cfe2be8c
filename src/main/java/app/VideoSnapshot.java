/*
 * Opens the device camera inside the owner's camera form, takes one snapshot when run is called,
 * scales it to fit the canvas and draws it in a preview screen. The constructor picks a size query
 * from setting 8, builds the title-bar gradient and starts a capture Player. run grabs the frame,
 * keeps the encoded bytes in snapshotData and the scaled image in snapshot, then closes the player
 * and shows the owner again. state starts at 1 and becomes 2 once a scaled image exists;
 * drawPreview chooses what to draw from it.
 */
package app;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Resources;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class VideoSnapshot extends joe.Thread {

    /**
     * Encoded bytes of the last snapshot. It is set to null at the start of each attempt and stays
     * null if every attempt fails.
     */
    public byte snapshotData[];
    /**
     * 1 means no image yet and 2 means snapshot holds a scaled image; drawPreview acts only on
     * these two values.
     */
    public int state;
    private Image snapshot;
    private Player player;
    private MainCanvas owner;
    private VideoControl videoControl;
    private String sizeParams;
    private int titleGradient[];
    private int scaledWidth;
    private int scaledHeight;
    private int titleHeight;
    private int imageWidth;
    private int imageHeight;

    public final void release() {
        try {
            if (player != null) {
                player.close();
            }
            player = null;
            videoControl = null;
        } catch (Exception ignored) {
        }
    }

    public VideoSnapshot(MainCanvas canvas) {
        state = 1;
        owner = canvas;
        // The title bar is one text line plus 6 pixels; this height is also the number of gradient
        // colors built.
        titleHeight = MainCanvas.lineHeight + 6;
        // Setting 8 chooses the width and height appended to the JPEG encoding string in run.
        // Value 0 gives 320x240 only when quality is 0, otherwise null. A null sizeParams, which
        // is also the result for any value outside 0 to 8, makes run ask for the device's default
        // snapshot.
        switch (MainCanvas.getSetting(8)) {
            case 0:
                if (MainCanvas.quality != 0) {
                    sizeParams = null;
                    break;
                }
                sizeParams = "&width=320&height=240";
                break;

            case 1:
                sizeParams = "&width=120&height=160";
                break;

            case 2:
                sizeParams = "&width=240&height=320";
                break;

            case 3:
                sizeParams = "&width=288&height=352";
                break;

            case 4:
                sizeParams = "&width=480&height=640";
                break;

            case 5:
                sizeParams = "&width=160&height=120";
                break;

            case 6:
                sizeParams = "&width=320&height=240";
                break;

            case 7:
                sizeParams = "&width=352&height=288";
                break;

            case 8:
                sizeParams = "&width=640&height=480";
                break;
        }
        // One color per title row, blended from record colors 62 and 63, so drawPreview can index
        // it with 0 to titleHeight - 1.
        titleGradient = Resources.interpolateColors(Resources.getRecordInt(62), Resources.getRecordInt(63), titleHeight);
        try {
            // Tries the image-capture locator first and falls back to video capture if creating
            // that player throws.
            try {
                player = Manager.createPlayer("capture://image");
            } catch (Exception ignored) {
                player = Manager.createPlayer("capture://video");
            }
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
            // Mode 0 is VideoControl.USE_GUI_PRIMITIVE; on LCDUI it returns an Item, hence the
            // cast before it is appended to the form.
            owner.cameraForm.append((Item) videoControl.initDisplayMode(0, null));
            // With quality 1 the viewfinder gets a fixed size, and a smaller one when deviceModel
            // contains the matched model name.
            if (MainCanvas.quality == 1) {
                if (MainCanvas.deviceModel.indexOf("EricssonW300c") >= 0) {
                    videoControl.setDisplaySize(116, 108);
                } else {
                    videoControl.setDisplaySize(120, 160);
                }
            }
            player.start();
        } catch (Exception exception) {
            release();
            throw throwUnchecked(new Exception(exception.getMessage()));
        }
    }

    /**
     * A SecurityException shows a denial dialog and leaves state at 1. A MediaException retries
     * with plain JPEG encoding and no size. An IllegalArgumentException retries with the default
     * format. A failed retry shows its own dialog.
     */
    public final void run() {
        try {
            snapshotData = null;
            if (sizeParams != null) {
                snapshotData = videoControl.getSnapshot((new StringBuffer()).append("encoding=jpeg").append(sizeParams).toString());
            } else {
                snapshotData = videoControl.getSnapshot(null);
            }
            snapshot = scaleImage(Image.createImage(snapshotData, 0, snapshotData.length));
            state = 2;
        } catch (SecurityException denied) {
            owner.pushDialog(Resources.getString(353), 43, Resources.getString(120), MainCanvas.screenId, 1, -1);
        } catch (MediaException mediaError) {
            snapshotData = null;
            try {
                snapshotData = videoControl.getSnapshot("encoding=jpeg");
            } catch (MediaException retryError) {
                owner.pushDialog(retryError.toString(), MainCanvas.mode, Resources.getString(120), MainCanvas.screenId, 2, -1);
            } catch (IllegalArgumentException badArgument) {
                owner.pushDialog(badArgument.toString(), MainCanvas.mode, Resources.getString(120), MainCanvas.screenId, 2, -1);
            }
            if (snapshotData != null) {   // else the error is shown and Back stays
                snapshot = scaleImage(Image.createImage(snapshotData, 0, snapshotData.length));
                state = 2;
            }
        } catch (IllegalArgumentException badParams) {
            snapshotData = null;
            try {
                snapshotData = videoControl.getSnapshot(null);
            } catch (SecurityException denied) {
                owner.pushDialog(Resources.getString(353), 43, Resources.getString(120), MainCanvas.screenId, 1, -1);
            } catch (MediaException retryError) {
                owner.pushDialog(retryError.toString(), MainCanvas.mode, Resources.getString(120), MainCanvas.screenId, 2, -1);
            } catch (IllegalArgumentException badArgument) {
                owner.pushDialog(badArgument.toString(), MainCanvas.mode, Resources.getString(120), MainCanvas.screenId, 2, -1);
            }
            if (snapshotData != null) {   // else the error is shown and Back stays
                snapshot = scaleImage(Image.createImage(snapshotData, 0, snapshotData.length));
                state = 2;
            }
        } finally {
            // Runs on every path out of the try: memory is reclaimed, the player is closed and the
            // owner canvas is shown again.
            System.gc();
            release();
            owner.display.setCurrent(owner);
        }
        // Reached only when no exception escapes the try. By then the finally block has already
        // switched the display back.
        owner.requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Fits the longer side to 3/5 of the matching canvas side and keeps the aspect ratio; a square
     * image takes the height branch. Example: a 320x240 image on a 240-wide canvas gives
     * scaledWidth 144 and scaledHeight 144*240/320 = 108.
     */
    private Image scaleImage(Image image) {
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        if (imageWidth > imageHeight) {
            scaledWidth = (3 * MainCanvas.canvasWidth) / 5;
            scaledHeight = (scaledWidth * imageHeight) / imageWidth;
        } else {
            scaledHeight = (3 * MainCanvas.canvasHeight) / 5;
            scaledWidth = (scaledHeight * imageWidth) / imageHeight;
        }
        Image scaled = Image.createImage(scaledWidth, scaledHeight);
        Graphics g = scaled.getGraphics();
        // Nearest-neighbour copy, one drawImage per target pixel. A 1x1 clip is set, and the whole
        // source is drawn shifted so that source column j*imageWidth/scaledWidth lands on column
        // j. Example: j = 10 with widths 320 and 144 picks source column 22, drawn with the image
        // at x = -12.
        for (int i = 0; i < scaledHeight; i++) {
            for (int j = 0; j < scaledWidth; j++) {
                g.setClip(j, i, 1, 1);
                g.drawImage(image, j - (j * imageWidth) / scaledWidth, i - (i * imageHeight) / scaledHeight, Graphics.TOP | Graphics.LEFT);
            }

        }

        // Image.createImage(Image) returns an immutable copy of the mutable drawing buffer.
        return Image.createImage(scaled);
    }

    public final void drawPreview(Graphics g) {
        // The frame is drawn first and the corners last, so the corners sit on top of the title,
        // text and snapshot.
        Resources.drawButtonFrame(g, 0, titleHeight, 2, MainCanvas.canvasWidth, MainCanvas.canvasHeight - titleHeight, false, false);
        // Sets the clip to the full canvas before the gradient so every title row is drawn
        // whatever clip was in effect.
        g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        for (int i = 0; i < titleHeight; i++) {
            g.setColor(titleGradient[i]);
            g.drawLine(0, i, MainCanvas.canvasWidth + 1, i);
        }

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(Resources.getRecordInt(64));
        // Half the bar height minus half a text line gives the top edge that centers the title in
        // the bar.
        g.drawString(Resources.getString(292), MainCanvas.canvasWidth / 2, titleHeight / 2 - MainCanvas.getLineHeight(g) / 2, Graphics.TOP | Graphics.HCENTER);
        if (state == 1) {
            g.setColor(Resources.getRecordInt(48));
            // Centers the waiting text vertically, using the font height plus 4 pixels as its
            // height.
            g.drawString(Resources.getString(238), MainCanvas.canvasWidth / 2, MainCanvas.canvasHeight / 2 - (g.getFont().getHeight() + 4) / 2, Graphics.TOP | Graphics.HCENTER);
        } else if (state == 2) {
            g.drawImage(snapshot, MainCanvas.canvasWidth / 2, MainCanvas.canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        Resources.drawCorners(g, 0, titleHeight, 2, MainCanvas.canvasWidth, MainCanvas.canvasHeight - titleHeight);
    }

    // Throws a checked exception from a constructor that does not declare it
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the Throwable is thrown as it is.
        // At the call site T is inferred as RuntimeException, so the compiler asks for no throws
        // clause. The return type only lets callers write throw before the call, so that path
        // counts as ending.
        throw (T) thrown;
    }
}
