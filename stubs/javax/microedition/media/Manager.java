/*
 * Stand-in for the camera, a device MicroEmulator does not have: this javax.microedition.media.Manager
 * goes ahead of microemu-midp on the class path. It keeps MicroEmulator's own players (sampled audio,
 * MIDI, tones) and adds a capture:// player whose viewfinder and snapshots are pictures it draws.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";
    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        // This is always empty in this stub, unlike JSR-135, which lists the content types it
        // supports.
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        // Other locators and null give null in this stub, where JSR-135 throws MediaException or
        // IllegalArgumentException.
        return locator != null && locator.startsWith("capture://") ? new Camera() : null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if ("audio/midi".equals(type)) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // An unlisted type gives null here, where JSR-135 throws MediaException.
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }

    /** A camera that films a drawn scene: a gradient with the number of the frame. */
    static final class Camera implements Player, VideoControl {
        private int state = UNREALIZED;
        private int frames;
        private int width = 160;
        private int height = 120;
        private ImageItem viewfinder;

        public void realize() { if (state == UNREALIZED) state = REALIZED; }
        public void prefetch() { realize(); if (state == REALIZED) state = PREFETCHED; }
        public void start() { prefetch(); state = STARTED; }
        public void stop() { if (state == STARTED) state = PREFETCHED; }
        public void deallocate() { if (state != CLOSED) state = REALIZED; }
        public void close() { state = CLOSED; }
        public long setMediaTime(long now) { return 0; }
        public long getMediaTime() { return TIME_UNKNOWN; }
        public int getState() { return state; }
        public long getDuration() { return TIME_UNKNOWN; }
        public String getContentType() { return "image/png"; }
        public void setLoopCount(int count) { }
        public void addPlayerListener(PlayerListener listener) { }
        public void removePlayerListener(PlayerListener listener) { }
        public Control[] getControls() { return new Control[] {this}; }
        public Control getControl(String type) { return type.endsWith("VideoControl") ? this : null; }

        public Object initDisplayMode(int mode, Object arg) {
            viewfinder = new ImageItem(null, frame(width, height), Item.LAYOUT_CENTER, "camera");
            return viewfinder;
        }

        public void setDisplaySize(int width, int height) throws MediaException {
            this.width = width;
            this.height = height;
            if (viewfinder != null) viewfinder.setImage(frame(width, height));
        }

        /** Takes "encoding=png|jpeg&width=W&height=H" (all optional); gives the picture in that encoding. */
        public byte[] getSnapshot(String imageType) throws MediaException {
            String encoding = parameter(imageType, "encoding", "png");
            int w = Integer.parseInt(parameter(imageType, "width", String.valueOf(width)));
            int h = Integer.parseInt(parameter(imageType, "height", String.valueOf(height)));
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (!ImageIO.write(draw(w, h), encoding.equals("jpeg") ? "jpg" : encoding, bytes)) {
                    throw new MediaException("unsupported encoding " + encoding);
                }
                return bytes.toByteArray();
            } catch (IOException e) {
                throw new MediaException(e.getMessage());
            }
        }

        private Image frame(int w, int h) {
            try {
                byte[] png = getSnapshot("encoding=png&width=" + w + "&height=" + h);
                return Image.createImage(png, 0, png.length);
            } catch (MediaException e) {
                return Image.createImage(w, h);
            }
        }

        private BufferedImage draw(int w, int h) {
            BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = picture.createGraphics();
            g.setPaint(new GradientPaint(0, 0, Color.getHSBColor((frames % 12) / 12f, 0.6f, 0.9f), w, h, Color.DARK_GRAY));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.WHITE);
            g.drawString("#" + ++frames, 4, h - 4);
            g.dispose();
            return picture;
        }

        private static String parameter(String type, String name, String otherwise) {
            if (type == null) return otherwise;
            for (String pair : type.split("&")) {
                if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
            }
            return otherwise;
        }
    }
}
