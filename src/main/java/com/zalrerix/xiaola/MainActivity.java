/*
 * Opens the Cordova web view at the app's launch page when the activity starts.
 */
package com.zalrerix.xiaola;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, which reads launchUrl from the Cordova config.
        loadUrl(launchUrl);
    }
}
