/*
 * Callers build request packets and pass them to request. It stamps each one with a new flags
 * number, records it in entries and appends it to queued. A single worker loop, started by start,
 * takes the next packet the login state allows and sends it through the shared ConnectionThread.
 * It passes every reply to handle, which finds the request record by flags and routes the reply by
 * type to the canvas, the item list or a PageCache. The static fields carry session state that
 * MainCanvas and other classes read.
 */
package com.quavovia.Roshan;

import app.Attribute;
import app.ChatController;
import app.ItemList;
import app.Packet;
import app.PageCache;
import app.Profile;
import app.Static;

import java.util.Timer;
import java.util.Vector;

/**
 * The session engine: logs in and exchanges packets with the chat server over the socket
 * (transport 2) or the HTTP (transport 1) transport. Each request carries its own number in
 * the flags; the reply comes back with the same flags and goes to the receiver of its type.
 */
public class ChatSender implements Runnable
{
    /**
     * Set true by a successful login reply; nothing in this class sets it back to false.
     */
    public static boolean connected;
    /**
     * Gates next: while false, only login (200) packets and packets whose type is above 1000 leave
     * the queue. It is cleared by reset and logout.
     */
    public static boolean loggedIn;
    /**
     * Set by logout; cleared when a login is sent or answered.
     */
    public static boolean offline;
    public static String serverHost;
    public static String serverPort;
    public static String serverUrl;
    /**
     * Prefix of the log entries written by run's catch; loggedIn sets it to the user name.
     */
    public static String traceTag;
    /**
     * The Chat-Host property, or 127.0.0.1. A login on the socket transport connects here.
     */
    public static String host;
    public static String user;
    public static String password;
    public static ConnectionThread connection;
    /**
     * Set by the constructor. The static fetchPage and fetchImage send through it, so a ChatSender
     * must exist before they are called.
     */
    private static ChatSender instance;

    // Profile.setField ids a contact packet (300/302) may carry, each as a String
    private static final short[] PROFILE_FIELDS = {1, 2, 4, 53, 54, 55, 57, 58, 59, 60, 69, 70, 75, 76, 77, 78, 79, 80, 81, 82, 91, 92};

    /**
     * Chooses what handle does when a poll fails: reconnect if true, otherwise disconnect.
     */
    public boolean reconnectOnError = true;
    public boolean exitRequested;
    public boolean running;
    public Vector entries = new Vector();   // requests awaiting their reply: {Packet, url, ref, PageCache}
    public Vector queued = new Vector();    // packets waiting for the worker
    /**
     * login sets 2 or 4. loggedIn reads it, then sets 3. A failed login reply sets it back to 1.
     */
    public int stage = 1;                   // 1 logged out, 2 logging in, 3 logged in, 4 logging in again
    public Object pendingKey;
    /**
     * onSessionTimer cancels it, so it must be non-null by the time that method runs.
     */
    public Timer timer;
    public long delayMillis = 5000;

    private MainCanvas canvas;
    private ItemList itemList;
    private joe.Thread worker;
    /**
     * The last flags number handed out. request keeps it within 1..32767.
     */
    private short lastFlags;

    /**
     * cinitclone runs when the class loads, before any constructor, so the property values the
     * constructor reads replace the nulls it sets.
     */
    static
    {
        Static.regClass(4);
        cinitclone();
    }

    /**
     * Reads the connection settings from the MIDlet properties, with a fixed default for each one
     * that is missing. The default Chat-Url is built from the host just read, so setting Chat-Host
     * alone also changes the URL used.
     */
    public ChatSender(MainCanvas canvas, Main midlet, ChatController contacts, ItemList itemList)
    {
        this.canvas = canvas;
        this.itemList = itemList;
        instance = this;
        host = property(midlet, "Chat-Host", "127.0.0.1");
        serverPort = property(midlet, "Chat-Port", "7700");
        serverUrl = property(midlet, "Chat-Url", "http://" + host + ":7701/s/");
        connection = new ConnectionThread(this);
    }

