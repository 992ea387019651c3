/*
 * Stands in for the web service the app reaches at LibUtils.SERVER_URL (the scripts under
 * /webservices/), which can't be had here. Tests and the start run it on the loopback address and
 * point LibUtils.SERVER_URL at the base URL start() returns. Its state starts from seed.xml beside
 * this class and then changes only through the requests the app sends; every reply is computed
 * from it, in the element order the app's parsers read.
 *
 * The HTTP layer is a plain socket loop rather than com.sun.net.httpserver: the app looks reply
 * headers up case-sensitively ("Content-Type", "Content-Length"), and com.sun.net.httpserver
 * sends them as "Content-type" and "Content-length".
 */
package net.dallania.gadget.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Map.entry;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ReplacementServer {

    /** Name of the directory row that stands for "more results"; UIUtil.MORE_STARS holds the same. */
    public static final String MORE_RESULTS = "*****";

    private static final String PATH = "/webservices/";
    private static final int MAX_RESULTS = 3;
    private static final DateTimeFormatter SEED_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MMM d", Locale.US);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
    private static final Map<Integer, String> SMS_STATES = Map.of(0, "SMS_STATE_NONE",
            1, "SMS_STATE_AUTO_REQUEST_SUBMITTED", 2, "SMS_STATE_AUTO_TN_REGISTERED",
            3, "SMS_STATE_SERVICE_ACTIVATED", 4, "SMS_STATE_REGISTER_REQUESTED",
            5, "SMS_STATE_REQUEST_SUBMITTED", 6, "SMS_STATE_INACTIVE", 9, "SMS_STATE_ACTIVATED");
    /** Scripts the app sends and the root element of their replies. */
    private static final Map<String, String> ROOTS = Map.ofEntries(entry("login_sso", "login"),
            entry("sso_getnums", "sso_getnums"), entry("subscriber_ops_ws", "subscriber_ops"),
            entry("logoff", "logoff"), entry("eula_query", "eula_query"), entry("eula_change", "eula_change"),
            entry("update-push-token", "update_push_token"), entry("call_history", "CallDetails"),
            entry("call_history_del", "CallHistoryDelete"), entry("voicemail_get", "voicemail"),
            entry("voicemail_del", "voicemail"), entry("convert_audio", "convert_audio"),
            entry("contact_query", "contact_query"), entry("contact_add", "contact_add"),
            entry("contact_edit", "contact_edit"), entry("contact_import", "contact_import"),
            entry("contact_del", "contact_del"), entry("contact_sms_update", "contact_sms_update"),
            entry("cfwd_status", "CFWD_status"), entry("cfwd_enable", "CFWD_enable"),
            entry("cfwd_disable", "CFWD_disable"), entry("subprofile_query_EG3", "subprofile_query"),
            entry("sms_enable_EG3", "SMS_enable"), entry("sms_disable", "SMS_disable"),
            entry("sms_state_query", "sms_state_query"), entry("sms_state_change", "sms_state_change"),
            entry("sms_recent_conversation", "sms_recent_conversation"), entry("sms_recent", "sms_recent"),
            entry("sms_send", "sms_send"), entry("sms_action", "sms_action"), entry("click2dial", "click2dial"),
            entry("yellowbook", "results"));
    /** Scripts sent without a session. */
    private static final Set<String> OPEN = Set.of("login_sso", "sso_getnums", "subscriber_ops_ws");

    /** A login: user name, password and the account's phones. */
    public static final class Account {
        public final String user, password, division;
        public final List<Phone> phones = new ArrayList<>();

        Account(String user, String password, String division) {
            this.user = user;
            this.password = password;
            this.division = division;
        }
    }

    /** A phone number of an account with its settings and everything it holds. */
    public static final class Phone {
        public final String number;
        public final Account account;
        public boolean registered;
        public String eula = "";
        public int smsState;
        public LocalDateTime smsStateChanged = now();
        public boolean forwarding;
        public String forwardTo = "";
        public boolean callerId, callerIdAllCallers;
        public String callerIdPhone = "", callerIdPhone2 = "";
        public String deviceId = "", pushToken = "", deviceOs = "";
        public final List<Contact> contacts = new ArrayList<>();
        public final List<Call> calls = new ArrayList<>();
        public final List<Voicemail> voicemails = new ArrayList<>();
        public final List<Message> messages = new ArrayList<>();
        public final List<Dial> dials = new ArrayList<>();
        public final List<Mail> outbox = new ArrayList<>();

        Phone(String number, Account account) {
            this.number = number;
            this.account = account;
        }
    }

    /** A contact of a phone; its id is unique server-wide. Numbers are kept as their last 10 digits. */
    public static final class Contact {
        public final int id;
        public String nickname = "", fname = "", lname = "", audio = "9999";
        public String home = "", office = "", mobile = "", other = "";
        public boolean smsNotify;
        public byte[] image;
        public int imageVersion;

        Contact(int id) {
            this.id = id;
        }

        void set(String nickname, String fname, String lname, String home, String office, String mobile,
                String other) {
            this.nickname = nickname.trim();
            this.fname = fname.trim();
            this.lname = lname.trim();
            this.home = digits(home);
            this.office = digits(office);
            this.mobile = digits(mobile);
            this.other = digits(other);
        }

        /** nickname^^lname^fname, leaving out empty parts and their separators, as the app builds it. */
        public String filter() {
            return (nickname.isEmpty() ? "" : nickname + "^^") + lname
                    + (!lname.isEmpty() && !fname.isEmpty() ? "^" : "") + fname;
        }

        public String name() {
            String name = (fname + " " + lname).trim();
            return name.isEmpty() ? nickname : name;
        }

        /** The slot holding this number (home, mobile, office, other, in that order), or null. */
        String category(String number) {
            return number.isEmpty() ? null : number.equals(home) ? "home" : number.equals(mobile) ? "mobile"
                    : number.equals(office) ? "office" : number.equals(other) ? "other" : null;
        }
    }

    /** A call, voicemail or text on a phone: server-wide id, the other party's number and the time. */
    public abstract static class Event {
        public final int id;
        public final String number;
        public final LocalDateTime at;

        Event(int id, String number, LocalDateTime at) {
            this.id = id;
            this.number = digits(number);
            this.at = at;
        }
    }

    /** An incoming call; seen once call_history has returned it. */
    public static final class Call extends Event {
        public boolean seen;

        Call(int id, String number, LocalDateTime at) {
            super(id, number, at);
        }
    }

    /** A voicemail with its sound; the audio URL carries a token, so only convert_audio hands it out. */
    public static final class Voicemail extends Event {
        public final byte[] audio;
        public final String mime, token = UUID.randomUUID().toString().replace("-", "");
        public final int seconds;

        Voicemail(int id, String number, LocalDateTime at, byte[] audio, String mime) {
            super(id, number, at);
            this.audio = audio;
            this.mime = mime;
            int byteRate = audio.length > 44 && mime.equals("audio/wav")
                    ? ByteBuffer.wrap(audio, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
            seconds = byteRate > 0 ? (int) Math.ceil((audio.length - 44) / (double) byteRate) : 0;
        }
    }

    /** A text, sent by the phone or received; received ones are unread until marked read. */
    public static final class Message extends Event {
        public final boolean sent;
        public boolean read;
        public final String text;

        Message(int id, String number, LocalDateTime at, boolean sent, boolean read, String text) {
            super(id, number, at);
            this.sent = sent;
            this.read = read;
            this.text = text;
        }
    }

    /** A click-to-dial request: connect the phone's own line (caller) to the called number. */
    public record Dial(String caller, String called, LocalDateTime at) {
    }

    /** An export the app asked to have mailed. */
    public record Mail(String to, String filename, String csv, LocalDateTime at) {
    }

    /** A business directory listing. */
    public record Listing(int id, String name, String category, String address, String address2, String phone,
            String city, String state, String zip, String web) {
    }

    private record Session(Account account, String phone) {
    }

    private record Reply(int status, String type, byte[] body) {
    }

    /** How a remote number shows: through the phone's contact that holds it now, or as the number. */
    private record Who(Contact contact, String from, String type, String category, String name, String nickname,
            String audio, String id) {
    }

    /** One request: script name, decoded query, body, and the session and phone it resolved to. */
    private static final class Req {
        final String script, contentType;
        final Map<String, String> p;
        final byte[] body;
        String root;
        Session session;
        Phone phone;

        Req(String script, Map<String, String> p, String contentType, byte[] body) {
            this.script = script;
            this.p = p;
            this.contentType = contentType;
            this.body = body;
        }

        String get(String key) {
            return p.getOrDefault(key, "");
        }

        boolean has(String key) {
            return p.containsKey(key);
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Phone> phones = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Listing> directory = new ArrayList<>();
    private String eulaVersion, eulaHtml, base;
    private int lastId = 1000;
    private ServerSocket socket;
    private ExecutorService workers;

    /** Loads seed.xml from beside this class on the class path. */
    public ReplacementServer() {
        try (InputStream in = ReplacementServer.class.getResourceAsStream("seed.xml")) {
            if (in == null) {
                throw new IllegalStateException("seed.xml is not on the class path");
            }
            load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read seed.xml", e);
        }
    }

    // ---------------------------------------------------------------- public API

    /** Starts on a free loopback port and returns the base URL for LibUtils.SERVER_URL. */
    public String start() throws IOException {
        return start(0);
    }

    public synchronized String start(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        base = "http://127.0.0.1:" + socket.getLocalPort() + PATH;
        workers = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "ReplacementServer");
            thread.setDaemon(true);
            return thread;
        });
        workers.execute(this::acceptLoop);
        return base;
    }

    public synchronized void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        workers.shutdownNow();
    }

    public String baseUrl() {
        return base;
    }

    public synchronized Account account(String user) {
        return accounts.get(user.toLowerCase(Locale.ROOT));
    }

    public synchronized Phone phone(String number) {
        return phones.get(digits(number));
    }

    public synchronized List<Listing> directory() {
        return directory;
    }

    public synchronized boolean hasSession(String id) {
        return sessions.containsKey(id);
    }

    /** Ends every session, so the next request that carries one gets error 9000. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** An incoming call to number from the given caller, as the phone network would record it. */
    public synchronized Call receiveCall(String number, String from) {
        Call call = new Call(nextId(), from, now());
        phone(number).calls.add(call);
        return call;
    }

    /** An incoming text to number from the given sender. */
    public synchronized Message receiveMessage(String number, String from, String text) {
        Message message = new Message(nextId(), from, now(), false, false, text);
        phone(number).messages.add(message);
        return message;
    }

    /** Runs the server alone: ReplacementServer [port]. */
    public static void main(String[] args) throws Exception {
        System.out.println(new ReplacementServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                workers.execute(() -> serve(connection));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Reads one request, answers it with exact header names and closes the connection. */
    private void serve(Socket connection) {
        try (connection; InputStream in = new BufferedInputStream(connection.getInputStream());
                OutputStream out = connection.getOutputStream()) {
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        header.substring(colon + 1).trim());
            }
            byte[] body = readBody(in, headers);
            Reply reply;
            try {
                reply = answer(requestLine[1], headers.get("content-type"), body);
            } catch (RuntimeException e) {
                reply = status(500, "Server error " + e);
            }
            out.write(("HTTP/1.1 " + reply.status() + " "
                    + (reply.status() == 200 ? "OK" : new String(reply.body(), UTF_8)) + "\r\nContent-Type: "
                    + reply.type() + "\r\nContent-Length: " + reply.body().length
                    + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
            out.write(reply.body());
        } catch (IOException | RuntimeException e) {
            System.err.println("ReplacementServer: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(ISO_8859_1);
    }

    /** The request body, by Content-Length or chunked (contact photos arrive chunked). */
    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if (!"chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            return in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
            body.write(in.readNBytes(size));
        }
        for (String trailer = readLine(in); !trailer.isEmpty(); trailer = readLine(in)) {
            // trailers carry nothing the server needs
        }
        return body.toByteArray();
    }

    /** Routes on the script name, checks the session and the subscriber, then runs the script. */
    private Reply answer(String target, String contentType, byte[] body) {
        int query = target.indexOf('?');
        String path = query < 0 ? target : target.substring(0, query);
        if (!path.startsWith(PATH)) {
            return status(404, "Not found");
        }
        Req r = new Req(path.substring(PATH.length()).replaceFirst("\\.php$", ""),
                form(query < 0 ? "" : target.substring(query + 1)), contentType, body);
        synchronized (this) {
            return handle(r);
        }
    }

    private Reply handle(Req r) {
        if (r.script.equals("eula.html")) {
            return new Reply(200, "text/html; charset=UTF-8", eulaHtml.getBytes(UTF_8));
        } else if (r.script.equals("contact_image")) {
            return contactImage(r);
        } else if (r.script.equals("voicemail_audio")) {
            return voicemailAudio(r);
        }
        r.root = ROOTS.get(r.script);
        if (r.root == null) {
            return status(404, "Not found");
        }
        boolean octet = r.script.equals("sms_recent_conversation") && (r.has("filename") || r.has("email"));
        if (!OPEN.contains(r.script)) {
            r.session = sessions.get(r.get("session_id"));
            if (r.session == null) {
                return octet ? status(403, "Invalid session") : fail(r, 9000, "Invalid session");
            }
            String number = r.p.getOrDefault(r.script.equals("update-push-token") ? "phone" : "subscriber",
                    r.session.phone());
            r.phone = phones.get(digits(number));
            if (r.phone == null || r.phone.account != r.session.account()) {
                return octet ? status(403, "Number not on this account") : fail(r, 103, "Number not on this account");
            }
        }
        return switch (r.script) {
            case "login_sso" -> login(r);
            case "sso_getnums" -> numbers(r);
            case "subscriber_ops_ws" -> registration(r);
            case "logoff" -> logoff(r);
            case "eula_query", "eula_change" -> eula(r);
            case "update-push-token" -> pushToken(r);
            case "call_history" -> calls(r);
            case "call_history_del" -> deleteCall(r);
            case "voicemail_get", "voicemail_del" -> voicemails(r);
            case "convert_audio" -> convertAudio(r);
            case "contact_query" -> contacts(r);
            case "contact_add", "contact_edit", "contact_import" -> saveContact(r);
            case "contact_del" -> deleteContact(r);
            case "contact_sms_update" -> contactNotify(r);
            case "cfwd_status", "cfwd_enable", "cfwd_disable" -> forwarding(r);
            case "subprofile_query_EG3" -> profile(r);
            case "sms_enable_EG3", "sms_disable" -> callerId(r);
            case "sms_state_query" -> smsState(r);
            case "sms_state_change" -> changeSmsState(r);
            case "sms_recent_conversation" -> conversations(r);
            case "sms_recent" -> thread(r);
            case "sms_send" -> send(r);
            case "sms_action" -> messageAction(r);
            case "click2dial" -> dial(r);
            case "yellowbook" -> search(r);
            default -> status(404, "Not found");
        };
    }

    // ---------------------------------------------------------------- login, session, agreement

    private Reply login(Req r) {
        Account account = account(r.get("username"), r.get("password"));
        if (account == null) {
            return fail(r, 101, "Invalid user name or password");
        }
        Phone phone = r.has("phone") ? phones.get(digits(r.get("phone"))) : account.phones.get(0);
        if (phone == null || phone.account != account) {
            return fail(r, 104, "Unknown phone number");
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, new Session(account, phone.number));
        phone.deviceId = r.get("device_id");
        phone.pushToken = r.get("push_token");
        phone.deviceOs = r.get("device_os");
        return ok(r, "authenticated", "true", "webservices_url", base, "event_logging", 0, "language_id", 1,
                "region_id", 1, "session_id", id, "subscriber", phone.number, "default_ring", 13,
                "account_type", "residential", "division_code", account.division, "eula_url", base + "eula.html");
    }

    private Account account(String user, String password) {
        Account account = accounts.get(user.toLowerCase(Locale.ROOT));
        return account != null && account.password.equals(password) ? account : null;
    }

    private Reply numbers(Req r) {
        Account account = account(r.get("username"), r.get("password"));
        if (account == null) {
            return fail(r, 101, "Invalid user name or password");
        }
        StringBuilder items = new StringBuilder();
        for (Phone phone : account.phones) {
            items.append(tag("phone", els("number", phone.number, "registered", phone.registered ? 1 : 0,
                    "call_count", phone.calls.stream().filter(call -> !call.seen).count())));
        }
        return okWith(r, items);
    }

    private Reply registration(Req r) {
        Phone phone = phones.get(digits(r.get("subscriber")));
        String action = r.get("action");
        if (phone == null) {
            return fail(r, 104, "Unknown phone number");
        } else if (!action.equals("register") && !action.equals("unregister")) {
            return fail(r, 100, "Unknown action");
        }
        phone.registered = action.equals("register");
        return ok(r, "action", action);
    }

    private Reply logoff(Req r) {
        sessions.remove(r.get("session_id"));
        return ok(r);
    }

    /** eula_query and eula_change; both parsers read errorcode after the agreement fields. */
    private Reply eula(Req r) {
        Phone phone = r.phone;
        String url = base + "eula.html";
        if (r.script.equals("eula_query")) {
            return xml(r.root, els("subscriber", phone.number, "accepted_eula_version", phone.eula,
                    "accepted_eula_url", phone.eula.isEmpty() ? "" : url, "prerelease_eula_version", eulaVersion,
                    "prerelease_eula_url", url, "errorcode", 0, "errordesc", "Success"));
        } else if (!r.get("new_accepted_eula_version").equals(eulaVersion)) {
            return fail(r, 701, "Unknown user agreement version");
        }
        phone.eula = eulaVersion;
        return xml(r.root, els("subscriber", phone.number, "accepted_eula_version", phone.eula,
                "errorcode", 0, "errordesc", "Success"));
    }

    private Reply pushToken(Req r) {
        r.phone.deviceId = r.get("device_id");
        r.phone.pushToken = r.get("push_token");
        return ok(r);
    }

    // ---------------------------------------------------------------- calls and voicemail

    private Reply calls(Req r) {
        boolean info = !r.get("contact_info").equals("false");
        StringBuilder items = new StringBuilder();
        for (Call call : newestFirst(r.phone.calls)) {
            call.seen = true;
            Who who = who(r.phone, call.number, info);
            items.append("<receivedCall id=\"" + call.id + "\">" + els("from", who.from(), "datetime",
                    DATETIME.format(call.at), "date", DATE.format(call.at), "time", time(call.at), "phNo", call.number,
                    "phType", who.type(), "callId", call.id, "contact_nickname", who.nickname(),
                    "contact_image", imageUrl(who.contact()), "contact_audio", who.audio()) + "</receivedCall>");
        }
        return okWith(r, items);
    }

    private Reply deleteCall(Req r) {
        String id = r.get("callid");
        if (id.equalsIgnoreCase("All")) {
            r.phone.calls.clear();
        } else if (!r.phone.calls.removeIf(call -> String.valueOf(call.id).equals(id))) {
            return fail(r, 401, "Call not found");
        }
        return ok(r);
    }

    /** voicemail_get, and voicemail_del, which answers with the voicemails that remain. */
    private Reply voicemails(Req r) {
        if (r.script.equals("voicemail_del")
                && !r.phone.voicemails.removeIf(vm -> String.valueOf(vm.id).equals(r.get("vm_id")))) {
            return fail(r, 501, "Voicemail not found");
        }
        boolean info = !r.get("contact_info").equals("false"), audio = !r.get("audio_info").equals("false");
        StringBuilder items = new StringBuilder();
        for (Voicemail vm : newestFirst(r.phone.voicemails)) {
            Who who = who(r.phone, vm.number, info);
            items.append(tag("vm", els("vmid", vm.id, "from", who.from(), "datetime", DATETIME.format(vm.at),
                    "date", DATE.format(vm.at), "time", time(vm.at), "phone", vm.number, "phone_type", who.type(),
                    "duration", String.format("%02d:%02d:%02d", vm.seconds / 3600, vm.seconds / 60 % 60,
                            vm.seconds % 60),
                    "contact_image", imageUrl(who.contact()), "contact_id", who.id())
                    + (audio ? els("vm_audio_url", audioUrl(vm)) : "")));
        }
        return okWith(r, items);
    }

    /** Maps the vm_audio_url the app sends back to the phone's voicemail and hands out its audio URL. */
    private Reply convertAudio(Req r) {
        String url = r.get("audio_wav_url");
        String id = form(url.substring(url.indexOf('?') + 1)).getOrDefault("vm_id", "");
        for (Voicemail vm : r.phone.voicemails) {
            if (String.valueOf(vm.id).equals(id)) {
                return ok(r, "audio_url", audioUrl(vm));
            }
        }
        return fail(r, 501, "Voicemail not found");
    }

    private String audioUrl(Voicemail vm) {
        return base + "voicemail_audio.php?vm_id=" + vm.id + "&t=" + vm.token;
    }

    private Reply voicemailAudio(Req r) {
        for (Phone phone : phones.values()) {
            for (Voicemail vm : phone.voicemails) {
                if (String.valueOf(vm.id).equals(r.get("vm_id")) && vm.token.equals(r.get("t"))) {
                    return new Reply(200, vm.mime, vm.audio);
                }
            }
        }
        return status(404, "Not found");
    }

    // ---------------------------------------------------------------- contacts

    /** contact_id 0 lists the phone's contacts; any other id gives that contact or none. */
    private Reply contacts(Req r) {
        String id = r.get("contact_id");
        Contact one = contact(r, id);
        List<Contact> list = id.isEmpty() || id.equals("0") ? r.phone.contacts : one == null ? List.of() : List.of(one);
        StringBuilder items = new StringBuilder();
        for (Contact c : list) {
            items.append(tag("contact", els("contact_id", c.id, "filter", c.filter(), "nickname", c.nickname,
                    "fname", c.fname, "lname", c.lname, "audio", c.audio, "audio_name", "", "image", imageUrl(c),
                    "contact_info_home", c.home, "contact_info_office", c.office, "contact_info_mobile", c.mobile,
                    "contact_info_other", c.other, "sms_notify", c.smsNotify ? 1 : 0)));
        }
        return okWith(r, items);
    }

    /** Contact ids are unique server-wide, so a contact is looked up on every phone of the account. */
    private Contact contact(Req r, String id) {
        for (Phone phone : r.session.account().phones) {
            for (Contact c : phone.contacts) {
                if (String.valueOf(c.id).equals(id)) {
                    return c;
                }
            }
        }
        return null;
    }

    /** contact_add, contact_edit and contact_import. */
    private Reply saveContact(Req r) {
        String home = r.get("contact_info_home"), office = r.get("contact_info_office");
        String mobile = r.get("contact_info_mobile"), other = r.get("contact_info_other");
        if (r.get("contact_nickname").isBlank() && r.get("contact_fname").isBlank()
                && r.get("contact_lname").isBlank()) {
            return fail(r, 302, "The contact has no name");
        }
        Contact c = r.script.equals("contact_edit") ? contact(r, r.get("contact_id")) : null;
        if (r.script.equals("contact_edit") && c == null) {
            return fail(r, 301, "Contact not found");
        }
        if (r.get("distinct_contact_info").equals("true")) {
            for (Contact known : r.phone.contacts) {
                for (String number : List.of(home, office, mobile, other)) {
                    if (known.category(digits(number)) != null) {
                        return ok(r, "contact_id", known.id);
                    }
                }
            }
        }
        if (c == null) {
            c = new Contact(nextId());
            r.phone.contacts.add(c);
        }
        c.set(r.get("contact_nickname"), r.get("contact_fname"), r.get("contact_lname"), home, office, mobile, other);
        c.audio = r.p.getOrDefault("audio_index", c.audio);
        c.smsNotify = r.get("sms_notify").equals("1");
        byte[] file = r.get("image_update").equals("true") ? filePart(r.contentType, r.body) : null;
        if (file != null) {
            c.image = file;
            c.imageVersion++;
        }
        return ok(r, "contact_id", c.id);
    }

    private Reply deleteContact(Req r) {
        for (Phone phone : r.session.account().phones) {
            if (phone.contacts.removeIf(c -> String.valueOf(c.id).equals(r.get("contact_id")))) {
                return ok(r);
            }
        }
        return fail(r, 301, "Contact not found");
    }

    private Reply contactNotify(Req r) {
        Contact c = contact(r, r.get("contact_id"));
        if (c == null) {
            return fail(r, 301, "Contact not found");
        }
        c.smsNotify = r.get("sms_notify").equals("1");
        return ok(r);
    }

    private String imageUrl(Contact c) {
        return c == null || c.image == null ? "" : base + "contact_image.php?c=" + c.id + "&v=" + c.imageVersion;
    }

    private Reply contactImage(Req r) {
        for (Phone phone : phones.values()) {
            for (Contact c : phone.contacts) {
                if (String.valueOf(c.id).equals(r.get("c")) && c.image != null) {
                    return new Reply(200, "image/jpeg", c.image);
                }
            }
        }
        return status(404, "Not found");
    }

    /** The "file" part of a multipart/form-data body, or null. */
    private static byte[] filePart(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "\r\n--" + contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        String text = new String(body, ISO_8859_1);
        int part = text.indexOf("name=\"file\"");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : text.indexOf(boundary, start);
        return end < 0 ? null : Arrays.copyOfRange(body, start + 4, end);
    }

    // ---------------------------------------------------------------- settings

    private Reply forwarding(Req r) {
        Phone phone = r.phone;
        if (r.script.equals("cfwd_enable")) {
            if (!r.get("phone").matches("\\d{10}")) {
                return fail(r, 201, "The forwarding number must have 10 digits");
            }
            phone.forwardTo = r.get("phone");
            phone.forwarding = true;
        } else if (r.script.equals("cfwd_disable")) {
            phone.forwarding = false;
        }
        return ok(r, "status", phone.forwarding ? "enabled" : "disabled", "phone", phone.forwardTo);
    }

    private Reply profile(Req r) {
        Phone phone = r.phone;
        return ok(r, "language_id", 1, "timezone_offset", "-6", "division", phone.account.division, "ring_url", "",
                "ring_index", 13, "sms_state", phone.smsState, "sms_status", phone.callerId ? "enabled" : "disabled",
                "sms_state_lastchange", DATETIME.format(phone.smsStateChanged), "sms_phone", phone.callerIdPhone,
                "sms_phone2", phone.callerIdPhone2, "sms_all_callers", phone.callerIdAllCallers ? 1 : 0);
    }

    /** sms_enable_EG3 and sms_disable: caller-ID texts to one or two mobile numbers. */
    private Reply callerId(Req r) {
        Phone phone = r.phone;
        if (r.script.equals("sms_disable")) {
            phone.callerId = false;
            return ok(r, "subscriber", phone.number, "sms_status", "disabled");
        }
        String first = r.get("phone"), second = r.get("phone2");
        if ((first + second).isEmpty() || !first.matches("(\\d{10})?") || !second.matches("(\\d{10})?")) {
            return fail(r, 100, "Enter one or two 10-digit numbers");
        }
        phone.callerId = true;
        phone.callerIdPhone = first;
        phone.callerIdPhone2 = second;
        phone.callerIdAllCallers = r.get("sms_all_callers").equals("1");
        return ok(r, "sms_status", "enabled", "sms_phone", first, "sms_phone2", second,
                "sms_noncontacts", phone.callerIdAllCallers ? 1 : 0);
    }

    private Reply dial(Req r) {
        String called = digits(r.get("called_number")), caller = digits(r.get("caller_number"));
        if (called.isEmpty() || caller.isEmpty()) {
            return fail(r, 100, "Missing number");
        }
        r.phone.dials.add(new Dial(caller, called, now()));
        return ok(r);
    }

    // ---------------------------------------------------------------- texts

    /** The parser reads sms_state before errorcode. */
    private Reply smsState(Req r) {
        return xml(r.root, els("sms_state", r.phone.smsState, "sms_state_name",
                SMS_STATES.getOrDefault(r.phone.smsState, ""), "errorcode", 0, "errordesc", "Success"));
    }

    /** register: from none, requested or inactive to registered; activate: from registered to activated. */
    private Reply changeSmsState(Req r) {
        String state = r.get("state");
        int from = r.phone.smsState;
        int to = state.equals("register") && Set.of(0, 1, 4, 5, 6).contains(from) ? 2
                : state.equals("activate") && from == 2 ? 9 : -1;
        if (to < 0) {
            return fail(r, 801, "Text messaging can't change to " + state + " now");
        }
        r.phone.smsState = to;
        r.phone.smsStateChanged = now();
        return ok(r);
    }

    /** One item per conversation, its latest text, newest first; with filename or email, the export. */
    private Reply conversations(Req r) {
        Map<String, List<Message>> byNumber = new LinkedHashMap<>();
        for (Message m : newestFirst(r.phone.messages)) {
            byNumber.computeIfAbsent(m.number, number -> new ArrayList<>()).add(m);
        }
        boolean export = r.has("filename") || r.has("email");
        if (export && !r.get("email").contains("@")) {
            return status(400, "Invalid e-mail address");
        }
        StringBuilder out = new StringBuilder(export ? csv("number", "name", "last message", "date", "unread") : "");
        for (List<Message> conversation : byNumber.values()) {
            Message last = conversation.get(0);
            long unread = conversation.stream().filter(m -> !m.sent && !m.read).count();
            out.append(export ? csv(last.number, who(r.phone, last.number, true).name(), last.text,
                    DATETIME.format(last.at), String.valueOf(unread)) : smsItem(r.phone, last, unread));
        }
        return export ? new Reply(200, "application/octet-stream", mail(r, out.toString())) : okWith(r, out);
    }

    /** One conversation, newest first, skipping offset and at most limit; with filename or email, the export. */
    private Reply thread(Req r) {
        String number = digits(r.get("remote_number"));
        List<Message> thread = newestFirst(r.phone.messages).stream().filter(m -> m.number.equals(number)).toList();
        if (r.has("filename") || r.has("email")) {
            if (!r.get("email").contains("@")) {
                return fail(r, 100, "Invalid e-mail address");
            } else if (thread.isEmpty()) {
                return fail(r, 601, "No messages with this number");
            }
            StringBuilder csv = new StringBuilder(csv("date", "direction", "number", "name", "message"));
            for (Message m : thread) {
                csv.append(csv(DATETIME.format(m.at), m.sent ? "sent" : "received", m.number,
                        who(r.phone, m.number, true).name(), m.text));
            }
            mail(r, csv.toString());
            return ok(r);
        }
        int limit = number(r.get("limit"));
        StringBuilder items = new StringBuilder();
        thread.stream().skip(Math.max(0, number(r.get("offset")))).limit(limit > 0 ? limit : Long.MAX_VALUE)
                .forEach(m -> items.append(smsItem(r.phone, m, null)));
        return okWith(r, items);
    }

    private String smsItem(Phone phone, Message m, Long unread) {
        Who who = who(phone, m.number, true);
        return "<sms id=\"" + m.id + "\">" + els("subscriber", phone.number, "remote_number", m.number,
                "datetime", DATETIME.format(m.at), "date", DATE.format(m.at), "time", time(m.at),
                "type", m.sent ? "S" : "R", "status", m.read ? "R" : "U", "active", "Y",
                "message", URLEncoder.encode(m.text, UTF_8), "sms_id", m.id, "from", who.from(),
                "ph_type", who.category(), "contact_nickname", who.nickname(), "contact_image",
                imageUrl(who.contact()), "contact_audio", who.audio())
                + (unread == null ? "" : els("number_unread_message", unread)) + els("contact_id", who.id()) + "</sms>";
    }

    /** Stores the sent text, and a received copy when the other number is a phone of this server. */
    private Reply send(Req r) {
        String number = digits(r.get("remote_number")), text = r.get("message");
        if (number.length() < 10 || text.isBlank()) {
            return fail(r, 603, "Enter a message and a 10-digit number");
        }
        Message m = new Message(nextId(), number, now(), true, true, text);
        r.phone.messages.add(m);
        if (phones.containsKey(number)) {
            phones.get(number).messages.add(new Message(nextId(), r.phone.number, m.at, false, false, text));
        }
        return xml(r.root, els("errorcode", 0, "errordesc", "Success", "subscriber", r.phone.number,
                "remote_number", number, "time", DATETIME.format(m.at), "type", "S", "status", "R", "active", "Y",
                "message", URLEncoder.encode(text, UTF_8), "sms_id", m.id));
    }

    /** delete one text (sms_id), delete a conversation or mark it read (remote_number). */
    private Reply messageAction(Req r) {
        String number = digits(r.get("remote_number"));
        List<Message> messages = r.phone.messages;
        if (r.get("action").equals("read")) {
            messages.stream().filter(m -> m.number.equals(number)).forEach(m -> m.read = true);
        } else if (!r.get("action").equals("delete")) {
            return fail(r, 602, "Unknown action");
        } else if (r.has("sms_id") ? !messages.removeIf(m -> String.valueOf(m.id).equals(r.get("sms_id")))
                : !messages.removeIf(m -> m.number.equals(number))) {
            return fail(r, 601, "Message not found");
        }
        return ok(r);
    }

    private byte[] mail(Req r, String csv) {
        r.phone.outbox.add(new Mail(r.get("email"), r.p.getOrDefault("filename", "messages.csv"), csv, now()));
        return csv.getBytes(UTF_8);
    }

    // ---------------------------------------------------------------- directory

    /** business: every word of search_string in name or category, of location in city, state or zip. */
    private Reply search(Req r) {
        String type = r.get("query_type");
        List<Listing> hits = new ArrayList<>();
        for (Listing l : directory) {
            if (type.equals("business") ? matches(l.name() + " " + l.category(), r.get("search_string"))
                    && matches(l.city() + " " + l.state() + " " + l.zip(), r.get("location"))
                    : type.startsWith("reverse") && r.has("pn") && l.phone().equals(digits(r.get("pn")))) {
                hits.add(l);
            }
        }
        StringBuilder items = new StringBuilder();
        for (Listing l : hits.subList(0, Math.min(MAX_RESULTS, hits.size()))) {
            items.append(tag("result", els("name", l.name(), "address", l.address(), "address2", l.address2(),
                    "phoneNumber", l.phone(), "city", l.city(), "state", l.state(), "webURL", l.web(),
                    "zipcode", l.zip(), "listingid", l.id())));
        }
        if (hits.size() > MAX_RESULTS) {
            items.append(tag("result", els("name", MORE_RESULTS)));
        }
        return okWith(r, items);
    }

    /** Every word of the query starts a word of the text, ignoring case. */
    private static boolean matches(String text, String query) {
        List<String> words = Arrays.asList(text.toLowerCase(Locale.ROOT).split("[\\s,]+"));
        return Arrays.stream(query.toLowerCase(Locale.ROOT).split("[\\s,]+"))
                .allMatch(q -> q.isEmpty() || words.stream().anyMatch(w -> w.startsWith(q)));
    }

    // ---------------------------------------------------------------- seed

    private void load(Element seed) {
        Element eula = children(seed, "eula").get(0);
        eulaVersion = eula.getAttribute("version");
        eulaHtml = eula.getTextContent().trim();
        Map<String, Element> sounds = new HashMap<>();
        for (Element sound : children(seed, "audio")) {
            sounds.put(sound.getAttribute("id"), sound);
        }
        for (Element a : children(seed, "account")) {
            Account account = new Account(a.getAttribute("user"), a.getAttribute("password"),
                    a.getAttribute("division"));
            accounts.put(account.user.toLowerCase(Locale.ROOT), account);
            for (Element p : children(a, "phone")) {
                Phone phone = new Phone(p.getAttribute("number"), account);
                account.phones.add(phone);
                phones.put(phone.number, phone);
                phone.registered = p.getAttribute("registered").equals("1");
                phone.eula = p.getAttribute("eula");
                phone.smsState = Integer.parseInt(p.getAttribute("sms_state"));
                for (Element e : children(p, "contact")) {
                    Contact c = new Contact(nextId());
                    c.set(e.getAttribute("nickname"), e.getAttribute("fname"), e.getAttribute("lname"),
                            e.getAttribute("home"), e.getAttribute("office"), e.getAttribute("mobile"),
                            e.getAttribute("other"));
                    c.smsNotify = e.getAttribute("sms_notify").equals("1");
                    phone.contacts.add(c);
                }
                for (Element e : children(p, "call")) {
                    phone.calls.add(new Call(nextId(), e.getAttribute("from"), seedTime(e)));
                }
                for (Element e : children(p, "voicemail")) {
                    Element sound = sounds.get(e.getAttribute("audio"));
                    phone.voicemails.add(new Voicemail(nextId(), e.getAttribute("from"), seedTime(e),
                            Base64.getMimeDecoder().decode(sound.getTextContent().trim()), sound.getAttribute("type")));
                }
                for (Element e : children(p, "sms")) {
                    phone.messages.add(new Message(nextId(), e.getAttribute("remote"), seedTime(e),
                            e.getAttribute("type").equals("S"), e.getAttribute("status").equals("R"), e.getTextContent()));
                }
            }
        }
        for (Element e : children(seed, "listing")) {
            directory.add(new Listing(directory.size() + 1, e.getAttribute("name"), e.getAttribute("category"),
                    e.getAttribute("address"), e.getAttribute("address2"), digits(e.getAttribute("phone")),
                    e.getAttribute("city"), e.getAttribute("state"), e.getAttribute("zip"), e.getAttribute("web")));
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && e.getTagName().equals(name)) {
                list.add(e);
            }
        }
        return list;
    }

    private static LocalDateTime seedTime(Element e) {
        return LocalDateTime.parse(e.getAttribute("at"), SEED_TIME);
    }

    // ---------------------------------------------------------------- helpers

    private int nextId() {
        return ++lastId;
    }

    private static LocalDateTime now() {
        return LocalDateTime.now().withNano(0);
    }

    private static String time(LocalDateTime at) {
        return TIME.format(at).toLowerCase(Locale.US);
    }

    /** The digits of a phone number, at most the last 10. */
    static String digits(String number) {
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Who who(Phone phone, String number, boolean info) {
        for (Contact c : info ? phone.contacts : List.<Contact>of()) {
            String category = c.category(number);
            if (category != null) {
                return new Who(c, c.filter(), category + "^^^" + c.id, category, c.name(), c.nickname, c.audio,
                        String.valueOf(c.id));
            }
        }
        return new Who(null, number, "unknown", "unknown", "", "", "", "");
    }

    private static <T extends Event> List<T> newestFirst(List<T> events) {
        List<T> sorted = new ArrayList<>(events);
        sorted.sort(Comparator.comparing((Event e) -> e.at).thenComparingInt(e -> e.id).reversed());
        return sorted;
    }

    /** Form decoding of a query; empty keys, empty values and the literal "null" count as absent. */
    private static Map<String, String> form(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String value = eq <= 0 ? "" : decode(pair.substring(eq + 1));
            if (!value.isEmpty() && !value.equals("null")) {
                params.putIfAbsent(decode(pair.substring(0, eq)), value);
            }
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static String csv(String... cells) {
        StringBuilder row = new StringBuilder();
        for (String cell : cells) {
            row.append(row.length() > 0 ? "," : "").append(cell.matches("[^\",\r\n]*") ? cell
                    : "\"" + cell.replace("\"", "\"\"") + "\"");
        }
        return row.append("\r\n").toString();
    }

    private static String tag(String name, Object inner) {
        return "<" + name + ">" + inner + "</" + name + ">";
    }

    /** Elements from name/value pairs; never self-closing, so an empty value reads as "". */
    private static String els(Object... pairs) {
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            xml.append(tag((String) pairs[i], String.valueOf(pairs[i + 1]).replace("&", "&amp;")
                    .replace("<", "&lt;").replace(">", "&gt;")));
        }
        return xml.toString();
    }

    private static Reply xml(String root, String inner) {
        return new Reply(200, "text/xml; charset=UTF-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + tag(root, inner)).getBytes(UTF_8));
    }

    private static Reply ok(Req r, Object... pairs) {
        return okWith(r, els(pairs));
    }

    private static Reply okWith(Req r, CharSequence inner) {
        return xml(r.root, els("errorcode", 0, "errordesc", "Success") + inner);
    }

    private static Reply fail(Req r, int code, String why) {
        return xml(r.root, els("errorcode", code, "errordesc", why));
    }

    /** A non-XML reply; the text is also the reason phrase the app shows. */
    private static Reply status(int code, String why) {
        return new Reply(code, "text/plain; charset=UTF-8", why.getBytes(UTF_8));
    }
}
