/*
 * Drives LpPlugin through a MainActivity started by Robolectric, with Answers capturing each
 * PluginResult the plugin sends. start pulls the plugin out of Cordova's web view, play runs the
 * "play" action and returns the Intent it fired, and back presses Back in a PlayerActivity and
 * hands its result to MainActivity as Android would, so the play callback gets answered. The tests
 * cover how options map to extras, the shape of the returned result, channel changes through the
 * kept listener, and the stored secure DNS switch.
 */
package xyz.torrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LpPluginTest {
    /**
     * Every test sets main; close tears down player only when that test built one.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<PlayerActivity> player;

    /** What the plugin sends back to the web layer. */
    static final class Answers extends CallbackContext {
        /**
         * Filled in send order, so index 0 is the first result the plugin sent.
         */
        final List<PluginResult> results = new ArrayList<>();

        Answers() {
            // With a null web view nothing could be delivered, so sendPluginResult is overridden
            // to record instead.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }
    }

    /** Starts the app as the launcher does and returns its Lp plugin. */
    static LpPlugin start(ActivityController<MainActivity> main) throws Exception {
        // appView is a non-public field of CordovaActivity, read by reflection.
        java.lang.reflect.Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        CordovaWebView appView = (CordovaWebView) field.get(main.get());
        // The test WebView never reports the page as loaded; Cordova would show an error after 20 s.
        WebView web = (WebView) appView.getView();
        shadowOf(web).getWebViewClient().onPageFinished(web, appView.getUrl());
        // Looked up by the service name "Lp"; without that registration this is null and the first
        // test's instanceof check fails.
        return (LpPlugin) appView.getPluginManager().getPlugin("Lp");
    }

    /** Runs play with the options and returns the Intent that opens the player. */
    static Intent play(ActivityController<MainActivity> main, LpPlugin plugin, JSONObject options, Answers answers) throws Exception {
        assertTrue(plugin.execute("play", new JSONArray().put(options), answers));
        // The shadow records the start for a result instead of launching it, so each test builds
        // PlayerActivity itself from this Intent.
        return shadowOf(main.get()).getNextStartedActivityForResult().intent;
    }

    /** Presses Back in the player and hands its result to the app, as Android does. */
    static void back(ActivityController<MainActivity> main, ActivityController<PlayerActivity> player, Intent intent) {
        player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Robolectric does not pass results between activities on its own; receiveResult routes
        // the player's result code and Intent to MainActivity and so to LpPlugin.onActivityResult.
        shadowOf(main.get()).receiveResult(intent, shadowOf(player.get()).getResultCode(), shadowOf(player.get()).getResultIntent());
        // Runs the posted work so the callback is answered before the assertions read it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        // The player goes first, as it was opened from main.
        if (player != null) player.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    private static JSONArray channels() throws Exception {
        return new JSONArray()
            .put(new JSONObject().put("title", "Um").put("url", "http://127.0.0.1:9/live/u/p/1.ts"))
            .put(new JSONObject().put("title", "Dois").put("url", "http://127.0.0.1:9/live/u/p/2.ts").put("variants", new JSONArray()
                .put(new JSONObject().put("label", "SD").put("url", "http://127.0.0.1:9/2-sd.ts"))
                .put(new JSONObject().put("label", "HD").put("url", "http://127.0.0.1:9/2-hd.ts"))));
    }

    @Test
    public void theStartRegistersThePluginAndInstallsTheCrashHandler() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(start(main) instanceof LpPlugin);
        // The name prefix accepts CrashReporter itself or any nested or anonymous class inside it.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(CrashReporter.class.getName()));
    }

    @Test
    public void playOpensThePlayerAndAnswersWithItsResult() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Answers answers = new Answers();
        JSONObject browse = new JSONObject().put("categories", new JSONArray());
        Intent intent = play(main, start(main), new JSONObject().put("items", channels()).put("browse", browse)
            .put("live", true).put("index", 1).put("accentColor", "#2E7DFF").put("liveMode", "realtime")
            .put("dataSaver", true).put("showStats", true).put("creditsSec", 80), answers);
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // Items and browse arrive as JSON text in static fields, equal to the toString forms of
        // what was sent.
        assertEquals(channels().toString(), PlayerActivity.pendingItems);
        assertEquals(browse.toString(), PlayerActivity.pendingBrowse);
        assertTrue(intent.getBooleanExtra(PlayerActivity.EXTRA_LIVE, false));
        assertEquals("#2E7DFF", intent.getStringExtra(PlayerActivity.EXTRA_ACCENT));
        assertEquals("realtime", intent.getStringExtra(PlayerActivity.EXTRA_LIVE_MODE));
        assertTrue(intent.getBooleanExtra(PlayerActivity.EXTRA_DATA_SAVER, false));
        assertTrue(intent.getBooleanExtra(PlayerActivity.EXTRA_SHOW_STATS, false));
        assertEquals(80, intent.getDoubleExtra(PlayerActivity.EXTRA_CREDITS_SEC, 0), 0);
        // Nothing is answered yet: the callback waits for the player's result.
        assertTrue(answers.results.isEmpty());

        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerView view = player.get().findViewById(R.id.player_view);
        // With data saver on, the player built for this Intent caps video width at 854.
        assertEquals(854, view.getPlayer().getTrackSelectionParameters().maxVideoWidth);
        back(main, player, intent);
        assertEquals(1, answers.results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), answers.results.get(0).getStatus());
        // Only index and variantLabel come back from this Back, so the other RESULT_EXTRAS are
        // absent from the JSON.
        assertEquals(new JSONObject().put("index", 1).put("variantLabel", "SD").toString(), answers.results.get(0).getMessage());
    }

    @Test
    public void aLiveChannelChangeReachesTheListener() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        LpPlugin plugin = start(main);
        Answers listener = new Answers();
        // Registering answers at once with a kept NO_RESULT, which becomes results[0].
        assertTrue(plugin.execute("onItemChanged", new JSONArray(), listener));
        Intent intent = play(main, plugin, new JSONObject().put("items", channels()).put("live", true), new Answers());
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // CHANNEL_UP from index 0 moves to channel 1, whose item JSON is sent as results[1].
        player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));

        assertEquals(2, listener.results.size());
        PluginResult change = listener.results.get(1);
        assertTrue(change.getKeepCallback());
        assertEquals(channels().getJSONObject(1).toString(), change.getMessage());
    }

    @Test
    public void setSecureDnsSwitchesSecureDns() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Answers answers = new Answers();
        // SecureDns.isEnabled reads static state, so each call's effect is visible straight after
        // it.
        start(main).execute("setSecureDns", new JSONArray().put(false), answers);
        assertFalse(SecureDns.isEnabled());
        // Passing true as the default makes this fail if the key was never written.
        assertFalse(main.get().getSharedPreferences("lp", Activity.MODE_PRIVATE).getBoolean("secureDns", true));
        start(main).execute("setSecureDns", new JSONArray().put(true), answers);
        assertTrue(SecureDns.isEnabled());
        // results[1] is the answer to the second call; each call answers success once.
        assertEquals(PluginResult.Status.OK.ordinal(), answers.results.get(1).getStatus());
    }
}
