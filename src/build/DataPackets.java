/*
 * Reads every .txt file in the directory named by the first argument, builds a Packet from its
 * lines through packet(), and writes that packet's bytes to a file in the second argument's
 * directory. Each data line is a numeric field id, a tab, a type word (text, int or png) and a tab
 * followed by the value. Blank lines and lines starting with # are skipped, and an unknown type
 * word stops the run with an IOException.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import app.Attribute;
import app.Packet;

/**
 * Build step: turns each plain-text data file (src/main/data/NAME.txt) into the packet resource
 * /NAME that MainCanvas.loadConfigResource reads, through the project's own Packet and Attribute.
 * Usage: java -cp target/classes src/build/DataPackets.java src/main/data target/classes
 */
public class DataPackets {
    public static void main(String[] args) throws IOException {
        File[] sources = new File(args[0]).listFiles((dir, name) -> name.endsWith(".txt"));
        for (File source : sources) {
            // Drops the four characters of ".txt", so menu.txt is written as menu.
            String name = source.getName().substring(0, source.getName().length() - 4);
            try (OutputStream out = new FileOutputStream(new File(args[1], name))) {
                out.write(packet(Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)).toBytes());
            }
        }
    }

    static Packet packet(List<String> lines) throws IOException {
        Packet packet = new Packet();
        for (String line : lines) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The limit of 3 keeps any further tabs inside field[2], so a text value may contain
            // tabs. A line with fewer than three fields fails with an index exception.
            String[] field = line.split("\t", 3);
            short id = Short.parseShort(field[0]);
            switch (field[1]) {
            case "text":
                packet.addEntry(new Attribute(id, field[2]));
                break;
            case "int":
                // Integer.decode also accepts 0x, # and leading-0 forms, so 0x10 stores 16.
                packet.addEntry(new Attribute(id, Integer.decode(field[2]).intValue()));
                break;
            case "png":
                String[] size = field[2].split("x");
                // A png field stores only a fully transparent image of the given WIDTHxHEIGHT (for
                // example 16x16), encoded as PNG bytes.
                BufferedImage blank = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_ARGB);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(blank, "png", png);
                packet.addEntry(new Attribute(id, png.toByteArray()));
                break;
            default:
                throw new IOException("unknown type in: " + line);
            }
        }
        return packet;
    }
}
