package xyz.torrevan;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * Launcher: hosts the web layer, whose res/xml/config.xml registers the Lp plugin.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashReporter.install(this);
        CrashReporter.sendPending(this);
        loadUrl(launchUrl);
    }
}
