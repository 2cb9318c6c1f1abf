/*
 * Shows the app name and the installed version name, which it looks up through the PackageManager
 * for this app's own package.
 */
package com.peldano.yuebo;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

/**
 * The personal page: the app's name and its version.
 */
public class UserActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        TextView userView = (TextView) findViewById(R.id.tv_user);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            userView.setText(getString(R.string.app_name) + "\n版本 " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Only logged; setText is skipped, so the view keeps its layout text.
            Log.e("version", "no package info: " + e);
        }
    }
}
