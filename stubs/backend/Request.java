// Stand-in for the app's backend server: one request as NetworkHelper sends it, read from a raw JSON body
// (whatever the Content-Type says) or from multipart/form-data whose file is in the part "upload_file".
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
    /** Envelope and other params, every scalar as text (numbers and booleans too). */
    public final Map<String, String> params = new LinkedHashMap<>();
    public String fileName = "";            // as the client named it, "" when no file came
    public byte[] file;                     // null when no file came
    public Store.User viewer;               // set by the dispatcher once the session is checked
    public long now;                        // millis when the request arrived

    public String code() { return get("send_code"); }

    public String get(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    public boolean flag(String key) { return "true".equalsIgnoreCase(get(key).trim()); }

    public int integer(String key, int dflt) {
        try {
            return (int) Double.parseDouble(get(key).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public boolean hasFile() { return file != null; }

    /** Parses a body; throws IllegalArgumentException when it is neither. */
    public static Request parse(String contentType, byte[] body) {
        Request r = new Request();
        String boundary = boundary(contentType);
        if (boundary != null) r.readMultipart(body, boundary);
        else r.readJson(new String(body, StandardCharsets.UTF_8));
        return r;
    }

    private static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) return null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring(9).trim();
                if (b.length() > 1 && b.startsWith("\"") && b.endsWith("\"")) b = b.substring(1, b.length() - 1);
                return b.isEmpty() ? null : b;
            }
        }
        return null;
    }

    private void readJson(String text) {
        JsonObject o;
        try {
            o = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("body is not a JSON object", e);
        }
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonNull()) params.put(e.getKey(), "");
            else if (v.isJsonPrimitive()) params.put(e.getKey(), v.getAsString());
            else params.put(e.getKey(), v.toString());
        }
    }

    private void readMultipart(byte[] body, String boundary) {
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0) throw new IllegalArgumentException("no multipart boundary");
        pos += first.length;
        while (true) {
            if (pos + 2 <= body.length && body[pos] == '-' && body[pos + 1] == '-') return; // closing delimiter
            int lineEnd = indexOf(body, new byte[] {'\r', '\n'}, pos);
            if (lineEnd < 0) throw new IllegalArgumentException("broken multipart");
            int headEnd = indexOf(body, new byte[] {'\r', '\n', '\r', '\n'}, lineEnd);
            if (headEnd < 0) throw new IllegalArgumentException("broken multipart part");
            String headers = new String(body, lineEnd + 2, Math.max(0, headEnd - lineEnd - 2), StandardCharsets.UTF_8);
            int start = headEnd + 4;
            int end = indexOf(body, delim, start);
            if (end < 0) throw new IllegalArgumentException("unterminated multipart part");
            byte[] content = Arrays.copyOfRange(body, start, end);
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            if (filename != null || "upload_file".equals(name)) {
                file = content;
                fileName = filename == null ? "" : filename;
            } else if (name != null) {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = end + delim.length;
        }
    }

    /** Value of name="..." in the part headers (the app writes no space after the colon). */
    private static String headerParam(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition")) continue;
            for (String p : line.substring(line.indexOf(':') + 1).split(";")) {
                p = p.trim();
                if (p.startsWith(key + "=")) {
                    String v = p.substring(key.length() + 1);
                    if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                    return v;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
