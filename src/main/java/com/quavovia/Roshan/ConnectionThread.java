/*
 * Moves packets between the client and its server over either a persistent socket or separate HTTP
 * requests, chosen by MainCanvas.transport: 2 selects the socket and 1 selects HTTP polling.
 * dispatch is the sending path. It answers a few packet types itself by fetching a URL; otherwise
 * it either posts the packet over HTTP and returns the parsed reply, or writes it to the socket
 * and returns null. On the socket transport, run reads incoming packets and passes each one to
 * owner.handlePackets, and it idles until connect opens the socket and calls notify. Each HTTP
 * exchange starts a Timer, and a finally block cancels that timer and closes the exchange's
 * streams.
 */
package com.quavovia.Roshan;

import app.Static;
import app.Packet;
import app.Attribute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * This class manages the connectivity tasks of the client.
 *
 */
    public final class ConnectionThread extends joe.Thread
    {
        /**
         * Receives incoming packets, and decides between reconnecting and disconnecting when a
         * socket read fails.
         */
        public ChatSender owner;

        /**
         * Non-null only between connect and closeSocket; isConnected depends on it.
         */
        private StreamConnection socket;

        /**
         * Guards one poll exchange in dispatch. pollConnection, pollIn, pollOut and pollBuffer
         * belong to the same exchange and are released by closePollStreams.
         */
        private Timer pollTimer;

        private ByteArrayInputStream inputBuffer;

        /**
         * Connection used by httpRequest. httpIn, httpOut, httpBuffer and inputBuffer belong to
         * the same request and are released by closeHttpStreams.
         */
        private HttpConnection httpConn;

        private Timer httpTimer;

        private HttpConnection pollConnection;

        private InputStream socketIn;

        private OutputStream httpOut;

        private OutputStream pollOut;

        private OutputStream socketOut;

        private ByteArrayOutputStream pollBuffer;

        private ByteArrayOutputStream httpBuffer;

        private byte[] requestBody;

        private Packet pendingPacket;


        /**
         * Appended to ChatSender.serverUrl for most poll requests, and sent as the sid header by
         * httpRequest once the user is logged in.
         */
        public static String sessionId;

        private InputStream pollIn;

        private InputStream httpIn;

        static
        {
            Static.regClass(2);
            cinitclone();
        }

        /**
         * The thread starts here, so run reads MainCanvas.transport as it stands at construction.
         * If it is not 2 at that moment, this instance never reads from a socket.
         */
        public ConnectionThread(ChatSender owner)
        {
            this.owner = owner;
            start();
        }

        public final void onIdle()
        {
        }

        public final synchronized boolean isConnected()
        {
            if (MainCanvas.transport == 2 && socket != null)
            {
                return true;
            }
            return false;
        }


        /**
         * Cancelling and then nulling the timer makes repeated calls harmless; httpRequest calls
         * this in both its catch and its finally blocks.
         */
        private void cancelHttpTimer()
        {
            if (httpTimer != null)
            {
                httpTimer.cancel();
                httpTimer = null;
            }
        }

        private void cancelPollTimer()
        {
            if (pollTimer != null)
            {
                pollTimer.cancel();
                pollTimer = null;
            }
        }

        /**
         * Each close has its own try, so a failure on one stream does not leave the others open.
         * Nulling the fields afterwards turns a second call into a no-op.
         */
        public final void closePollStreams()
        {
            try
            {
                if (pollConnection != null)
                {
                    pollConnection.close();
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                if (pollIn != null)
                {
                    pollIn.close();
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                if (pollBuffer != null)
                {
                    pollBuffer.close();
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                if (pollOut != null)
                {
                    pollOut.close();
                }
            }
            catch (Exception e)
            {
            }
            pollConnection = null;
            pollIn = null;
            pollBuffer = null;
            pollOut = null;
        }

        public final void closeHttpStreams()
        {
            try
            {
                if (httpConn != null)
                {
                    httpConn.close();
                }
            } catch (Exception e)
            {
            }
            try
            {
                if (httpIn != null)
                {
                    httpIn.close();
                }
            } catch (Exception e)
            {
            }
            try
            {
                if (httpBuffer != null)
                {
                    httpBuffer.close();
                }
            } catch (Exception e)
            {
            }
            try
            {
                if (inputBuffer != null)
                {
                    inputBuffer.close();
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                if (httpOut != null)
                {
                    httpOut.close();
                }
            }
            catch (Exception e)
            {
            }
            httpConn = null;
            httpIn = null;
            httpBuffer = null;
            inputBuffer = null;
            httpOut = null;
        }

        /**
         * After this, socket is null, so isConnected returns false and run goes back to waiting.
         */
        public final void closeSocket()
        {
            try
            {
                if (socketIn != null)
                {
                    socketIn.close();
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                if (socketOut != null)
                {
                    socketOut.close();
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                if (socket != null)
                {
                    socket.close();
                }
            } catch (Exception e) {
            }
            socketIn = null;
            socketOut = null;
            socket = null;
        }

        /**
         * Splits text into tokens: each <...> tag becomes a token of its own, and the text between
         * tags forms the other tokens. For "hi <b>there</b> end" the result is "hi ", "<b>",
         * "there", "</b>", " end". Only the whole input is trimmed, so spaces next to tags stay
         * inside the tokens. Null or blank input gives an empty Vector.
         */
        public static Vector splitTags(String text)
        {
            String pending = "";
            String chunk2 = "";
            Vector tokens = new Vector();

            while ((text != null))
            {
                text = text.trim();
                if (text.length() == 0)
                {
                    break;
                }
                if (chunk2.length() > 0)
                {
                    pending = chunk2 + " ";
                }
                // Each pass cuts at most one '<' and one '>'. An unclosed tag, as in "a<b", ends
                // up as the final token "<b". A '>' with no '<' before it closes a token there, so
                // "a>b" gives "a>" and then "b".
                while (true)
                {
                    int openidx = text.indexOf("<");
                    if (openidx != -1)
                    {
                        pending += text.substring(0, openidx);
                        if (pending.length() > 0)
                        {
                            tokens.addElement(pending);
                        }
                        pending = "<";
                        text = text.substring(openidx + 1);
                    }
                    int closeidx = text.indexOf(">");
                    if (closeidx != -1)
                    {
                        pending += text.substring(0, closeidx + 1);
                        if (pending.length() > 0)
                        {
                            tokens.addElement(pending);
                        }
                        pending = "";
                        text = text.substring(closeidx + 1);
                    }
                    if (text.indexOf("<") == -1 && text.indexOf(">") == -1)
                    {
                        break;
                    }
                }
                // Whatever follows the last tag becomes the final token. The outer loop always
                // ends after this single pass.
                pending += text;
                break;
            }

            if (pending.length() > 0)
            {
                tokens.addElement(pending);
            }

            return tokens;
        }

        public final synchronized void connect(String server, String port)

        {
            System.out.println("You are connecting to URL:"+server+":"+port);

            try {
                // Mode 3 is Connector.READ_WRITE, and false asks for no timeout exceptions.
                socket = (StreamConnection) Connector.open(new StringBuffer().append("socket://")
                        .append(server).append(":").append(port).toString(), 3, false);

                socketOut = socket.openOutputStream();
                socketIn = socket.openInputStream();
                ChatSender.serverHost = server;
                ChatSender.serverPort = port;
                // Wakes run out of its wait so that reading starts at once. connect holds the
                // monitor, which notify requires.
                notify();
            }
            catch (Exception sEx)
            {
                // Wraps any failure in a new Exception carrying its toString and throws it through
                // rethrow, so connect needs no throws clause.
                throw rethrow(new Exception(sEx.toString()));
            }


        }

        public final void run()
        {
            if (MainCanvas.transport != 2) {
                return;
            }
            while (true)
            {
                if (socketIn != null) {
                    pendingPacket = new Packet();
                    try {
                        // Blocks until a whole packet arrives. readFrom throws at end of stream,
                        // on a version byte other than 2, or on a bad entry length.
                        pendingPacket.readFrom(socketIn);
                    } catch (Exception e) {
                        pendingPacket = null;
                        if (!ChatSender.loggedIn) {
                            closeSocket();   // the loop waits until a sign-in connects again
                        } else if (owner.reconnectOnError) {
                            owner.reconnect();
                        } else {
                            MainCanvas.appendLogEntry(new StringBuffer().append(ChatSender.traceTag)
                                    .append(":D11:RDF:").append(e.toString()).toString(), false);
                            owner.disconnect(true);
                            ChatSender.traceTag = null;
                        }
                    }

                    if (pendingPacket != null) {
                        try {
                            // A failure inside handlePackets is logged with the packet type and
                            // reported through owner.showError; the loop keeps reading afterwards.
                            owner.handlePackets(new Packet[] { pendingPacket });
                        } catch (Exception e) {
                            MainCanvas.appendLogEntry(new StringBuffer().append(ChatSender.traceTag)
                                    .append(":D9:PR:").append(pendingPacket.type).append(":EX:").append(e.toString()).toString(), false);
                            owner.showError(Resources.getString(319));
                            ChatSender.traceTag = null;
                        }
                    }
                    continue;
                }
                synchronized (this) {
                    try {
                        // wait releases the monitor so that connect can run. The one-second limit
                        // rechecks socketIn even when no notify arrives.
                        wait(1000L);
                    } catch (Exception e) {
                    }
                }
            }
        }

        private synchronized byte[] httpRequest(String url, String postData)
        {
        
            url = Resources.encodeSpaces(url);

            // Cleared first, so the cleanup in catch and finally only touches streams opened by
            // this call.
            httpBuffer = null;
            inputBuffer = null;
            httpConn = null;
            httpOut = null;
            httpIn = null;
            try
            {
                cancelHttpTimer();
                httpTimer = new Timer();
                // The TimeoutTask with code 2 runs after 30 seconds unless the finally block
                // cancels it first.
                httpTimer.schedule(new TimeoutTask(this, 2), 30000);

                httpConn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);

                httpConn.setRequestProperty(Resources.getString(193),
                        MainCanvas.appVersion);
                if (ChatSender.loggedIn) {
                    httpConn.setRequestProperty("sid",
                            ConnectionThread.sessionId);
                }

                httpConn.setRequestProperty("sw", new StringBuffer().append("")
                        .append(MainCanvas.canvasWidth).toString());
                httpConn.setRequestProperty("sh", new StringBuffer().append("")
                        .append(MainCanvas.canvasHeight).toString());
                httpConn.setRequestProperty("ver", new StringBuffer().append("")
                        .append(MainCanvas.appVersion).toString());
                httpConn.setRequestProperty("lang", new StringBuffer().append("")
                        .append(MainCanvas.appSettings.getString((short) 6)).toString());
                httpConn.setRequestProperty("epoch", new StringBuffer().append("")
                        .append(System.currentTimeMillis()).toString());

                if (MainCanvas.deviceModel != null)
                    httpConn.setRequestProperty("User-Agent", MainCanvas.deviceModel);

                // A non-null postData becomes a form-encoded POST body; a null postData makes the
                // request a plain GET.
                if (postData != null) {
                    httpConn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    httpConn.setRequestMethod(HttpConnection.POST);
                    httpConn.setRequestProperty("Content-Length",
                            Integer.toString(postData.length()));
                    httpOut = httpConn.openOutputStream();
                    httpOut.write(postData.getBytes());
                } else {
                    httpConn.setRequestMethod(HttpConnection.GET);
                    httpOut = httpConn.openOutputStream();
                    httpOut.flush();
                }

                // Any status other than 200 throws into the catch block, so the caller gets null,
                // just as for a network failure.
                if (httpConn.getResponseCode() == HttpConnection.HTTP_OK) {
                    int len = 0;

                    httpIn = httpConn.openInputStream();
                    String contentLength = httpConn.getHeaderField("Content-Length");

                    if (contentLength != null) {
                        try {
                            len = Integer.parseInt(contentLength);
                        } catch (Exception e) {
                            len = 0;
                        }
                    }

                    // A missing, unparseable or non-positive Content-Length falls back to reading
                    // one byte at a time until the end of the stream.
                    if (len <= 0) {
                        httpBuffer = new ByteArrayOutputStream();
                        do {
                            int i = httpIn.read();
                            if (i == -1) {
                                return httpBuffer.toByteArray();
                            }
                            httpBuffer.write(i);
                        } while (true);
                    }

                    int index = 0;

                    byte[] data = new byte[len];
                    
                    // Loops because a single read may return fewer bytes than asked for.
                    do {
                        index += httpIn.read(data, index, data.length - index);
                    } while (index < len);

                    inputBuffer = new ByteArrayInputStream(data, 0, data.length);
                    
                    return data;
                } else {
                    throw new Exception();
                }
            } catch (Exception e) {
                // Every failure ends as a null result. The finally block then repeats the cleanup,
                // which does nothing the second time because the fields are already null.
                closeHttpStreams();
                cancelHttpTimer();
                return null;
            } finally {
                // Runs after the return value has been taken, so closing httpBuffer here does not
                // affect the bytes returned.
                closeHttpStreams();
                cancelHttpTimer();
            }

        }

        /**
         * Some packets are answered here without using the transport: type 922 whose entry 2
         * starts with "https", and types 1001 and 1003. Every other packet goes out on the current
         * transport, including a null packet, which serves as a bare poll. With a transport value
         * other than 1 or 2, the result is null.
         */
        public final synchronized Packet[] dispatch(Packet packet) {
            if (packet != null) {
                if ((packet.type == 922)
                        && (packet.getString((short) 2).startsWith("https"))) {
                    // Reply 923 carries the request's flags and a status in entry 1: 200 with the
                    // body in entry 2, or 404. A 922 packet whose URL is not https falls through
                    // to the normal send.
                    Packet reply = new Packet((short) 923);
                    byte[] responseData = httpRequest(
                            packet.getString((short) 2),
                            packet.getString((short) 3));

                    reply.setFlags(packet.getFlags());

                    if (responseData != null) {
                        reply.addEntry(new Attribute((short) 1, 200));
                        reply.addEntry(new Attribute((short) 2, responseData));
                    } else {
                        reply.addEntry(new Attribute((short) 1, 404));
                    }

                    return new Packet[] { reply };
                } else if ((packet.type == 1001) || (packet.type == 1003)) {
                    // 1003 marks the fetch as root, which makes fetchPacket build a 1004 packet
                    // instead of a 1002.
                    return new Packet[] { fetchPacket(packet.getFlags(),
                            packet.getString((short) 1),
                            packet.type == 1003) };
                }
            }

            if (MainCanvas.transport == 1) {
                pollBuffer = null;
                pollConnection = null;
                pollIn = null;
                pollOut = null;

                short flags;
                if (packet != null) {
                    flags = packet.getFlags();
                } else {
                    // A null packet is a plain poll, and any error packet it produces carries
                    // flags of -1.
                    flags = -1;
                }

                try {
                    cancelPollTimer();
                    pollTimer = new Timer();

                    // The TimeoutTask with code 3 runs after 30 seconds when the user is logged
                    // in, and after 120 seconds before login.
                    pollTimer.schedule(new TimeoutTask(this, 3),
                            ChatSender.loggedIn ? 30000L : 120000L);

                    // These four types go to the bare server URL. Every other packet, and a null
                    // poll, goes to the URL with sessionId appended.
                    if ((packet != null)
                            && ((packet.type == 200) || (packet.type == 100)
                            || (packet.type == 2) || (packet.type == 904))) {
                        pollConnection = (HttpConnection) Connector.open(
                                ChatSender.serverUrl, 3);
                    } else {
                        if ((packet != null) && (packet.type == 200)) {
                            ConnectionThread.sessionId = null;
                        }

                        pollConnection = (HttpConnection) Connector.open(
                                new StringBuffer().append(ChatSender.serverUrl).append(
                                ConnectionThread.sessionId).toString(), 3);

                        
                    }

                    // The packet is posted in its toBytes form under a Content-Type of image/gif.
                    // A null packet becomes a GET with no body.
                    if (packet != null) {
                        pollConnection.setRequestProperty("Content-Type",
                                "image/gif");

                        pollConnection.setRequestMethod(HttpConnection.POST);

                        requestBody = packet.toBytes();
                        
                        pollConnection.setRequestProperty("Content-Length",
                                Integer.toString(requestBody.length));

                        pollOut = pollConnection.openOutputStream();
                        pollOut.write(requestBody);

                        
                    } else {
                        pollConnection.setRequestMethod(HttpConnection.GET);
                        pollOut = pollConnection.openOutputStream();
                        pollOut.flush();
                    }

                    if (pollConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                        pollIn = pollConnection.openInputStream();

                        String contentLen = pollConnection.getHeaderField("Content-Length");

                        // A missing or "0" Content-Length means the body is read until the end of
                        // the stream. parse returns null for an empty body, so an empty reply
                        // gives a null result.
                        if ((contentLen == null) || (contentLen.equals("0"))) {
                            pollBuffer = new ByteArrayOutputStream();
                            do {
                                int i = pollIn.read();
                                if (i == -1) {
                                    return Packet.parse(pollBuffer.toByteArray());
                                }
                                pollBuffer.write(i);
                            } while (true);
                        }

                        // A non-numeric header throws NumberFormatException here, and the generic
                        // catch turns it into an error packet.
                        int len = Integer.parseInt(contentLen);

                        int read = 0;
                        byte[] data = new byte[len];
                        do {
                            read += pollIn.read(data, read, data.length - read);
                        } while (read < len);

                        return Packet.parse(data);
                    } else {
                        throw new Exception(new StringBuffer().append(
                                "Response Code: ").append(
                                pollConnection.getResponseCode()).toString());
                    }
                } catch (ConnectionNotFoundException connectException) {
                    // Error packets use type 0 and keep the request's flags so the caller can
                    // match them. Entry 2 holds message resource 272; the generic catch also
                    // appends the exception message.
                    Packet errorPacket = new Packet((short) 0);
                    errorPacket.setFlags(flags);
                    errorPacket.addEntry(new Attribute((short) 2, Resources.getString(272)));
                    return new Packet[]{errorPacket};
                } catch (Exception e) {
                    Packet errorPacket = new Packet((short) 0);
                    errorPacket.setFlags(flags);
                    errorPacket.addEntry(new Attribute((short) 2,
                                Resources.getString(272) + " :" + e.getMessage()));
                    return new Packet[]{errorPacket};
                } finally {

                    // Runs on every way out of the try, including the returns inside it.
                    closePollStreams();
                    cancelPollTimer();
                }
            }

            if (MainCanvas.transport == 2) {
                try {
                    // On the socket transport the reply is not awaited. It arrives through run, so
                    // this path returns null when the write succeeds.
                    OutputStream o = socketOut;
                    o.write(packet.toBytes());
                    o.flush();
                } catch (Exception e) {
                    // Any failure, including a socket that is not open, gives an error packet of
                    // type 0 without the request's flags.
                    Packet errorPacket = new Packet((short) 0);
                    errorPacket.addEntry(new Attribute((short) 2, Resources.getString(272)));
                    return new Packet[]{errorPacket};
                }
            }
            return null;

        }
       

        /**
         * readFrom overwrites the type given to the constructor with the type in the fetched data,
         * and only the flags are then forced to the caller's value. Only the first packet in the
         * body is read. A failed request or an unreadable body gives null.
         */
        private synchronized Packet fetchPacket(short flags, String url, boolean root) {

            Packet resp = new Packet((short) (root ? 1004 : 1002));

            byte[] data = httpRequest(url, null);
            if (data != null) {
                ByteArrayInputStream bin = new ByteArrayInputStream(data);
                try {
                    resp.readFrom(bin);
                } catch (Exception ex) {
                    return null;
                }
                resp.setFlags(flags);
                return resp;
            }
            return null;
        }

        public static void cinitclone()
        {
        }

        // rethrows a checked exception without declaring it
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
        {
            // The cast to T is unchecked and erased, so the original throwable propagates
            // unchanged. The RuntimeException return type lets a caller write throw rethrow(...),
            // although the method never returns a value.
            throw (T) thrown;
        }


    }
