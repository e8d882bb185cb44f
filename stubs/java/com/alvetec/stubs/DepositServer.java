// Stand-in for the host bank's deposit server, used by the example host and the tests: an HTTPS
// server on loopback (with a self-signed certificate for localhost that only the example host and
// the tests trust, as a device would trust an installed CA) answering the eleven endpoints of
// DepositModel's default settings. It keeps registrations, open deposits, history and reports in
// memory and computes every reply from what was sent and stored.
package com.alvetec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public final class DepositServer {
    public static final String ACCEPTED = "Accepted";
    public static final String HELD_FOR_REVIEW = "Held for Review";
    public static final String DELETED = "Deleted";

    private static final String[] BASE_FIELDS = {"requestor", "session", "timestamp", "routing", "member", "account", "MAC"};

    /** Registration state of a member, with the LoginValidation text the server sends for it. */
    public enum Registration {
        UNREGISTERED("User Not Registered"),
        PENDING("User Registration Pending Approval"),
        REGISTERED("OK"),
        DISABLED("User Registration Disabled");

        public final String text;

        Registration(String text) {
            this.text = text;
        }
    }

    /** A member's registration, settings, open deposit and history. */
    public static final class Member {
        public final String id;
        public volatile Registration status = Registration.UNREGISTERED;
        /** Accepting the terms leaves the member pending approval instead of registered. */
        public volatile boolean needsApproval;
        public volatile double depositLimit = 5000.00;
        public volatile boolean allowOverLimit;
        public volatile boolean enableMemo = true;
        /** Deposits with a total above this are held for review. */
        public volatile double reviewThreshold = 2500.00;
        public volatile String euaHtml = "<html><body><h1>Mobile Deposit Agreement</h1>"
                + "<p>By accepting you agree to keep each deposited check for 30 days and not to deposit it again.</p></body></html>";
        public volatile String pendingHtml = "<html><body><p>Your enrollment is waiting for approval.</p></body></html>";
        public volatile String deniedHtml = "<html><body><p>Mobile deposit is disabled for your membership.</p></body></html>";
        /** As last sent by the client (membername, email, profile, mode). */
        public volatile String name, email, profile, mode;
        volatile Deposit open;
        /** Committed deposits, newest first. */
        public final List<Deposit> history = new CopyOnWriteArrayList<>();

        Member(String id) {
            this.id = id;
        }

        public Deposit openDeposit() {
            return open;
        }

        public int heldForReview() {
            int count = 0;
            for (Deposit deposit : history)
                if (HELD_FOR_REVIEW.equals(deposit.status))
                    count++;
            return count;
        }

        Deposit find(long depositId) {
            for (Deposit deposit : history)
                if (deposit.id == depositId)
                    return deposit;
            return null;
        }
    }

    /** An open deposit (status null) or, once committed, a history entry. */
    public static final class Deposit {
        public final long id;
        public volatile String account, mode;
        /** Items by item id. */
        public final Map<Long, Item> items = new ConcurrentSkipListMap<>();
        public volatile String status, message, memo = "", notes = "";
        public volatile double total;
        /** Epoch seconds; 0 means unset. */
        public volatile long committed, released, adminReleased;

        public Deposit(long id, String account, String mode) {
            this.id = id;
            this.account = account;
            this.mode = mode;
        }
    }

    /** One check: amount, images as uploaded, and the rear-endorsement test result sent with the back. */
    public static final class Item {
        public final long id;
        public volatile double amount;
        public volatile byte[] front, frontColor, back, backColor;
        /** The iurearendorsement field: 0 not tested, 1 failed, 2 passed. */
        public volatile int rearEndorsement;

        Item(long id) {
            this.id = id;
        }
    }

    private final HttpsServer server;
    private final ExecutorService executor;
    private final SelfSignedCertificate certificate = SelfSignedCertificate.localhost();
    private final Map<String, Member> members = new ConcurrentHashMap<>();
    private final Map<String, byte[]> reports = new ConcurrentHashMap<>();
    private final AtomicLong nextDepositId = new AtomicLong(1001);
    private final SecureRandom random = new SecureRandom();
    private volatile String visionUrl, visionKey;
    private volatile int endorsementThreshold;
    private volatile String[] endorsements = {};

    private DepositServer() throws Exception {
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        keys.load(null, null);
        char[] password = "stand-in".toCharArray();
        keys.setKeyEntry("localhost", certificate.keyPair.getPrivate(), password, new Certificate[] {certificate.certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // The first provider's TLS: under Robolectric that is Conscrypt, which the JDK's own TLS cannot
        // run beside (its named-group table fails to initialise once Conscrypt comes first).
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "DepositServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static DepositServer start() {
        try {
            DepositServer depositServer = new DepositServer();
            depositServer.server.start();
            return depositServer;
        } catch (Exception e) {
            throw new IllegalStateException("Deposit server stand-in did not start", e);
        }
    }

    /** The serverURL for RDCFramework, without a trailing slash. */
    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Makes HttpsURLConnection in this JVM trust this server's certificate, and only it. */
    public void trustInThisJvm() {
        X509TrustManager onlyThisServer = new X509TrustManager() {
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null || chain.length == 0 || !certificate.certificate.equals(chain[0]))
                    throw new CertificateException("Not the deposit server stand-in's certificate");
            }

            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("No client certificates");
            }

            @Override public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[] {certificate.certificate};
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {onlyThisServer}, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                return ("localhost".equals(host) || "127.0.0.1".equals(host))
                        && certificate.certificate.equals(session.getPeerCertificates()[0]);
            } catch (SSLPeerUnverifiedException e) {
                return false;
            }
        });
    }

    /** The member's state, created (unregistered) on first use. */
    public Member member(String id) {
        return members.computeIfAbsent(id, Member::new);
    }

    /** Registration settings then carry Vision_URL, API_Key and the endorsements with their threshold. */
    public void setVision(String url, String key, int threshold, String... endorsements) {
        this.visionUrl = url;
        this.visionKey = key;
        this.endorsementThreshold = threshold;
        this.endorsements = endorsements.clone();
    }

    // --- Requests -------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/reports/") && "GET".equals(exchange.getRequestMethod())) {
                byte[] pdf = reports.get(path.substring("/reports/".length()));
                reply(exchange, pdf == null ? 404 : 200, "application/pdf", pdf == null ? new byte[0] : pdf);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "text/plain", new byte[0]);
                return;
            }
            Form form = Form.parse(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
            String xml;
            switch (path.substring(path.lastIndexOf('/') + 1)) {
                case "dep_regquery.ashx": xml = registration(form, false, false); break;
                case "dep_reggeteua.ashx": xml = registration(form, true, false); break;
                case "dep_regaccept.ashx": xml = registration(form, false, true); break;
                case "dep_init.ashx": xml = init(form); break;
                case "dep_item_update.ashx": xml = itemUpdate(form); break;
                case "dep_item_delete.ashx": xml = itemDelete(form); break;
                case "dep_submitqueuedelete.ashx": xml = depositDelete(form); break;
                case "dep_commit.ashx": xml = commit(form); break;
                case "dep_historyaudit.ashx": xml = history(form); break;
                case "dep_reviewdelete.ashx": xml = reviewDelete(form); break;
                case "dep_reviewreport.ashx": xml = report(form, true); break;
                case "dep_historyreport.ashx": xml = report(form, false); break;
                default:
                    reply(exchange, 404, "text/plain", new byte[0]);
                    return;
            }
            reply(exchange, 200, "text/xml; charset=utf-8", ("<R>" + xml + "</R>").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Query, get-EUA and accept: all answer with the member's registration state. */
    private String registration(Form form, boolean eua, boolean accept) {
        String invalid = checkBaseFields(form);
        if (invalid != null)
            return "<UserValidation>" + tag("InputValidation", invalid) + "</UserValidation>";
        Member member = member(form.text("member"));
        synchronized (member) {
            if (!eua) {
                member.name = form.text("membername");
                member.email = form.text("email");
                member.mode = form.text("mode");
                if (form.has("profile"))
                    member.profile = form.text("profile");
            }
            if (accept && member.status == Registration.UNREGISTERED)
                member.status = member.needsApproval ? Registration.PENDING : Registration.REGISTERED;

            StringBuilder xml = new StringBuilder("<UserValidation>")
                    .append(tag("LoginValidation", member.status.text))
                    .append(tag("InputValidation", "OK"))
                    .append("</UserValidation>");
            if (eua)
                return xml.append(tag("EUAContents", base64(member.euaHtml))).toString();
            switch (member.status) {
                case PENDING:
                    return xml.append(tag("PendingContents", base64(member.pendingHtml))).toString();
                case DISABLED:
                    return xml.append(tag("DeniedContents", base64(member.deniedHtml))).toString();
                case REGISTERED:
                    xml.append(tag("DepositLimit", money(member.depositLimit)))
                            .append(tag("SubmittedDeposits", Integer.toString(member.heldForReview())))
                            .append("<Settings>");
                    if (visionUrl != null) {
                        xml.append("<Endorsements Threshold=\"").append(endorsementThreshold).append("\">");
                        for (String endorsement : endorsements)
                            xml.append(tag("Endorsement", endorsement));
                        xml.append("</Endorsements>").append(tag("Vision_URL", visionUrl)).append(tag("API_Key", visionKey));
                    }
                    return xml.append(tag("Allow_Deposits_Over_Limit", Boolean.toString(member.allowOverLimit)))
                            .append(tag("Enable_Memo", Boolean.toString(member.enableMemo)))
                            .append("</Settings>").toString();
                default:
                    return xml.toString();
            }
        }
    }

    /** Returns the member's open deposit, opening one when there is none. */
    private String init(Form form) {
        String invalid = checkBaseFields(form, "deposit_id");
        if (invalid != null)
            return tag("InputValidation", invalid);
        Member member = member(form.text("member"));
        synchronized (member) {
            if (member.status != Registration.REGISTERED)
                return tag("LoginValidation", member.status.text);
            member.mode = form.text("mode");
            if (member.open == null)
                member.open = new Deposit(nextDepositId.getAndIncrement(), form.text("account"), form.text("mode"));
            StringBuilder xml = new StringBuilder(ok()).append(tag("Deposit_ID", Long.toString(member.open.id))).append("<Items>");
            for (Item item : member.open.items.values()) {
                xml.append("<Item>").append(tag("Item_ID", Long.toString(item.id)))
                        .append(tag("Amount", money(item.amount)))
                        .append(tag("hasFrontImage", item.front != null ? "1" : "0"))
                        .append(tag("hasBackImage", item.back != null ? "1" : "0"))
                        .append("</Item>");
            }
            return xml.append("</Items>").toString();
        }
    }

    /**
     * Stores the amount and whichever images came (image/imageColor = front, imageBack/imageColorBack =
     * back) and reports the tests it can run on them.
     */
    private String itemUpdate(Form form) {
        String invalid = checkBaseFields(form, "deposit_id", "item_id", "amount");
        if (invalid != null)
            return tag("InputValidation", invalid);
        Member member = member(form.text("member"));
        synchronized (member) {
            if (member.status != Registration.REGISTERED)
                return tag("LoginValidation", member.status.text);
            Deposit deposit = openDeposit(member, form);
            if (deposit == null)
                return tag("InputValidation", "Unknown deposit " + form.text("deposit_id"));
            Item item = deposit.items.computeIfAbsent(Long.parseLong(form.text("item_id")), Item::new);
            item.amount = Double.parseDouble(form.text("amount"));

            StringBuilder results = new StringBuilder();
            byte[] front = form.file("image");
            byte[] back = form.file("imageBack");
            if (front != null) {
                item.front = front;
                item.frontColor = form.file("imageColor");
                results.append(tag("FramingError", decodes(front) ? "Passed" : "Failed"));
            }
            if (front != null || (back == null && item.front != null))
                results.append(tag("DupSuspectUsability", isDuplicate(deposit, item) ? "Failed" : "Passed"));
            if (back != null) {
                item.back = back;
                item.backColor = form.file("imageColorBack");
                item.rearEndorsement = form.has("iurearendorsement") ? Integer.parseInt(form.text("iurearendorsement")) : 0;
                // With both sides in one update the client files every code under the front, so the
                // back's framing is only reported on its own.
                if (front == null)
                    results.append(tag("FramingError", decodes(back) ? "Passed" : "Failed"));
                results.append(tag("RearEndorsement", item.rearEndorsement == 1 ? "Failed" : item.rearEndorsement == 2 ? "Passed" : "Not Tested"));
            }
            return ok() + "<Results>" + results + "</Results>";
        }
    }

    /** Removes the item from the open deposit; an item never uploaded is already gone. */
    private String itemDelete(Form form) {
        String invalid = checkBaseFields(form, "deposit_id", "item_id");
        if (invalid != null)
            return tag("Error", invalid);
        Member member = member(form.text("member"));
        synchronized (member) {
            if (member.status != Registration.REGISTERED)
                return tag("Error", member.status.text);
            Deposit deposit = openDeposit(member, form);
            if (deposit == null)
                return tag("Error", "Unknown deposit " + form.text("deposit_id"));
            deposit.items.remove(Long.parseLong(form.text("item_id")));
            return tag("Success", "OK");
        }
    }

    /** Discards the open deposit and its items. */
    private String depositDelete(Form form) {
        String invalid = checkBaseFields(form, "deposit_id");
        if (invalid != null)
            return tag("Error", invalid);
        Member member = member(form.text("member"));
        synchronized (member) {
            if (member.status != Registration.REGISTERED)
                return tag("Error", member.status.text);
            if (openDeposit(member, form) == null)
                return tag("Error", "Unknown deposit " + form.text("deposit_id"));
            member.open = null;
            return tag("Success", "OK");
        }
    }

    /** Checks the open deposit, gives it a disposition and moves it to the history. */
    private String commit(Form form) {
        String invalid = checkBaseFields(form, "deposit_id", "amount");
        if (invalid != null)
            return tag("InputValidation", invalid);
        Member member = member(form.text("member"));
        synchronized (member) {
            if (member.status != Registration.REGISTERED)
                return tag("LoginValidation", member.status.text);
            Deposit deposit = openDeposit(member, form);
            if (deposit == null)
                return tag("InputValidation", "Unknown deposit " + form.text("deposit_id"));
            if (deposit.items.isEmpty())
                return tag("InputValidation", "Deposit " + deposit.id + " has no items");
            long cents = 0;
            for (Item item : deposit.items.values()) {
                if (item.front == null || item.back == null)
                    return tag("InputValidation", "Item " + item.id + " is missing its " + (item.front == null ? "front" : "back") + " image");
                if (item.amount <= 0)
                    return tag("InputValidation", "Item " + item.id + " has no amount");
                cents += Math.round(item.amount * 100);
            }
            double total = cents / 100.0;
            if (Math.round(Double.parseDouble(form.text("amount")) * 100) != cents)
                return tag("InputValidation", "Amount " + form.text("amount") + " does not match the item total " + money(total));
            if (!member.allowOverLimit && total > member.depositLimit)
                return tag("InputValidation", "Deposit total " + money(total) + " exceeds the deposit limit of " + money(member.depositLimit));

            boolean held = total > member.reviewThreshold;
            deposit.account = form.text("account");
            deposit.memo = form.text("memo");
            deposit.total = total;
            deposit.committed = System.currentTimeMillis() / 1000;
            // The member releases a deposit by submitting it (the history shows it as the submit
            // time); a held one waits for an admin release, which this stand-in never gives.
            deposit.released = deposit.committed;
            deposit.status = held ? HELD_FOR_REVIEW : ACCEPTED;
            deposit.message = held
                    ? String.format(Locale.US, "Deposit %d of $%s is held for review.", deposit.id, money(total))
                    : String.format(Locale.US, "Deposit %d of $%s (%d items) was accepted.", deposit.id, money(total), deposit.items.size());
            member.history.add(0, deposit);
            member.open = null;
            return ok() + tag("DepositID", Long.toString(deposit.id)) + tag("DepositDisposition", deposit.status)
                    + tag("DepositDispositionMessage", deposit.message);
        }
    }

    private String history(Form form) {
        String invalid = checkBaseFields(form);
        if (invalid != null)
            return tag("Error", invalid);
        Member member = member(form.text("member"));
        member.mode = form.text("mode");
        StringBuilder xml = new StringBuilder();
        for (Deposit deposit : member.history) {
            xml.append("<Deposit>").append(tag("Deposit_ID", Long.toString(deposit.id)))
                    .append(tag("Deposit_Status", deposit.status))
                    .append(tag("Account_Number", deposit.account))
                    .append(tag("Items", Integer.toString(deposit.items.size())))
                    .append(tag("Amount", money(deposit.total)))
                    .append(tag("Release_Timestamp_UTC", deposit.released == 0 ? "" : Long.toString(deposit.released)))
                    .append(tag("Admin_Release_Timestamp_UTC", deposit.adminReleased == 0 ? "" : Long.toString(deposit.adminReleased)))
                    .append(tag("Memo", deposit.memo))
                    .append(tag("Notes", deposit.notes))
                    .append("</Deposit>");
        }
        return xml.toString();
    }

    /** Marks a held-for-review deposit Deleted. */
    private String reviewDelete(Form form) {
        String invalid = checkBaseFields(form, "deposit_id");
        if (invalid != null)
            return tag("Error", invalid);
        Member member = member(form.text("member"));
        synchronized (member) {
            Deposit deposit = member.find(Long.parseLong(form.text("deposit_id")));
            if (deposit == null)
                return tag("Error", "Unknown deposit " + form.text("deposit_id"));
            if (!HELD_FOR_REVIEW.equals(deposit.status))
                return tag("Error", "Deposit " + deposit.id + " is not held for review");
            deposit.status = DELETED;
            deposit.notes = "Deleted by the member on " + utc(System.currentTimeMillis() / 1000);
            return tag("Deleted", Long.toString(deposit.id));
        }
    }

    /** Makes the deposit's PDF report and answers with the URL it is served at. */
    private String report(Form form, boolean review) throws IOException {
        String invalid = checkBaseFields(form, "deposit_id");
        if (invalid != null)
            return tag("Error", invalid);
        Deposit deposit = member(form.text("member")).find(Long.parseLong(form.text("deposit_id")));
        if (deposit == null)
            return tag("Error", "Unknown deposit " + form.text("deposit_id"));
        if (review && !HELD_FOR_REVIEW.equals(deposit.status))
            return tag("Error", "Deposit " + deposit.id + " is not held for review");
        String name = deposit.id + "-" + Long.toHexString(random.nextLong() >>> 16) + ".pdf";
        reports.put(name, pdf(deposit));
        return tag("URL", url() + "/reports/" + name);
    }

    // --- Helpers --------------------------------------------------------------------------------

    /** Why the base fields (and the given number fields) are not acceptable, or null when they are. */
    private static String checkBaseFields(Form form, String... numbers) {
        for (String name : BASE_FIELDS)
            if (form.text(name).isEmpty())
                return "Missing field " + name;
        if (!form.text("timestamp").matches("\\d{1,18}") || Long.parseLong(form.text("timestamp")) == 0)
            return "Invalid field timestamp";
        // Ids are whole numbers; the amount has a decimal point.
        for (String name : numbers)
            if (!form.text(name).matches(name.equals("amount") ? "\\d{1,12}(\\.\\d+)?" : "\\d{1,18}"))
                return "Invalid field " + name;
        return null;
    }

    private static Deposit openDeposit(Member member, Form form) {
        Deposit open = member.open;
        return open != null && Long.toString(open.id).equals(form.text("deposit_id")) ? open : null;
    }

    /** Whether the same front image is on another item of this deposit or on a deposit not deleted. */
    private boolean isDuplicate(Deposit deposit, Item item) {
        byte[] hash = sha256(item.front);
        for (Item other : deposit.items.values())
            if (other != item && other.front != null && Arrays.equals(hash, sha256(other.front)))
                return true;
        for (Member member : members.values())
            for (Deposit committed : member.history)
                if (!DELETED.equals(committed.status))
                    for (Item other : committed.items.values())
                        if (Arrays.equals(hash, sha256(other.front)))
                            return true;
        return false;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean decodes(byte[] image) {
        try {
            return ImageIO.read(new ByteArrayInputStream(image)) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private byte[] pdf(Deposit deposit) throws IOException {
        List<String> lines = new ArrayList<>(List.of("Deposit ID: " + deposit.id, "Status: " + deposit.status,
                "Date: " + utc(deposit.committed), "Account: " + deposit.account));
        for (Item item : deposit.items.values())
            lines.add("Item " + item.id + ": $" + money(item.amount));
        lines.add("Total: $" + money(deposit.total) + " (" + deposit.items.size() + " items)");
        lines.add("Memo: " + deposit.memo);
        if (!deposit.notes.isEmpty())
            lines.add("Notes: " + deposit.notes);
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                text.beginText();
                text.newLineAtOffset(72, 720);
                text.setLeading(18);
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 16);
                text.showText("Deposit report");
                text.newLine();
                text.newLine();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                for (String line : lines) {
                    text.showText(printable(line));
                    text.newLine();
                }
                text.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /** The standard PDF fonts have no glyphs beyond Latin-1; anything else shows as '?'. */
    private static String printable(String text) {
        return text == null ? "" : text.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?");
    }

    private static String ok() {
        return tag("LoginValidation", "OK") + tag("InputValidation", "OK");
    }

    private static String tag(String name, String value) {
        String text = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private static String base64(String html) {
        return Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8));
    }

    private static String utc(long epochSeconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochSeconds * 1000));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /** A multipart/form-data body split into its parts by name (binary safe). */
    static final class Form {
        private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);
        private static final Pattern NAME = Pattern.compile("[;\\s]name=(?:\"([^\"]*)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);
        private final Map<String, byte[]> parts = new HashMap<>();

        static Form parse(String contentType, byte[] body) {
            Form form = new Form();
            Matcher boundary = contentType == null ? null : BOUNDARY.matcher(contentType);
            if (boundary == null || !boundary.find())
                return form;
            String delimiter = "--" + (boundary.group(1) != null ? boundary.group(1) : boundary.group(2));
            byte[] next = ("\r\n" + delimiter).getBytes(StandardCharsets.ISO_8859_1);
            int position = indexOf(body, delimiter.getBytes(StandardCharsets.ISO_8859_1), 0);
            while (position >= 0) {
                int start = position + delimiter.length();
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                    break;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int end = headersEnd < 0 ? -1 : indexOf(body, next, headersEnd + 4);
                if (end < 0)
                    break;
                Matcher name = NAME.matcher(new String(body, start, headersEnd - start, StandardCharsets.UTF_8));
                if (name.find())
                    form.parts.put(name.group(1) != null ? name.group(1) : name.group(2), Arrays.copyOfRange(body, headersEnd + 4, end));
                position = end + 2;
            }
            return form;
        }

        boolean has(String name) {
            return parts.containsKey(name);
        }

        /** A text part as UTF-8, or "" when absent. */
        String text(String name) {
            byte[] value = parts.get(name);
            return value == null ? "" : new String(value, StandardCharsets.UTF_8);
        }

        /** A file part, or null when absent or empty. */
        byte[] file(String name) {
            byte[] value = parts.get(name);
            return value == null || value.length == 0 ? null : value;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++)
                    if (data[i + j] != pattern[j])
                        continue outer;
                return i;
            }
            return -1;
        }
    }
}
