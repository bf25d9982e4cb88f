package com.torlalix.aitixing;

import android.app.Application;
import android.content.SharedPreferences;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import rxhttp.RxHttpPlugins;

/**
 * The application: holds the small key-value cache and sets up HTTP, with the server's base URL
 * from the server_url setting and the cached api_token sent with every request.
 */
public class App extends Application {
    private static App instance;
    private static Cache cache;

    public static App getInstance() {
        return instance;
    }

    public static Cache getCache() {
        return cache;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        cache = new Cache(getSharedPreferences("cache", MODE_PRIVATE));
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            String token = cache.getAsString("api_token");
            if (token != null) {
                request = request.newBuilder().header("token", token).build();
            }
            return chain.proceed(request);
        }).build();
        RxHttpPlugins.init(client);
        RxHttpPlugins.setDefaultDomain(getString(R.string.server_url));
    }

    /**
     * Strings kept across starts.
     */
    public static class Cache {
        private final SharedPreferences preferences;

        Cache(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public void put(String key, String value) {
            preferences.edit().putString(key, value).apply();
        }

        public String getAsString(String key) {
            return preferences.getString(key, null);
        }
    }
}
