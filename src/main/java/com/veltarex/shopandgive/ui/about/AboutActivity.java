/*
 * Shows the app's version name in a label and closes when the close button is pressed, reporting
 * the screen to Firebase Analytics as it opens.
 */
package com.veltarex.shopandgive.ui.about;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.TGMApplication;

/**
 * Shows the app's name and version; close goes back.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Relies on TGMApplication having set analytics in its onCreate; the class's simple name
        // is sent as the screen class.
        TGMApplication.analytics.setCurrentScreen(this, "About", getClass().getSimpleName());

        // Stays empty when the package lookup fails, so the label is still filled, only without a
        // number.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Left empty
        }
        ((TextView) findViewById(R.id.lblVersion)).setText(getString(R.string.lbl_version, version));

        ImageButton btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
