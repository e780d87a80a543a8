/*
 * Full-screen promotion for another app: it shows an image loaded by URL from the intent, opens
 * the store page for the package given in the intent when install is tapped, and closes on either
 * button.
 */
package com.lorrono.aesadsnetwork;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class MyInterstitialActivity extends Activity {
    private String appPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_interstitial);
        appPackage = getIntent().getStringExtra("APP_PCK");

        Glide.with(this).load(getIntent().getStringExtra("APP_URL_IMAGE"))
                .into((ImageView) findViewById(R.id.my_interstitial_image));

        findViewById(R.id.my_interstitial_install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStorePage();
                finish();
            }
        });
        findViewById(R.id.my_interstitial_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void openStorePage() {
        try {
            // Tries the market scheme first; when no app can handle it, the web store page is
            // opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
        }
    }
}
