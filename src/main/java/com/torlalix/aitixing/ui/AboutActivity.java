/*
 * Shows an about screen with the installed version name prefixed by "v", the launcher icon with
 * rounded corners loaded through Glide, and a service text read from the app cache under the key
 * "service". The close icon finishes the activity. Other screens open it through the static
 * startActivity helper, which needs only the calling Activity.
 */
package com.torlalix.aitixing.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.torlalix.aitixing.App;
import com.torlalix.aitixing.R;
import com.torlalix.aitixing.utils.StatusBar;

public class AboutActivity extends BaseActivity {

    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, AboutActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBar.fitSystemBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView version = findViewById(R.id.version);
        TextView service = findViewById(R.id.service);

        ImageView actionClose = findViewById(R.id.action_close);
        actionClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 设置版本名称
        try {
            // Any exception from the package lookup is caught and ignored, so the version view
            // keeps the text it has from the layout.
            String versionName = getVersionName(AboutActivity.this);
            version.setText("v" + versionName);
        }catch (Exception e) {
        }

        // 设置Logo
        ImageView imageView = findViewById(R.id.logo);
        // The corners are rounded with a radius of 20 pixels.
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));
        Glide.with(this).load(R.mipmap.ic_launcher).apply(options).into(imageView);

        // 设置缓存中的服务说明
        String ser = App.getCache().getAsString("service");
        // When the cached value is null, the service view keeps the text it has from the layout.
        if(ser!=null) {
            service.setText(ser);
        }
    }

    /**
     * Reads versionName from the PackageInfo of this app's own package. getPackageInfo throws
     * NameNotFoundException when the package is not found, and onCreate ignores that exception.
     */
    private String getVersionName(Context context) throws Exception {
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        // getPackageName()是当前应用的包名，0表示不附加标志
        PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
        return packInfo.versionName;
    }
}
