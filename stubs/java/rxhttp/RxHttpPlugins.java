// Stand-in for the RxHttp library's global settings, which no registry serves: the OkHttpClient
// every request uses and the base url for relative request urls.
package rxhttp;

import okhttp3.OkHttpClient;

public final class RxHttpPlugins {
    private static volatile OkHttpClient client = new OkHttpClient();
    private static volatile String defaultDomain;

    private RxHttpPlugins() {
    }

    /** Sets the client every request uses (a plain new OkHttpClient until set). */
    public static void init(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    /** Sets the prefix for request urls that don't start with "http". */
    public static void setDefaultDomain(String baseUrl) {
        defaultDomain = baseUrl;
    }

    public static OkHttpClient getOkHttpClient() {
        return client;
    }

    public static String getDefaultDomain() {
        return defaultDomain;
    }
}
