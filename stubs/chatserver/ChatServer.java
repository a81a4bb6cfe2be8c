/*
 * Stand-in for the chat server the client logs in to. It speaks the client's own packet frames
 * (see Frame) on a socket port (transport 2) and, on an HTTP port, the HTTP transport (POST to
 * /s/ and /s/<session id>, transport 1) and the in-app browser's pages (/pages/<name>).
 * It keeps accounts, contacts and groups (which clients add to, rename and remove; a user added by
 * someone it does not list gets a request to add them back), presence and
 * status texts, relays private messages between clients (keeping those for an offline user until
 * it logs in, dropping those from users it blocked), keeps chat rooms (list, join, leave, members, messages to the members, each user's favourite rooms)
 * and, apart from them, group chats (made from a private chat by an invite; members, messages to the members),
 * signs users in to the secondary networks it lists them on (network-accounts.txt) and answers the others as unavailable, lists the emoticons at sign-in and hands them out by name, gives
 * its index page as the start page and the user's alerts at sign-in, and lists the Updates tab's entries. Everything
 * it answers comes from what clients send and from the text files in its data folder.
 * It keeps each user's uploaded photos (packet 960): the album, served as the page /pages/album, and
 * the display picture, whose path goes with the user's contact entry; photos are served scaled (922).
 *
 *   java -cp target/classes chatserver.ChatServer [socketPort [httpPort [dataFolder]]]
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public final class ChatServer {
    static final class Account {
        int id;
        String name, password, phone, display, status = "";
        int presence = 1;
        final Map<Integer, String> groupNames = new LinkedHashMap<>();
        final Map<Integer, List<String>> groups = new LinkedHashMap<>();
        final Map<String, String> nicknames = new HashMap<>();
        final List<Frame> inbox = new ArrayList<>();   // messages sent while it was offline
        final Set<String> blocked = new LinkedHashSet<>();   // users whose messages it does not get
        final Set<String> networks = new LinkedHashSet<>();  // wire codes of the other networks it has an account on
        final Set<String> favourites = new LinkedHashSet<>();   // rooms it marked
        final List<byte[]> photos = new ArrayList<>();       // uploaded pictures, album ids 1, 2, ...
        String picture;                                      // the display picture's path, photos/<name>/<id>.png

        /** The id of the group with this name; a new name makes a new group. */
        int group(String name) {
            for (Map.Entry<Integer, String> entry : groupNames.entrySet()) {
                if (entry.getValue().equals(name)) {
                    return entry.getKey();
                }
            }
            int id = groupNames.isEmpty() ? 1 : Collections.max(groupNames.keySet()) + 1;
            groupNames.put(id, name);
            groups.put(id, new ArrayList<>());
            return id;
        }
    }

    final class Session {
        Account user;
        String sid, localHost;
        Socket socket;
        DataOutputStream out;
        final List<Frame> outbox = new ArrayList<>();

        synchronized void send(Frame frame) throws IOException {
            if (out != null) {
                out.write(frame.bytes());
                out.flush();
            } else {
                outbox.add(frame);
            }
        }

        synchronized byte[] drain() throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Frame frame : outbox) {
                body.write(frame.bytes());
            }
            outbox.clear();
            return body.toByteArray();
        }
    }

    private final File data;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<String[]> rooms = new ArrayList<>();          // category, room, welcome
    private final List<String> categories = new ArrayList<>();
    private final Map<String, String> networks = new LinkedHashMap<>(); // wire code -> label
    private final Map<String, String[]> emoticons = new LinkedHashMap<>(); // name -> aliases, rows
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Set<Session>> members = new ConcurrentHashMap<>();
    private final Map<String, Set<Account>> groupChats = new ConcurrentHashMap<>(); // group chat id -> members
    private final SecureRandom random = new SecureRandom();
    private ServerSocket listener;
    private HttpServer http;

    public ChatServer(File data) throws IOException {
        this.data = data;
        for (String[] line : table("accounts.txt", 4)) {
            Account account = new Account();
            account.id = accounts.size() + 1;
            account.name = line[0].toLowerCase();
            account.password = line[1];
            account.phone = line[2];
            account.display = line[3];
            accounts.put(account.name, account);
        }
        for (String[] line : table("contacts.txt", 3)) {
            Account owner = accounts.get(line[0]);
            owner.groups.get(owner.group(line[1])).add(line[2]);
        }
        for (String[] line : table("rooms.txt", 3)) {
            rooms.add(line);
            if (!categories.contains(line[0])) {
                categories.add(line[0]);
            }
        }
        for (String[] line : table("networks.txt", 2)) {
            networks.put(line[0], line[1]);
        }
        for (String[] line : table("network-accounts.txt", 2)) {
            accounts.get(line[0]).networks.addAll(Arrays.asList(line[1].split("\\s+")));
        }
        String[] blocks = read(new File(data, "emoticons.txt")).replaceAll("(?m)^#.*\n", "").split("\n\\s*\n");
        for (String block : blocks) {
            String[] rows = block.trim().split("\\s*\n\\s*");
            if (rows[0].length() > 0) {
                emoticons.put(rows[0].split(" ")[0], rows);
            }
        }
    }

    /** Opens both ports on the loopback interface; 0 picks a free port. */
    public void start(int socketPort, int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        listener = new ServerSocket(socketPort, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/s/", this::transport);
        http.createContext("/pages/", this::page);
        http.start();
        Thread acceptor = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    Thread reader = new Thread(() -> serve(socket));
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int socketPort() {
        return listener.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public void stop() throws IOException {
        http.stop(0);
        listener.close();
        for (Session session : sessions.values()) {
            end(session);
        }
    }

    public static void main(String[] args) throws IOException {
        ChatServer server = new ChatServer(new File(args.length > 2 ? args[2] : "stubs/chatserver/data"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 7700, args.length > 1 ? Integer.parseInt(args[1]) : 7701);
        System.out.println("chat server: socket " + server.socketPort() + ", http " + server.httpPort());
    }

    private void serve(Socket socket) {
        Session session = new Session();
        session.socket = socket;
        session.localHost = socket.getLocalAddress().getHostAddress();
        try {
            session.out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            for (Frame frame; (frame = Frame.read(in)) != null; ) {
                handle(session, frame);
            }
        } catch (IOException e) {
            // connection gone
        }
        end(session);
    }

    private void transport(HttpExchange exchange) throws IOException {
        String sid = exchange.getRequestURI().getPath().substring(3);
        Session session = sid.isEmpty() ? new Session() : sessions.get(sid);
        byte[] body = readAll(exchange.getRequestBody());
        if (session == null || session.out != null) {
            answer(exchange, 404, new byte[0]);
            return;
        }
        session.localHost = exchange.getLocalAddress().getAddress().getHostAddress();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        for (Frame frame; (frame = Frame.read(in)) != null; ) {
            handle(session, frame);
        }
        answer(exchange, 200, session.drain());
    }

    private void page(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(7);
        File file = new File(new File(data, "pages"), name.isEmpty() ? "index.txt" : name);
        Session session = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("sid")));
        Frame reply = new Frame(1002, (short) 0);
        if (name.equals("album") && session != null) {
            reply.put(1, 200).put(2, album(session.user, exchange.getRequestURI().getQuery())).put(3, 0L);
        } else if (file.isFile() && !name.contains("..")) {
            String text = read(file).replace("{user}", session == null ? "guest" : session.user.display);
            reply.put(1, 200).put(2, text).put(3, 60000L);
        } else {
            reply.put(1, 404).put(2, "Page not found: " + name).put(3, 0L);
        }
        answer(exchange, 200, reply.bytes());
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    void handle(Session s, Frame f) throws IOException {
        try {
            answer(s, f);
        } catch (RuntimeException e) {
            s.send(error(f, "Bad request " + f.type + ": " + e));
        }
    }

    private void answer(Session s, Frame f) throws IOException {
        if (s.user == null && f.type != 200) {
            s.send(error(f, "Please log in first"));
            return;
        }
        Frame reply = new Frame(f.type + 1, f.flags);
        switch (f.type) {
            case 200:
                login(s, f);
                return;
            case 202:
                s.send(reply);
                end(s);
                return;
            case 206:
                String label = networks.getOrDefault(String.valueOf(f.num(1)), "Network " + f.num(1));
                if (s.user.networks.contains(String.valueOf(f.num(1)))) {
                    s.send(reply.put(1, f.num(1)).put(2, f.num(2)));   // signed in (1) or out (0)
                } else {
                    s.send(reply.put(1, f.num(1)).put(2, 0).put(3, f.num(2) == 0 ? null : label + " is not available on this server"));
                }
                return;
            case 210:
                s.user.presence = Integer.parseInt(f.str(1).trim());
                s.send(reply);
                announce(s.user);
                return;
            case 212:
                s.user.status = f.str(1);
                s.send(reply);
                announce(s.user);
                return;
            case 500:
                message(s, f);
                return;
            case 318:
                s.send(reply);
                sendContacts(s);
                return;
            case 320:
                Account who = accounts.get(String.valueOf(f.str(1)).toLowerCase());
                if (who == null) {
                    s.send(error(f, "No user " + f.str(1)));
                    return;
                }
                if (f.num(2) == 1) {
                    s.user.blocked.add(who.name);
                } else {
                    s.user.blocked.remove(who.name);
                }
                s.send(reply);
                return;
            case 322:
                s.send(reply.put(2, String.join(" ", s.user.blocked)));
                return;
            case 310:
                Account added = accounts.get(String.valueOf(f.str(1)).toLowerCase());
                List<String> target = s.user.groups.get(f.num(2));
                if (added == null || target == null) {
                    s.send(error(f, added == null ? "No user named " + f.str(1) : "No such group"));
                    return;
                }
                for (List<String> names : s.user.groups.values()) {
                    names.remove(added.name);
                }
                target.add(added.name);
                s.send(reply);
                s.send(contact(300, s.user, added, f.num(2)));
                if (groupOf(added, s.user) == 0) {
                    tell(added, new Frame(303, (short) 0).put(1, s.user.name)
                            .put(4, s.user.display + " (" + s.user.name + ") added you. Add " + s.user.display + " too?"));
                }
                return;
            case 312:
                int id = f.num(1) == -1 ? s.user.group(f.str(2)) : f.num(1);
                if (!s.user.groups.containsKey(id)) {
                    s.send(error(f, "No such group"));
                } else if (f.str(2) == null) {
                    s.user.groups.remove(id);
                    s.user.groupNames.remove(id);
                    s.send(reply);
                } else {
                    s.user.groupNames.put(id, f.str(2));
                    s.send(reply);
                    s.send(new Frame(301, (short) 0).put(54, id).put(55, f.str(2)));
                }
                return;
            case 316:
                Account listed = accounts.get(String.valueOf(f.str(1)).toLowerCase());
                int listedIn = listed == null ? 0 : groupOf(s.user, listed);
                if (listedIn == 0) {
                    s.send(error(f, "No contact named " + f.str(1)));
                } else if (f.str(2) == null) {
                    s.user.groups.get(listedIn).remove(listed.name);
                    s.send(reply);
                } else {
                    s.user.nicknames.put(listed.name, f.str(2));
                    s.send(reply);
                    s.send(contact(300, s.user, listed, listedIn));
                }
                return;
            case 700:
                String room = f.str(1);
                Set<Session> here = members.computeIfAbsent(room, r -> ConcurrentHashMap.newKeySet());
                here.add(s);
                String[] known = findRoom(room);
                s.send(reply.put(1, room).put(2, (known != null ? known[2] : "Welcome to " + room + ".") + " Here: " + names(here)));
                tellRoom(room, s, s.user.display + " has joined");
                return;
            case 702:
                leave(f.str(1), s);
                s.send(reply);
                return;
            case 750:
                invite(s, f, reply);
                return;
            case 754:
                Set<Account> group = groupChats.get(f.str(1));
                s.send(group == null || !group.contains(s.user) ? error(f, "You are not in " + f.str(1)) : reply.put(1, f.str(1)).put(2, handles(group)));
                return;
            case 707:
                s.send(reply.put(1, f.str(1)).put(2, names(members.getOrDefault(f.str(1), new LinkedHashSet<>()))));
                return;
            case 713:
                for (int i = 0; i < categories.size(); i++) {
                    s.send(new Frame(714, f.flags).put(1, i + 1).put(2, -1).put(3, categories.get(i)).put(4, 1).put(6, 1));
                }
                s.send(reply);
                return;
            case 716:
                int category = f.fields.containsKey(1) ? f.num(1) : categories.indexOf(f.str(3)) + 1;
                String name = category > 0 && category <= categories.size() ? categories.get(category - 1) : null;
                for (int i = 0; i < rooms.size(); i++) {
                    if (rooms.get(i)[0].equals(name)) {
                        s.send(new Frame(717, f.flags).put(1, 1000 + i).put(2, category).put(3, rooms.get(i)[1]).put(4, 2)
                                .put(7, s.user.favourites.contains(rooms.get(i)[1]) ? 1 : 0));
                    }
                }
                s.send(reply.put(2, category));
                return;
            case 718:
                if (f.num(2) == 1) {
                    s.user.favourites.add(f.str(1));
                } else {
                    s.user.favourites.remove(f.str(1));
                }
                s.send(reply.put(1, f.str(1)).put(2, f.num(2)));
                return;
            case 922:
                String url = f.str(2);
                byte[] image = url.contains("/photos/") ? photo(url) : picture(new File(new File(data, "pages"), url.substring(url.lastIndexOf('/') + 1).replace(".png", ".pix")));
                s.send(image == null ? reply.put(1, 404) : reply.put(1, 200).put(2, image));
                return;
            case 930:
                String[] emoticon = emoticons.get(f.str(1));
                if (emoticon == null) {
                    s.send(error(f, "Unknown resource " + f.str(1)));
                } else {
                    String aliases = emoticon[0].substring(emoticon[0].indexOf(' ') + 1);
                    s.send(reply.put(1, 1).put(2, f.str(1)).put(3, aliases).put(4, "").put(5, png(Arrays.copyOfRange(emoticon, 1, emoticon.length))));
                }
                return;
            case 940:
                List<String[]> updates = table("updates.txt", 2);
                for (int i = 0; i < updates.size(); i++) {
                    String page = updates.get(i)[0];
                    s.send(new Frame(941, f.flags).put(1, i + 1).put(3, updates.get(i)[1]).put(5, page.equals("-") ? null : page));
                }
                s.send(reply);
                return;
            case 960:
                s.user.photos.add(f.fields.get(2));
                String photo = String.valueOf(s.user.photos.size());
                if (f.num(1) == 55) {
                    s.user.picture = "photos/" + s.user.name + "/" + photo + ".png";
                }
                s.send(reply.put(1, f.num(1)).put(2, photo)
                        .put(3, f.num(1) == 55 ? "Your display picture is set." : "Photo " + photo + " is in your album."));
                if (f.num(1) == 55) {
                    announce(s.user);
                }
                return;
            default:
                s.send(error(f, "Unsupported request " + f.type));
        }
    }

    private void login(Session s, Frame f) throws IOException {
        Account account = accounts.get(String.valueOf(f.str(1)).toLowerCase());
        if (account == null || !account.password.equals(f.str(2))) {
            s.send(error(f, "Wrong user name or password"));
            return;
        }
        if (s.sid != null) {
            sessions.remove(s.sid);
        }
        byte[] id = new byte[8];
        random.nextBytes(id);
        s.sid = String.format("%016x", new java.math.BigInteger(1, id));
        if (f.fields.containsKey(5)) {
            account.presence = f.num(5);   // 99: invisible, shown to others as offline
        } else if (!online(account)) {
            account.presence = 1;
        }
        s.user = account;
        int online = 0, count = 0;
        for (List<String> group : account.groups.values()) {
            for (String name : group) {
                count++;
                online += presence(accounts.get(name)) != 99 ? 1 : 0;
            }
        }
        sessions.put(s.sid, s);
        s.send(new Frame(201, f.flags).put(1, s.sid).put(2, "http://" + s.localHost + ":" + httpPort() + "/pages/")
                .put(4, "Welcome, " + account.display + ". " + online + " of your " + count + " contacts are online.")
                .put(5, "index.txt")
                .put(6, String.join(" ", networks.keySet())).put(7, account.phone));
        sendContacts(s);
        s.send(new Frame(932, (short) 0).put(1, String.join(" ", emoticons.keySet())));
        for (Frame held : account.inbox) {
            s.send(held);
        }
        account.inbox.clear();
        sendAlerts(s);
        announce(account);
    }

    /** The alerts its data file holds for the user (950): a message (kind 2) or a page to open (kind 1). */
    private void sendAlerts(Session s) throws IOException {
        for (String[] line : table("alerts.txt", 4)) {
            if (line[0].equals(s.user.name)) {
                Frame alert = new Frame(950, (short) 0).put(1, Integer.parseInt(line[1]));
                if (line[1].equals("2")) {
                    alert.put(2, 1).put(3, Integer.parseInt(line[2])).put(6, line[3]);
                } else {
                    alert.put(4, Integer.parseInt(line[2])).put(8, "http://" + s.localHost + ":" + httpPort() + "/pages/" + line[3]);
                }
                s.send(alert);
            }
        }
    }

    private void sendContacts(Session s) throws IOException {
        for (Map.Entry<Integer, List<String>> entry : s.user.groups.entrySet()) {
            s.send(new Frame(301, (short) 0).put(54, entry.getKey()).put(55, s.user.groupNames.get(entry.getKey())));
            for (String name : entry.getValue()) {
                s.send(contact(300, s.user, accounts.get(name), entry.getKey()));
            }
        }
    }

    private void message(Session s, Frame f) throws IOException {
        String target = f.str(3), text = f.str(4);
        Frame line = new Frame(502, (short) 0).put(1, 1).put(3, text).put(4, 1).put(5, s.user.name).put(6, s.user.display)
                .put(9, f.str(7)).put(10, f.num(8)).put(11, f.num(9));
        Set<Account> group = groupChats.get(String.valueOf(target));
        if (f.num(1) != 1 && group != null && group.contains(s.user)) {
            s.send(new Frame(501, f.flags));
            line.put(2, -1).put(7, 2).put(8, target);
            for (Account member : group) {
                if (member != s.user && !member.blocked.contains(s.user.name)) {
                    tell(member, line);
                }
            }
            return;
        }
        if (f.num(1) != 1) {
            Set<Session> here = members.get(target);
            if (here == null || !here.contains(s)) {
                s.send(error(f, "You are not in " + target));
                return;
            }
            s.send(new Frame(501, f.flags));
            line.put(2, -1).put(7, 3).put(8, target);
            for (Session other : here) {
                if (other != s && !other.user.blocked.contains(s.user.name)) {
                    other.send(line);
                }
            }
            return;
        }
        Account to = accounts.get(String.valueOf(target).toLowerCase());
        if (f.num(2) > 1) {
            s.send(error(f, networks.getOrDefault(String.valueOf(f.num(2)), "This network") + " is not available on this server"));
        } else if (to == null) {
            s.send(error(f, "No user " + target));
        } else {
            s.send(new Frame(501, f.flags));
            line.put(2, groupOf(to, s.user) > 0 ? s.user.id : -1).put(7, 1).put(6, to.nicknames.getOrDefault(s.user.name, s.user.display));
            if (!to.blocked.contains(s.user.name)) {
                tell(to, line);
            }
        }
    }

    /**
     * Invite (750: 1 chat type, 2 network, 3 the private chat's partner or the group chat's id,
     * 4 the invited user): a private chat becomes a group chat of both and the invited user; each
     * member's client turns its private chat with the other into it (505) and hears who is in it
     * (755, which opens the chat where there is none).
     */
    private void invite(Session s, Frame f, Frame reply) throws IOException {
        Account invited = accounts.get(String.valueOf(f.str(4)).toLowerCase());
        Account partner = f.num(1) == 1 ? accounts.get(String.valueOf(f.str(3)).toLowerCase()) : null;
        Set<Account> group = f.num(1) == 1 ? null : groupChats.get(String.valueOf(f.str(3)));
        if (f.num(2) > 1) {
            s.send(error(f, networks.getOrDefault(String.valueOf(f.num(2)), "This network") + " is not available on this server"));
            return;
        }
        if (invited == null || (group == null ? partner == null : !group.contains(s.user))) {
            s.send(error(f, invited == null ? "No user " + f.str(4) : "No such chat"));
            return;
        }
        String id = group == null ? "group" + (groupChats.size() + 1) : f.str(3);
        if (group == null) {
            group = new CopyOnWriteArraySet<>();
            group.add(s.user);
            group.add(partner);
            groupChats.put(id, group);
            tell(s.user, new Frame(505, (short) 0).put(1, id).put(2, partner.name).put(3, 1));
            tell(partner, new Frame(505, (short) 0).put(1, id).put(2, s.user.name).put(3, 1));
        }
        group.add(invited);
        s.send(reply);
        for (Account member : group) {
            tell(member, new Frame(755, (short) 0).put(1, id).put(2, handles(group)));
        }
    }

    private static String handles(Set<Account> group) {
        return group.stream().map(member -> member.name).collect(Collectors.joining(" "));
    }

    /** Sends the frame to the account's sessions, or keeps it until the account logs in. */
    private void tell(Account to, Frame frame) throws IOException {
        if (!online(to)) {
            to.inbox.add(frame);
        }
        for (Session other : sessions.values()) {
            if (other.user == to) {
                other.send(frame);
            }
        }
    }

    private synchronized void end(Session s) {
        if (s.sid != null && sessions.remove(s.sid) != null) {
            for (String room : members.keySet()) {
                leave(room, s);
            }
            announce(s.user);
        }
        try {
            if (s.socket != null) {
                s.socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /** Pushes the account's presence and status to everyone online who lists it. */
    private void announce(Account account) {
        for (Session other : sessions.values()) {
            int group = groupOf(other.user, account);
            if (group > 0) {
                try {
                    other.send(contact(302, other.user, account, group));
                } catch (IOException e) {
                    // that client is gone; its reader ends the session
                }
            }
        }
    }

    /** Takes the session out of the room; the members that stay see it go. */
    private void leave(String room, Session s) {
        if (members.getOrDefault(room, new LinkedHashSet<>()).remove(s)) {
            tellRoom(room, s, s.user.display + " has left");
        }
    }

    private void tellRoom(String room, Session from, String text) {
        for (Session other : members.getOrDefault(room, new LinkedHashSet<>())) {
            if (other != from) {
                try {
                    other.send(new Frame(503, (short) 0).put(1, room).put(2, 3).put(3, text).put(4, 0x0000FF));
                } catch (IOException e) {
                    // that client is gone
                }
            }
        }
    }

    /** A contact as owner lists it: in its group, under owner's name for it if owner gave one. */
    private Frame contact(int type, Account owner, Account account, int group) {
        return new Frame(type, (short) 0).put(53, "" + account.id).put(54, "" + group).put(4, owner.nicknames.getOrDefault(account.name, account.display))
                .put(57, account.name).put(1, account.phone).put(58, "" + presence(account))
                .put(69, "" + presence(account)).put(2, account.status).put(55, account.picture);
    }

    /** What others see: the account's presence while it is online, else 99 (offline). */
    private int presence(Account account) {
        return online(account) ? account.presence : 99;
    }

    private boolean online(Account account) {
        for (Session session : sessions.values()) {
            if (session.user == account) {
                return true;
            }
        }
        return false;
    }

    /** The id of the group in which owner lists account, 0 if it does not. */
    private static int groupOf(Account owner, Account account) {
        for (Map.Entry<Integer, List<String>> entry : owner.groups.entrySet()) {
            if (entry.getValue().contains(account.name)) {
                return entry.getKey();
            }
        }
        return 0;
    }

    private String[] findRoom(String name) {
        for (String[] room : rooms) {
            if (room[1].equals(name)) {
                return room;
            }
        }
        return null;
    }

    private static String names(Set<Session> here) {
        StringBuilder names = new StringBuilder();
        for (Session session : here) {
            names.append(names.length() > 0 ? " " : "").append(session.user.name);
        }
        return names.toString();
    }

    private static Frame error(Frame request, String text) {
        return new Frame(0, request.flags).put(2, text);
    }

    /** Rows of pixel letters drawn as a PNG; '.' is transparent. */
    private static byte[] png(String[] rows) throws IOException {
        String letters = "kwyrgbo";
        int[] colours = {0xFF000000, 0xFFFFFFFF, 0xFFFFD700, 0xFFD00000, 0xFF00A000, 0xFF0040D0, 0xFFFF8000};
        BufferedImage image = new BufferedImage(rows[0].length(), rows.length, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length() && x < image.getWidth(); x++) {
                int letter = letters.indexOf(rows[y].charAt(x));
                image.setRGB(x, y, letter < 0 ? 0 : colours[letter]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The user's album as a page: each photo a link that sends it into a chat, in the client's command scheme. */
    private static String album(Account user, String scheme) {
        StringBuilder page = new StringBuilder("<title>My album</title>\n");
        for (int i = 1; i <= user.photos.size(); i++) {
            page.append("<a href=\"").append(scheme).append("sendScrapbookPhoto(").append(i).append(")\">Photo ").append(i).append("</a>\n<br/>\n");
        }
        return page.append(user.photos.isEmpty() ? "Your album is empty.\n<br/>\n" : "")
                .append("<a href=\"").append(scheme).append("uploadPhotoToScrapbook()\">Upload to album</a>\n").toString();
    }

    /** An uploaded photo, .../photos/<name>/<id>.png?w=W&h=H, as a PNG of that size; null if there is none. */
    private byte[] photo(String url) throws IOException {
        String[] part = url.substring(url.indexOf("/photos/") + 8).split("[/.?&=]");   // name, id, png, w, W, h, H...
        Account owner = accounts.get(part[0]);
        int id = part.length > 1 && part[1].matches("\\d+") ? Integer.parseInt(part[1]) : 0;
        if (owner == null || id < 1 || id > owner.photos.size()) {
            return null;
        }
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(owner.photos.get(id - 1)));
        if (source == null) {
            return null;
        }
        List<String> query = Arrays.asList(part);
        int w = query.contains("w") ? Integer.parseInt(query.get(query.indexOf("w") + 1)) : source.getWidth();
        int h = query.contains("h") ? Integer.parseInt(query.get(query.indexOf("h") + 1)) : source.getHeight();
        BufferedImage sized = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        sized.createGraphics().drawImage(source, 0, 0, w, h, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(sized, "png", out);
        return out.toByteArray();
    }

    private static byte[] picture(File file) throws IOException {
        return file.isFile() ? png(read(file).trim().split("\\s*\n\\s*")) : null;
    }

    /** The data file's lines that are neither blank nor comments, split into at most n words. */
    private List<String[]> table(String name, int n) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : read(new File(data, name)).split("\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                lines.add(line.trim().split("\\s+", n));
            }
        }
        return lines;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\r", "");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
