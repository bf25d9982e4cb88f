// Stand-in for the app's server: reads request parameters from the query string and from an
// application/x-www-form-urlencoded or multipart/form-data body.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Form {

    /** One uploaded file part. */
    record Upload(String filename, byte[] bytes) {
    }

    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final Map<String, String> fields = new HashMap<>();
    private final Map<String, Upload> files = new HashMap<>();

    /** The text value of a parameter, or null when it was not sent. */
    String get(String name) {
        return fields.get(name);
    }

    /** The uploaded file of that part name, or null when none (or an empty one) was sent. */
    Upload file(String name) {
        return files.get(name);
    }

    static Form read(HttpExchange ex) throws IOException {
        Form form = new Form();
        form.addUrlEncoded(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        if (type.startsWith("multipart/form-data")) {
            form.addMultipart(body, boundary(ex.getRequestHeaders().getFirst("Content-Type")));
        } else if (body.length > 0) {
            form.addUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
        return form;
    }

    private void addUrlEncoded(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String boundary(String contentType) {
        int at = contentType.toLowerCase().indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String b = contentType.substring(at + "boundary=".length());
        int semi = b.indexOf(';');
        if (semi >= 0) {
            b = b.substring(0, semi);
        }
        b = b.trim();
        if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) {
            b = b.substring(1, b.length() - 1);
        }
        return b;
    }

    /**
     * Works on the body as ISO-8859-1 text, where one char is one byte, so part contents can be
     * turned back into the exact bytes.
     */
    private void addMultipart(byte[] body, String boundary) {
        if (boundary == null || boundary.isEmpty()) {
            return;
        }
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (s.startsWith("--", start)) {
                break; // closing delimiter
            }
            if (s.startsWith("\r\n", start)) {
                start += 2;
            }
            int next = s.indexOf("\r\n" + delim, start);
            if (next < 0) {
                break;
            }
            String part = s.substring(start, next);
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                String headers = part.substring(0, headerEnd);
                byte[] content = part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
                Matcher name = NAME.matcher(headers);
                if (name.find()) {
                    String key = utf8(name.group(1));
                    Matcher filename = FILENAME.matcher(headers);
                    if (filename.find()) {
                        if (content.length > 0) {
                            files.put(key, new Upload(utf8(filename.group(1)), content));
                        }
                    } else {
                        fields.put(key, new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next + 2;
        }
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}
