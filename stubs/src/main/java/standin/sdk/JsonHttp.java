package standin.sdk;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in helper (stubs/, see README "Stand-in product servers"): the one JSON call that the
 * client SDK stand-ins make. It goes through HttpURLConnection, so HTTPS uses the JVM's default
 * trust and host-name checks (what auth.CertUtil sets).
 */
public final class JsonHttp {
    /** Maps JSON onto the model classes' fields; names the models do not know are skipped. */
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonHttp() {
    }

    /**
     * Sends body (when not null) as JSON and reads the answer as type (nothing when type is null).
     * A status other than 2xx throws an IOException naming the status.
     */
    public static <T> T call(String method, String url, Map<String, String> headers, Object body, Class<T> type)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        for (Map.Entry<String, String> h : headers.entrySet()) {
            c.setRequestProperty(h.getKey(), h.getValue());
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(MAPPER.writeValueAsBytes(body));
            }
        }
        int status = c.getResponseCode();
        if (status / 100 != 2) {
            InputStream err = c.getErrorStream();
            String text = err == null ? "" : IOUtils.toString(err, StandardCharsets.UTF_8);
            throw new IOException(method + " " + url + " returned HTTP " + status + " " + text);
        }
        try (InputStream in = c.getInputStream()) {
            byte[] bytes = IOUtils.toByteArray(in);
            return type == null || bytes.length == 0 ? null : MAPPER.readValue(bytes, type);
        }
    }
}
