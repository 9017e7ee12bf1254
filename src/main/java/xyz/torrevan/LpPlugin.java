/*
 * Connects the web layer to the native player. "play" puts the item and browse JSON into
 * PlayerActivity's static pending fields, starts the activity for a result and keeps the callback
 * until onActivityResult copies the known extras back as one JSON object. "onItemChanged" keeps a
 * callback open in a static field, so emitItemChanged can push live channel changes to it later.
 * "setSecureDns" passes a boolean to SecureDns and answers at once. Only one play callback is held
 * at a time, and a second play replaces the first.
 */
package xyz.torrevan;

import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin "Lp" of the web layer: opens PlayerActivity and hands its result back, tells the web
 * layer of live channel changes, and switches SecureDns.
 */
public class LpPlugin extends CordovaPlugin {
    /**
     * Request code that onActivityResult checks to pick out the player's result.
     */
    private static final int PLAY = 1;
    // Extras that PlayerActivity.finishWithResult may put back.
    private static final String[] RESULT_EXTRAS = {
        PlayerActivity.EXTRA_INDEX, PlayerActivity.EXTRA_VARIANT_LABEL, PlayerActivity.EXTRA_FORMAT_FIXES,
        PlayerActivity.EXTRA_LIVE_MODE, PlayerActivity.EXTRA_CURRENT_ITEM, PlayerActivity.EXTRA_CREDITS_SEC,
        PlayerActivity.EXTRA_POSITION_SEC, PlayerActivity.EXTRA_DURATION_SEC};

    // The web layer's listener for item changes; static because PlayerActivity reports to it.
    private static CallbackContext itemListener;
    /**
     * The callback of the play in progress; a later play replaces it, and it is cleared once
     * answered.
     */
    private CallbackContext playCallback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returning false for any other action tells Cordova the action is unknown.
        switch (action) {
            case "play":
                play(args.getJSONObject(0), callbackContext);
                return true;
            case "onItemChanged":
                itemListener = callbackContext;
                // NO_RESULT with keepCallback leaves the web callback open without firing it, so
                // later OK results on this context still reach it.
                PluginResult pending = new PluginResult(PluginResult.Status.NO_RESULT);
                pending.setKeepCallback(true);
                callbackContext.sendPluginResult(pending);
                return true;
            case "setSecureDns":
                // getBoolean throws JSONException when the argument is missing, and that escapes
                // execute.
                SecureDns.setEnabled(cordova.getActivity(), args.getBoolean(0));
                callbackContext.success();
                return true;
            default:
                return false;
        }
    }

    private void play(JSONObject options, CallbackContext callbackContext) {
        // Items and browse data travel in static fields, not the Intent; text() keeps them as JSON
        // text, so a JSONArray arrives as its toString form.
        PlayerActivity.pendingItems = text(options, PlayerActivity.EXTRA_ITEMS);
        PlayerActivity.pendingBrowse = text(options, PlayerActivity.EXTRA_BROWSE);
        Intent intent = new Intent(cordova.getActivity(), PlayerActivity.class)
            .putExtra(PlayerActivity.EXTRA_LIVE, options.optBoolean(PlayerActivity.EXTRA_LIVE))
            .putExtra(PlayerActivity.EXTRA_INDEX, options.optInt(PlayerActivity.EXTRA_INDEX))
            .putExtra(PlayerActivity.EXTRA_ACCENT, text(options, PlayerActivity.EXTRA_ACCENT))
            .putExtra(PlayerActivity.EXTRA_LIVE_MODE, text(options, PlayerActivity.EXTRA_LIVE_MODE))
            .putExtra(PlayerActivity.EXTRA_DATA_SAVER, options.optBoolean(PlayerActivity.EXTRA_DATA_SAVER))
            .putExtra(PlayerActivity.EXTRA_SHOW_STATS, options.optBoolean(PlayerActivity.EXTRA_SHOW_STATS))
            .putExtra(PlayerActivity.EXTRA_START_SEC, options.optDouble(PlayerActivity.EXTRA_START_SEC, 0))
            .putExtra(PlayerActivity.EXTRA_CREDITS_SEC, options.optDouble(PlayerActivity.EXTRA_CREDITS_SEC, 0));
        // Stored before the start so onActivityResult can find it.
        playCallback = callbackContext;
        cordova.startActivityForResult(this, intent, PLAY);
    }

    /**
     * Null for a missing key, otherwise the value's string form: a string as it is, the number 80
     * as "80", an array as JSON text.
     */
    private static String text(JSONObject options, String key) {
        Object value = options.opt(key);
        return value == null ? null : value.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or with no waiting callback, are left alone.
        if (requestCode != PLAY || playCallback == null) return;
        JSONObject result = new JSONObject();
        // A null result Intent still yields an answer, an empty JSON object.
        Bundle extras = data != null ? data.getExtras() : null;
        for (String key : RESULT_EXTRAS) {
            try {
                // Absent keys are left out, so a result carrying only index and variant label
                // becomes {"index":1,"variantLabel":"SD"}; a value JSONObject rejects, such as a
                // NaN double, is skipped.
                if (extras != null && extras.containsKey(key)) result.put(key, extras.get(key));
            } catch (JSONException ignored) {
            }
        }
        // Answered as success whatever the result code was.
        playCallback.success(result);
        // Cleared so a later result that arrives without a new play is dropped.
        playCallback = null;
    }

    /** Sends a live channel change to the web layer's listener, if one is registered. */
    static void emitItemChanged(String raw) {
        // Read once into a local, so the null check and the send use the same listener.
        CallbackContext listener = itemListener;
        if (listener == null || raw == null) return;
        try {
            // raw must be JSON object text; anything else is dropped without a message.
            PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject(raw));
            // Kept open so each further change reaches the same listener.
            result.setKeepCallback(true);
            listener.sendPluginResult(result);
        } catch (JSONException ignored) {
        }
    }
}