    public static void cinitclone()
    {
        loggedIn = false;
        offline = false;
        serverHost = null;
        serverPort = null;
        serverUrl = null;
        traceTag = null;
        instance = null;
    }

    /**
     * Returns the named property, or value when midlet is null or the property is absent.
     */
    private static String property(Main midlet, String name, String value)
    {
        String text = midlet == null ? null : midlet.getAppProperty(name);
        return text == null ? value : text;
    }

    /**
     * A new worker is made only when none exists or the last one has ended, so repeated calls do
     * not start a second loop on the same queue.
     */
    public void start()
    {
        if (worker == null || !worker.isAlive())
        {
            worker = new joe.Thread(this);
            worker.start();
        }
    }

    /**
     * Drops the transport session. With loggedIn false again, next holds back session packets
     * until the next login reply.
     */
    public void reset()
    {
        connection.closeSocket();
        ConnectionThread.sessionId = null;
        loggedIn = false;
    }

    // Sends queued packets one by one and hands the replies on; polls every 3 s while logged in over HTTP.
    public void run()
    {
        // The loop never returns. An exception from one send is logged and shown, then the loop
        // goes on to the next packet.
        while (true)
        {
            Packet packet;
            synchronized (queued)
            {
                packet = next();
                if (packet == null)
                {
                    try
                    {
                        // Waits 3 s when logged in over HTTP, so the loop wakes to poll. Otherwise
                        // it waits with no limit (0) until request or loggedIn calls notify. An
                        // interruption is swallowed and the queue is checked again.
                        queued.wait(loggedIn && MainCanvas.transport == 1 ? 3000 : 0);
                    }
                    catch (Exception e)
                    {
                    }
                    // Checked again after waking, because a notify from loggedIn or the end of the
                    // 3 s wait can release a packet that was held back before.
                    packet = next();
                }
            }
            // With nothing to send, only the HTTP poll goes on; in any other case the loop goes
            // back to waiting.
            if (packet == null && !(loggedIn && MainCanvas.transport == 1))
            {
                continue;
            }
            try
            {
                // A login on the socket transport opens the socket first. If that fails, transport
                // is set to HTTP (1) before the dispatch.
                if (packet != null && packet.type == 200 && MainCanvas.transport == 2 && !connection.isConnected())
                {
                    try
                    {
                        connection.connect(host, serverPort);
                    }
                    catch (Exception e)
                    {
                        MainCanvas.transport = 1;
                    }
                }
                // During an HTTP poll, packet is null here.
                Packet[] replies = connection.dispatch(packet);
                // A reply array whose first slot is null counts as a failed send. The record is
                // removed, so a later reply with these flags is dropped, and string 272 is shown.
                // Any further replies in the array are still handled.
                if (replies != null && replies[0] == null)
                {
                    take(packet.getFlags(), true);
                    showError(Resources.getString(272));
                }
                handlePackets(replies);
            }
            catch (Exception e)
            {
                MainCanvas.appendLogEntry(traceTag + ":D9:PR:" + e.toString(), false);
                showError(Resources.getString(319));
            }
        }
    }

    // The first queued packet that may go now: session packets wait for the login.
    private Packet next()
    {
        // Takes the first eligible packet in queue order and leaves the rest where they are. For
        // example, while logged out with [500, 922, 200] queued, the 200 is taken. The 500 and the
        // 922 wait, since 922 is not above 1000.
        for (int i = 0; i < queued.size(); i++)
        {
            Packet packet = (Packet) queued.elementAt(i);
            if (loggedIn || packet.type == 200 || packet.type > 1000)
            {
                queued.removeElementAt(i);
                return packet;
            }
        }
        return null;
    }

