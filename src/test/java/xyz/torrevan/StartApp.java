/*
 * Drives the app once under Robolectric so playback can be inspected by hand. It reads the options
 * JSON, launches MainActivity, and lets LpPluginTest's helpers start the Lp plugin and build the
 * player Intent. PlayerActivity then runs with that Intent. Every five simulated seconds, up to
 * 20, it prints the OSD, error and stats text; it then presses Back, prints the plugin's first
 * answer and tears both activities down.
 */
package xyz.torrevan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start (not part of the test run): MainActivity launches, the Lp plugin's play
 * opens the player with the options file named by -Doptions, the run prints what the player
 * shows (OSD, error and stats line), presses Back and prints what the plugin answers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Without -Doptions, example-options.json is read from the working directory as UTF-8.
        JSONObject options = new JSONObject(new String(Files.readAllBytes(
            Paths.get(System.getProperty("options", "example-options.json"))), "UTF-8"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        LpPlugin plugin = LpPluginTest.start(main);
        System.out.println("App started; plugin Lp: " + plugin.getClass().getName());
        LpPluginTest.Answers answers = new LpPluginTest.Answers();
        Intent intent = LpPluginTest.play(main, plugin, options, answers);
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity activity = player.get();
        for (int second = 0; second <= 20 && !activity.isFinishing(); second += 5) {
            // Once osd_title can no longer be found, the line reads closed.
            System.out.println("After " + second + " s: " + (activity.findViewById(R.id.osd_title) == null ? "closed"
                : "OSD \"" + text(activity, R.id.osd_title) + "\" / \"" + text(activity, R.id.osd_subtitle)
                + "\", error \"" + text(activity, R.id.error).replace('\n', ' ') + "\", stats \""
                + text(activity, R.id.stats_text) + "\""));
            // 500 steps of 10 ms move the main looper five simulated seconds; the real 1 ms sleep
            // in each step lets work on other threads move forward meanwhile.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(1);
            }
        }
        LpPluginTest.back(main, player, intent);
        // Only the first recorded answer is printed.
        System.out.println("Back pressed; Lp answered: " + (answers.results.isEmpty() ? "nothing" : answers.results.get(0).getMessage()));
        // The player is torn down before the main activity.
        player.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /**
     * Expects the view to exist and be a TextView; it is called only after the osd_title check.
     */
    private static String text(PlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
