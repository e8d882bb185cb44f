// Stand-in for the vision OCR service that the library posts the back of a check to
// (RearEndorsementTest), used by the example host and the tests: an HTTP server on loopback that
// answers POST {url()}?key=KEY with a JSON body carrying requests[0].image.content (base64 JPEG).
// It really reads the text, with Debian's tesseract-ocr (word boxes from its TSV output), and replies
// {"responses":[{"textAnnotations":[full text, then each word]}]}, or {"error":{...}} for a wrong key.
package com.alvetec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VisionServer {
    private static final String PATH = "/v1/images:annotate";
    private static final Pattern CONTENT = Pattern.compile("\"content\"\\s*:\\s*\"([^\"]*)\"");
    /** Words tesseract is less sure of than this (0-100) are left out, as noise. */
    private static final float MIN_CONFIDENCE = 30f;

    private final String apiKey;
    private final HttpServer server;

    private VisionServer(String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext(PATH, this::handle);
    }

    /** Binds 127.0.0.1 on a free port and starts serving; requests must carry key=apiKey. */
    public static VisionServer start(String apiKey) {
        try {
            VisionServer visionServer = new VisionServer(apiKey);
            visionServer.server.start();
            return visionServer;
        } catch (IOException e) {
            throw new IllegalStateException("Vision server stand-in did not start", e);
        }
    }

    /** The endpoint (Vision_URL), without a query string: the library appends ?key=. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // Only the first "content" in the body is read, so unlike the Vision API, which
            // answers every entry in requests, this answers requests[0] alone and does text
            // detection whatever features are asked for.
            Matcher content = CONTENT.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            if (!"POST".equals(exchange.getRequestMethod()))
                reply(exchange, 405, error(405, "Only POST is supported"));
            else if (!("&" + exchange.getRequestURI().getRawQuery() + "&").contains("&key=" + apiKey + "&"))
                reply(exchange, 200, error(403, "The request is missing a valid API key."));
            else if (!content.find())
                reply(exchange, 400, error(400, "No image content in requests[0]"));
            else {
                try {
                    reply(exchange, 200, annotate(Base64.getDecoder().decode(content.group(1))));
                } catch (IllegalArgumentException e) {
                    reply(exchange, 400, error(400, "Image content is not base64: " + e.getMessage()));
                } catch (IOException | InterruptedException e) {
                    reply(exchange, 500, error(500, "OCR failed: " + e.getMessage()));
                }
            }
        }
    }

    /** Runs tesseract on the JPEG and builds the response from its word rows. */
    private static String annotate(byte[] jpeg) throws IOException, InterruptedException {
        File file = File.createTempFile("vision", ".jpg");
        File log = new File(file.getPath() + ".log");
        try {
            Files.write(file.toPath(), jpeg);
            // --psm 11: sparse text, so short endorsement lines anywhere on the strip are all found
            Process process = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l", "eng", "--psm", "11", "tsv")
                    .redirectError(log).start();
            String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0)
                throw new IOException("tesseract exited with " + process.exitValue() + ": "
                        + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim());

            // columns: level page block par line word left top width height conf text
            StringBuilder text = new StringBuilder();
            List<String> words = new ArrayList<>();
            String line = null;
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
            for (String row : tsv.split("\n")) {
                String[] c = row.split("\t");
                if (c.length < 12 || !"5".equals(c[0]) || c[11].isBlank() || Float.parseFloat(c[10]) < MIN_CONFIDENCE)
                    continue;
                int x = Integer.parseInt(c[6]), y = Integer.parseInt(c[7]);
                int x2 = x + Integer.parseInt(c[8]), y2 = y + Integer.parseInt(c[9]);
                String lineId = c[2] + "." + c[3] + "." + c[4];
                if (line != null)
                    text.append(lineId.equals(line) ? " " : "\n");
                line = lineId;
                text.append(c[11].trim());
                words.add(annotation(null, c[11].trim(), x, y, x2, y2));
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x2);
                bottom = Math.max(bottom, y2);
            }
            if (words.isEmpty())
                return "{\"responses\":[{}]}";
            // The locale is always en here, where the Vision API reports the language it detects.
            words.add(0, annotation("en", text.toString(), left, top, right, bottom));
            return "{\"responses\":[{\"textAnnotations\":[" + String.join(",", words) + "]}]}";
        } finally {
            file.delete();
            log.delete();
        }
    }

    /** Vertices top-left, top-right, bottom-right, bottom-left. */
    private static String annotation(String locale, String text, int left, int top, int right, int bottom) {
        return "{" + (locale == null ? "" : "\"locale\":\"" + locale + "\",") + "\"description\":" + quote(text)
                + ",\"boundingPoly\":{\"vertices\":[" + vertex(left, top) + "," + vertex(right, top) + ","
                + vertex(right, bottom) + "," + vertex(left, bottom) + "]}}";
    }

    /** Coordinates are at least 1: the client drops a vertex with a 0 in it. */
    private static String vertex(int x, int y) {
        return "{\"x\":" + Math.max(1, x) + ",\"y\":" + Math.max(1, y) + "}";
    }

    private static String error(int code, String message) {
        return "{\"error\":{\"code\":" + code + ",\"message\":" + quote(message) + "}}";
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : s.toCharArray())
            out.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 || ch > 0x7e ? String.format("\\u%04x", (int) ch) : "" + ch);
        return out.append('"').toString();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