    /**
     * The record keeps the url, ref and cache that handle needs when the reply comes back.
     */
    private void request(Packet packet, String url, String ref, PageCache cache)
    {
        synchronized (queued)
        {
            // The short counter wraps from 32767 to -32768, which is reset to 1. Flags 0 and -1
            // therefore never name a request, and handle relies on that.
            if (++lastFlags <= 0)
            {
                lastFlags = 1;
            }
            packet.setFlags(lastFlags);
            // The record is stored before the packet is queued, so it already exists when the
            // reply arrives.
            entries.addElement(new Object[] {packet, url, ref, cache});
            queued.addElement(packet);
            queued.notify();
        }
    }

    private void request(Packet packet)
    {
        request(packet, null, null, null);
    }

    // A request of a String field and a number in field 2.
    private void request(int type, int id, String value, int number)
    {
        // A null value leaves its field out; the number in field 2 is always sent.
        Packet packet = packet(type, id, value);
        put(packet, 2, number);
        request(packet);
    }

    private static Packet packet(int type, int id, String value)
    {
        Packet packet = new Packet((short) type);
        put(packet, id, value);
        return packet;
    }

    /**
     * Null strings are skipped, so an optional field is simply absent from the packet.
     */
    private static void put(Packet packet, int id, String value)
    {
        if (value != null)
        {
            packet.addEntry(new Attribute((short) id, value));
        }
    }

    private static void put(Packet packet, int id, int value)
    {
        packet.addEntry(new Attribute((short) id, value));
    }

    /**
     * A missing integer field reads as -1.
     */
    private static int num(Packet packet, int id)
    {
        Integer value = packet.getInteger((short) id);
        return value == null ? -1 : value.intValue();
    }

