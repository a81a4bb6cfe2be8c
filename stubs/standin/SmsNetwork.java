/*
 * Stand-in for the SMS network: MicroEmulator's own sms:// connection sends nothing.
 * Registered for "sms" (--impl standin.SmsNetwork), it takes each text message sent and
 * appends "number<TAB>text" to the outbox file named by the system property sms.outbox
 * (default: sms-outbox.txt in the working folder).
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsNetwork extends ConnectorAdapter implements ImplementationInitialization {
    private static final String SCHEME = "sms://";

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        if (name.length() == SCHEME.length()) {
            throw new IllegalArgumentException("no number in " + name);
        }
        return new Outbox(name);
    }

    static File outbox() {
        return new File(System.getProperty("sms.outbox", "sms-outbox.txt"));
    }

    private static final class Outbox implements MessageConnection {
        private final String address;

        Outbox(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String to) {
            // Only text messages are made here, and WMA's binary message type is refused.
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("only text messages: " + type);
            }
            Text message = new Text();
            message.setAddress(to);
            return message;
        }

        public int numberOfSegments(Message message) {
            String text = ((TextMessage) message).getPayloadText();
            return text == null ? 1 : Math.max(1, (text.length() + 159) / 160);
        }

        public Message receive() throws IOException {
            throw new IOException("this stand-in only sends");
        }

        public void setMessageListener(MessageListener listener) throws IOException {
            throw new IOException("this stand-in only sends");
        }

        public void send(Message message) throws IOException {
            String to = message.getAddress();
            if (to == null || to.length() <= SCHEME.length()) {
                throw new IllegalArgumentException("no number");
            }
            String line = to.substring(SCHEME.length()) + "\t" + ((TextMessage) message).getPayloadText() + "\n";
            synchronized (SmsNetwork.class) {
                try (Writer out = new OutputStreamWriter(new FileOutputStream(outbox(), true), StandardCharsets.UTF_8)) {
                    out.write(line);
                }
            }
        }

        public void close() {
        }
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;
        private final Date timestamp = new Date();

        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
        public Date getTimestamp() { return timestamp; }
        public String getPayloadText() { return text; }
        public void setPayloadText(String text) { this.text = text; }
    }
}
