/*
 * Receives a launch intent that carries a link, logs the link and passes it to Main as that
 * activity's data, then closes itself at once. If the intent or its data is absent, it closes
 * without starting anything.
 */
package com.veltarex.shopandgive;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.veltarex.shopandgive.ui.Main;
import com.veltarex.shopandgive.util.Logger;

public class ParseDeepLinkActivity extends Activity
{

    private static final String logTag = ParseDeepLinkActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Logger.d(logTag, "Setting Deep Link Parser Created");

        Intent intent = getIntent();
        getCallingActivity();

        // Both the intent and its data URI are required. Without either there is nothing to
        // forward, so the activity ends here.
        if (intent == null || intent.getData() == null)
        {
            Logger.d(logTag, "Finishing Deep Link Parser as Intent is null");
            finish();
            return;
        }

        Uri uri = getIntent().getData();
        if (uri != null)
        {
            Logger.d(logTag, "Deep Intent is " + uri.toString());
        }
        else
        {
            Logger.d(logTag, "Deep Intent is null");
        }

        Logger.d(logTag, "Attempting to open deep link");
        openDeepLink(intent.getData());

        // Finishing after startActivity keeps this parser off the back stack, so Back from Main
        // does not return here.
        finish();
    }

    /**
     * Main is started with the link as its data and handles it once resumed.
     */
    private void openDeepLink(Uri link)
    {
        Logger.d(logTag, "Setting deep link to " + link + " and starting main");

        Intent openLink = new Intent(this, Main.class);
        openLink.setData(link);
        startActivity(openLink);
    }
}