    // Returns the request record with these flags, removing it unless more replies follow.
    private Object[] take(short flags, boolean remove)
    {
        // Returns the first record whose request carries these flags. A list reply passes remove
        // as false, so its record stays for the packets that follow.
        synchronized (entries)
        {
            for (int i = 0; i < entries.size(); i++)
            {
                Object[] record = (Object[]) entries.elementAt(i);
                if (((Packet) record[0]).getFlags() == flags)
                {
                    if (remove)
                    {
                        entries.removeElementAt(i);
                    }
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * True if any request still waiting for its reply has this packet type.
     */
    public boolean isPending(short type)
    {
        synchronized (entries)
        {
            for (int i = 0; i < entries.size(); i++)
            {
                if (((Packet) ((Object[]) entries.elementAt(i))[0]).type == type)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks backwards, so removing an element never shifts an unvisited one into the current
     * index. Replies to the removed requests are then dropped by handle.
     */
    public void removePending(short type)
    {
        synchronized (entries)
        {
            for (int i = entries.size() - 1; i >= 0; i--)
            {
                if (((Packet) ((Object[]) entries.elementAt(i))[0]).type == type)
                {
                    entries.removeElementAt(i);
                }
            }
        }
    }

    /**
     * The credentials are kept in statics because a later login(4) from onSessionTimer sends them
     * again.
     */
    public void connect(String user, String password)
    {
        ChatSender.user = user;
        ChatSender.password = password;
        login(2);
    }

    /**
     * Sets stage first, because presence() reads it. The login packet may leave the queue while
     * logged out.
     */
    private void login(int stage)
    {
        this.stage = stage;
        offline = false;
        Packet packet = packet(200, 1, user);
        put(packet, 2, password);
        put(packet, 3, MainCanvas.appVersion);
        put(packet, 4, MainCanvas.appSettings.getString((short) 6));
        put(packet, 5, presence());
        request(packet);
    }

    // The presence a sign-in asks for: the login option's, or after a lost session the one shown before.
    private int presence()
    {
        return stage == 4 ? canvas.presence : canvas.signInPresence;
    }

    /**
     * Logs in again with stage 4. presence() then reuses the shown presence, and loggedIn rejoins
     * the rooms instead of moving the screen on.
     */
    public void onSessionTimer()
    {
        running = false;
        timer.cancel();
        login(4);
    }

    /**
     * Packet 202 bypasses the queue through a direct dispatch, and only when a session exists and
     * quiet is false. loggedIn is cleared first, so the worker holds back every other queued
     * session packet.
     */
    public void logout(boolean quiet)
    {
        boolean send = loggedIn && !quiet;
        loggedIn = false;
        offline = true;
        if (send)
        {
            connection.dispatch(new Packet((short) 202));
        }
        reset();
        canvas.restartSession(false);
        canvas.clearAll();
        canvas.showLoginForm();
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Like reconnect, except that restartSession gets false instead of true.
     */
    public void disconnect(boolean lost)
    {
        reset();
        canvas.restartSession(false);
    }

    public void reconnect()
    {
        reset();
        canvas.restartSession(true);
    }

    /**
     * Releases the canvas's loader and pending request before pushing a dialog with text and
     * string 120 over the current mode and screen.
     */
    public void showError(String text)
    {
        canvas.releaseLoader();
        canvas.releaseRequest();
        canvas.pushDialog(text, MainCanvas.mode, Resources.getString(120), MainCanvas.screenId, 2, -1);
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    public void requestItems()
    {
        request(new Packet((short) 713));
    }

    /**
     * Names the item by its title in field 3, with the state in field 2.
     */
    public void setItemState(String title, byte state)
    {
        request(716, 3, title, state);
    }

    /**
     * Names the item by its id in field 1 instead of by title.
     */
    public void setItemState(int itemId, byte state)
    {
        Packet packet = new Packet((short) 716);
        put(packet, 1, itemId);
        put(packet, 2, state);
        request(packet);
    }

    /**
     * Sends any type with one string in field 1; a null value sends the type alone.
     */
    public void send(short type, String value)
    {
        request(packet(type, 1, value));
    }

    /** Puts the user with this handle into the group, adding or moving the contact. */
    public void addContact(String handle, int groupId)
    {
        request(310, 1, handle, groupId);
    }

    /** Adds a group (groupId -1), renames one, or removes it with its contacts (name null). */
    public void changeGroup(int groupId, String name)
    {
        // The name goes in field 2 only when it is not null; its absence is what asks for a
        // removal.
        Packet packet = new Packet((short) 312);
        put(packet, 1, groupId);
        put(packet, 2, name);
        request(packet);
    }

    /** Gives a contact the name it is listed under, or removes it (name null). */
    public void changeContact(String handle, String name)
    {
        Packet packet = packet(316, 1, handle);
        put(packet, 2, name);
        request(packet);
    }

    /** Stops (on) or lets through again the messages from this user. */
    public void block(String handle, boolean on)
    {
        request(320, 1, handle, on ? 1 : 0);
    }

    /** Marks a room as one of the user's favourites (on), or clears the mark. */
    public void markRoom(String room, boolean on)
    {
        request(718, 1, room, on ? 1 : 0);
    }

    public void requestParticipants(String id, byte subtype)
    {
        request(754, 1, id, subtype);
    }

    /** Brings a user into a chat, a private chat's partner or a group chat's id naming it: it becomes a group chat (505, 755). */
    public void invite(int chatType, int network, String chat, String handle)
    {
        // The chat goes in field 3, the chat type in 1, the network in 2 and the handle in 4.
        Packet packet = packet(750, 3, chat);
        put(packet, 1, chatType);
        put(packet, 2, network);
        put(packet, 4, handle);
        request(packet);
    }

    public void requestUpdates(byte value)
    {
        Packet packet = new Packet((short) 940);
        put(packet, 1, value);
        request(packet);
    }

    public void setNetworkSignIn(short type, int network, int action, boolean ask)
    {
        // The type comes from the caller; field 1 holds the network and field 2 the action.
        Packet packet = new Packet(type);
        put(packet, 1, network);
        put(packet, 2, action);
        request(packet);
    }

    public void requestResource(String name, int index)
    {
        request(930, 1, name, index);
    }

    public void joinRoom(String room, boolean send)
    {
        request(packet(700, 1, room));
    }

    public void setStatusMessage(String text)
    {
        request(packet(212, 1, text));
    }

    public void setStatus(String presence)
    {
        request(packet(210, 1, presence));
    }

    public void sendPrivateMessage(short network, String contact, int groupId, String text, String extra, short contentType, int param)
    {
        // A private message carries the group id and no session id.
        request(message(1, network, contact, text, extra, contentType, param, groupId, null));
    }

    public void sendGroupMessage(short network, String groupName, String text, String sessionId, String extra, short contentType, int param)
    {
        // A group message carries groupId -1 and the session id instead.
        request(message(2, network, groupName, text, extra, contentType, param, -1, sessionId));
    }

    /**
     * Builds packet 500. The int fields 1, 2, 5, 8 and 9 are always present, while a null string
     * in 3, 4, 6 or 7 is left out.
     */
    private static Packet message(int chatType, int network, String target, String text, String extra, int contentType, int param, int groupId, String sessionId)
    {
        Packet packet = new Packet((short) 500);
        put(packet, 1, chatType);
        put(packet, 2, network);
        put(packet, 3, target);
        put(packet, 4, text);
        put(packet, 5, groupId);
        put(packet, 6, sessionId);
        put(packet, 7, extra);
        put(packet, 8, contentType);
        put(packet, 9, param);
        return packet;
    }

    /** Sends a picture for the album (target 26), the display picture (55) or a chat (292). */
    public void uploadPhoto(int target, byte[] data)
    {
        Packet packet = new Packet((short) 960);
        put(packet, 1, target);
        packet.addEntry(new Attribute((short) 2, data));
        request(packet);
    }

    public void openPage(int mode, String url, String ref, String postData, PageCache cache)
    {
        // Type 1001 is above 1000, so next lets it through before login. Its 1002/1004 reply finds
        // url, ref and cache in the record.
        request(packet(1001, 1, Resources.buildUrl(url, null)), url, ref, cache);
    }

    public static void fetchPage(String url, String ref, int type, int mode, PageCache cache)
    {
        instance.openPage(1, url, ref, null, cache);
    }

    /**
     * Type 922 is not above 1000, so unlike openPage it waits for the login. A 923 reply is stored
     * with cache.putImage under url.
     */
    public void queuePage(String url, PageCache cache)
    {
        request(packet(922, 2, Resources.buildUrl(url, null)), url, null, cache);
    }

    /** Asks for a picture of the image cache (path as MainCanvas.cacheImage takes it); the answer goes into the cache. */
    public static void fetchImage(String path)
    {
        // The record keeps path with a null cache. That null is how handle's 923 case sends the
        // bytes to canvas.cacheImage instead of a PageCache.
        instance.request(packet(922, 2, Resources.buildUrl(MainCanvas.buildImageUrl(path), null)), path, null, null);
    }

    /**
     * Skips null slots, including the null first slot of a failed send.
     */
    public void handlePackets(Packet[] packets)
    {
        for (int i = 0; packets != null && i < packets.length; i++)
        {
            if (packets[i] != null)
            {
                handle(packets[i]);
            }
        }
    }

    // Routes one incoming packet; a reply whose request is no longer known is dropped.
    void handle(Packet packet)
    {
        // a list reply (714/717/941) ends with the packet without field 1
        Object[] record = take(packet.getFlags(), (packet.type != 714 && packet.type != 717 && packet.type != 941) || packet.getInteger((short) 1) == null);
        // Flags -1 never names a request, so this check has to run before the record test below,
        // which would otherwise drop the packet.
        if (packet.type == 0 && packet.getFlags() == -1)
        {
            // a failed poll: the HTTP session is lost
            if (reconnectOnError)
            {
                reconnect();
            }
            else
            {
                disconnect(true);
            }
            return;
        }
        // Requests always carry 1..32767, so flags 0 means the server sent the packet unasked, and
        // it passes with no record. Any other unmatched flags belong to a request already
        // answered, failed or removed.
        if (packet.getFlags() != 0 && record == null)
        {
            return;
        }
        // Field 3 is read once here for the cases that use it as their text.
        String text = packet.getString((short) 3);
        switch (packet.type)
        {
            case 0:
                // The type of the failed request, or 0 when an error arrives with no record.
                short failed = record == null ? 0 : ((Packet) record[0]).type;
                if (failed == 930)
                {
                    MainCanvas.requestedResource = null;
                }
                if (failed == 200)
                {
                    if (stage != 4)   // a lost session's retry leaves the user where they were, to Reconnect
                    {
                        MainCanvas.screenId = 15;
                    }
                    // A failed login returns to logged out, so the next attempt counts as a new
                    // sign-in.
                    stage = 1;
                }
                showError(packet.getString((short) 2));
                break;
            case 201:
                loggedIn(packet);
                break;
            case 202:
                disconnect(false);
                break;
            case 207:
                // Field 1 is the network code, and field 2 equal to 1 means signed in. Any other
                // value, or none, counts as a failure, and its text is shown.
                setOnline(num(packet, 1), num(packet, 2) == 1);
                if (num(packet, 2) != 1 && text != null)
                {
                    showError(text);
                }
                if (canvas.signInStep == 1)   // the sign-in chain goes on; a network chosen alone does not
                {
                    canvas.promptStage++;
                    canvas.signInNextNetwork();
                }
                break;
            case 208:
                // The whole packet becomes the live config and is saved. The image cache and
                // gradients are then rebuilt from it.
                MainCanvas.config = packet;
                MainCanvas.saveConfig(packet);
                Resources.clearImageCache();
                itemList.loadGradients();
                canvas.requestRepaint(Integer.MAX_VALUE);
                break;
            case 209:
                canvas.saveLanguage(packet);
                break;
            case 300:
            case 302:
                Profile contact = new Profile(null, 0, 0, 0);
                // Copies each listed string field that is present; absent fields keep the
                // Profile's defaults. A 302 also updates the matching list item.
                for (int i = 0; i < PROFILE_FIELDS.length; i++)
                {
                    put(contact, PROFILE_FIELDS[i], packet.getString(PROFILE_FIELDS[i]));
                }
                canvas.resources.enqueue(contact);
                if (packet.type == 302)
                {
                    itemList.notifyItem(contact.rowId, contact.type1Status);
                }
                break;
            case 301:
                canvas.resources.enqueue(new Profile(packet.getString((short) 55), num(packet, 54), false, 0));
                break;
            case 303:
                canvas.pushRequest(packet);
                canvas.requestRepaint(Integer.MAX_VALUE);
                break;
            case 420:
                canvas.storeSession(num(packet, 1), packet.getLong((short) 2).longValue());
                break;
            case 502:
                // a photo (content type 5) shows as the line its sender sees
                itemList.updateOrAddItem(num(packet, 1), num(packet, 2), num(packet, 10) == 5 ? Resources.getString(282) : text, num(packet, 4), packet.getString((short) 5),
                        packet.getString((short) 6), num(packet, 7), packet.getString((short) 8), packet.getString((short) 9),
                        (short) num(packet, 10), num(packet, 11), num(packet, 12), packet.getString((short) 13));
                break;
            case 503:
                itemList.updateGroupMessage(packet.getString((short) 1), -1, num(packet, 2), text, num(packet, 4));
                break;
            case 504:
                itemList.addNoticeToChats(packet.getString((short) 1), 0, num(packet, 2));
                break;
            case 505:
                itemList.renameItem(packet.getString((short) 1), packet.getString((short) 2), (byte) num(packet, 3));
                canvas.requestRepaint(Integer.MAX_VALUE);   // the tab's label changes
                break;
            case 701:
                canvas.releaseRequest();
                String room = packet.getString((short) 1);
                itemList.updateOrAddItem(3, -1, packet.getString((short) 2), 1, room, room, 3, room, null, (short) 1, -1, -1, null);
                int tab = itemList.indexOfTypedItem(room, 5);
                if (tab >= 0)
                {
                    itemList.getChat(tab).expanded = true;
                    canvas.requestRepaint(Integer.MAX_VALUE);   // a paint since the tab was added showed the soft keys of a room not joined
                }
                break;
            case 708:
                canvas.releaseRequest();
                itemList.updateGroupMessage(packet.getString((short) 1), -1, 3, packet.getString((short) 2), -1);
                canvas.showParticipants(packet.getString((short) 2));
                break;
            case 714:
            case 717:
                // A packet without field 1 ends the list, and take removed the record for it.
                if (packet.getInteger((short) 1) == null)
                {
                    canvas.roomList.expanded = false;
                }
                else
                {
                    Attribute entry = new Attribute(text, num(packet, 4), num(packet, 1), 44, packet.getString((short) 5), null);
                    entry.parentId = num(packet, 2);
                    entry.flagged = num(packet, 6) == 1;
                    entry.marked = num(packet, 7) == 1;
                    canvas.roomList.addItem(entry, false);
                }
                canvas.requestRepaint(2);
                break;
            case 719:
                // Marks every room whose title matches. A missing field 1 matches none, as
                // equals(null) is false.
                for (int i = 0; i < canvas.roomList.getCount(); i++)
                {
                    if (canvas.roomList.getItemAt(i).title.equals(packet.getString((short) 1)))
                    {
                        canvas.roomList.getItemAt(i).marked = num(packet, 2) == 1;
                    }
                }
                break;
            case 323:
                canvas.showParticipants(packet.getString((short) 2));
                break;
            case 755:
                canvas.releaseRequest();
                String id = packet.getString((short) 1);
                itemList.updateOrAddItem(3, -1, packet.getString((short) 2), 1, id, null, 2, id, null, (short) 1, -1, -1, null);
                canvas.showParticipants(packet.getString((short) 2));
                break;
            case 923:
                // Status 200 in field 1 carries the bytes; any other status stores null for the
                // path.
                byte[] image = num(packet, 1) == 200 ? packet.getBytes((short) 2) : null;
                // A null cache in the record marks a fetchImage request, so the picture goes to
                // the canvas image cache.
                if (record[3] == null)
                {
                    canvas.cacheImage((String) record[1], image);
                    canvas.requestRepaint(2);
                }
                else
                    ((PageCache) record[3]).putImage((String) record[1], -1, image);
                break;
            case 961:
                // For target 292, the returned string is sent on to the chat; any other target
                // shows text in a dialog.
                if (num(packet, 1) == 292)
                    canvas.sendScrapbookPhoto(packet.getString((short) 2));
                else
                    canvas.pushDialog(text, MainCanvas.mode, Resources.getString(152), MainCanvas.screenId, 1, -1);
                canvas.requestRepaint(Integer.MAX_VALUE);
                break;
            case 941:
                // Only entries with field 1 are added; the closing packet just ends the record.
                if (packet.getInteger((short) 1) != null)
                {
                    canvas.chatPanel.add(text, packet.getString((short) 5));
                }
                break;
            case 950:
                Attribute alert = new Attribute();
                alert.kind = num(packet, 1);
                alert.flag = num(packet, 2);
                alert.variant = num(packet, 3);
                alert.subKind = num(packet, 4);
                alert.text = packet.getString((short) 5);
                alert.key = packet.getString((short) 6);
                alert.label = packet.getString((short) 7);
                alert.url = packet.getString((short) 8);
                canvas.alerts.addElement(alert);
                canvas.requestRepaint(Integer.MAX_VALUE);
                break;
            case 931:
                canvas.addResource(num(packet, 1), packet.getString((short) 2), text, packet.getString((short) 4), packet.getBytes((short) 5));
                // Cleared once a resource arrives, as case 0 does when a 930 request fails.
                MainCanvas.requestedResource = null;
                canvas.requestRepaint(Integer.MAX_VALUE);
                break;
            case 932:
                canvas.setKeywords(packet.getString((short) 1), packet.getString((short) 2));
                break;
            // The bytes and the long in field 3 are stored under the url and ref kept in the
            // request's record.
            case 1002:
            case 1004:
                ((PageCache) record[3]).putPageData((String) record[1], (String) record[2], packet.getBytes((short) 2),
                        packet.getLong((short) 3).longValue());
                break;
            default:
                break;
        }
    }

    /**
     * Null strings are skipped, so the Profile keeps its default for that field.
     */
    private static void put(Profile contact, int id, String value)
    {
        if (value != null)
        {
            contact.setField(id, value);
        }
    }

    // Login reply: session id, page base URL, optional message/start page, available secondary networks, own number.
    private void loggedIn(Packet packet)
    {
        // Field 1 is the session id, 2 the page base URL, 4 and 5 the optional announcement and
        // start page, and 7 the own number.
        ConnectionThread.sessionId = packet.getString((short) 1);
        MainCanvas.baseUrl = packet.getString((short) 2);
        MainCanvas.announcement = packet.getString((short) 4);
        MainCanvas.startPage = packet.getString((short) 5);
        MainCanvas.ownNumber = packet.getString((short) 7);
        // Padding lets indexOf match whole codes only. For example, field 6 "24 6" becomes " 24 6
        // ", which contains " 6 " but not " 2 ". A missing field gives " null ", which matches
        // none.
        String networks = " " + packet.getString((short) 6) + " ";
        MainCanvas.hasNetworkA = networks.indexOf(" 2 ") >= 0;
        MainCanvas.hasNetworkB = networks.indexOf(" 4 ") >= 0;
        MainCanvas.hasNetworkC = networks.indexOf(" 6 ") >= 0;
        MainCanvas.hasNetworkD = networks.indexOf(" 3 ") >= 0;
        MainCanvas.hasNetworkE = networks.indexOf(" 7 ") >= 0;
        connected = true;
        loggedIn = true;
        offline = false;
        traceTag = user;
        // Called while stage is still 2 or 4, before it becomes 3 below, so a re-login keeps the
        // presence shown before.
        canvas.presence = canvas.signInPresence = presence();
        canvas.releaseLoader();
        Packet settings = MainCanvas.appSettings;
        settings.addEntry(new Attribute((short) 1, user.toLowerCase()));
        // The password is stored only when setting 8 is 1; otherwise an empty string replaces it.
        settings.addEntry(new Attribute((short) 2, settings.getInteger((short) 8).intValue() == 1 ? password : ""));
        MainCanvas.saveAppSettings();
        MainCanvas.writeRecord("25", user);
        // A re-login after a lost session rejoins the rooms and stays on the current screen; a
        // first login advances the canvas state.
        if (stage == 4)
        {
            itemList.rejoinRooms();
            canvas.requestRepaint(Integer.MAX_VALUE);
        }
        else
        {
            canvas.advanceState(0);
        }
        stage = 3;
        synchronized (queued)
        {
            queued.notify();   // what was written while signed out goes now
        }
    }

    // Marks a secondary network (by wire code) signed in or not.
    private static void setOnline(int network, boolean online)
    {
        // The codes match the ones loggedIn looks for in field 6; any other code is ignored.
        switch (network)
        {
            case 2:
                MainCanvas.onNetworkA = online;
                break;
            case 4:
                MainCanvas.onNetworkB = online;
                break;
            case 6:
                MainCanvas.onNetworkC = online;
                break;
            case 3:
                MainCanvas.onNetworkD = online;
                break;
            case 7:
                MainCanvas.onNetworkE = online;
                break;
            default:
                break;
        }
    }
}
