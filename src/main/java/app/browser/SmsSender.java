/*
 * Sends one text message on its own thread. The constructor reduces the phone number to digits
 * plus an optional leading plus sign and builds an sms address from it. start hands the object to
 * Core.startThread; run opens the connection, sends the message, shows a result message taken from
 * Core strings and closes the connection.
 */
package app.browser;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender implements Runnable {

    private String text;
    private String address;

    public SmsSender(String phoneNumber, String message) {


        StringBuffer phoneNumBuffer = new StringBuffer();
        if (phoneNumber != null) {
            for (int i = 0; i < phoneNumber.length(); i++) {
                // For "+1 (555) 010-99" this keeps "+155501099"; a plus sign anywhere after the
                // first character is dropped.
                if (Character.isDigit(phoneNumber.charAt(i)) || (phoneNumber.charAt(i) == '+' && i == 0)) {
                    phoneNumBuffer.append(phoneNumber.charAt(i));
                }
            }
        }

        // A null number leaves the buffer empty, so the address is just the scheme.
        phoneNumber = phoneNumBuffer.toString();
        this.address = new StringBuffer().append("sms://").append(phoneNumber).toString();

        this.text = message;
    }

    public final void start() {
        Core.startThread(this);
    }

    public void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            Controller.showMessage("SMS", Core.getString(71));
        } catch (Exception e) {
            Controller.showMessage("SMS", Core.getString(55));
        } finally {
            // Closing runs on the success and failure paths alike.
            Core.closeQuietly(connection);
        }
    }
}
