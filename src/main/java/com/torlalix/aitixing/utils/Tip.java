package com.torlalix.aitixing.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torlalix.aitixing.App;

/**
 * A toast that may be asked for from any thread; it is shown on the main thread. A null message,
 * as from an error that carries none, shows nothing: a toast without text throws.
 */
public class Tip {

    public static void show(String message) {
        if (message == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT).show());
    }
}
