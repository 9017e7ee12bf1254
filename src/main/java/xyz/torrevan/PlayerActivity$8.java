package xyz.torrevan;

import android.os.SystemClock;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;

import org.json.JSONObject;

/**
 * Player listener for one PlayerActivity. It drives the loading and error views, records which
 * source played, retries failed live playback and advances to the next item when one ends.
 */
class PlayerActivity$8 implements Player.Listener {

    final PlayerActivity this$0;

    /**
     * Used by PlayerActivityCallbackTask id 1, the delayed retry scheduled from onPlayerError.
     */
    public static void invokeErrorAction1(PlayerActivity$8 listener) { listener.retryPlayback1(); }

    /**
     * Used by PlayerActivityCallbackTask id 0, the quick reconnect scheduled from onPlayerError.
     */
    public static void invokeErrorAction0(PlayerActivity$8 listener) { listener.retryPlayback0(); }

    public PlayerActivity$8(PlayerActivity playerActivity) {
        this.this$0 = playerActivity;
    }

    private void retryPlayback0() {
        PlayerActivity.playCurrent(this.this$0);
    }

    private void retryPlayback1() {
        PlayerActivity.playCurrent(this.this$0);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // State 2 is Player.STATE_BUFFERING, so the spinner shows only while buffering and hides
        // in every other state.
        PlayerActivity.getLoadingView(this.this$0).setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        if (state == Player.STATE_READY) {
            if (!PlayerActivity.getItems(this.this$0).isEmpty()) {
                PlayerActivity playerActivity = this.this$0;
                // The source and variant that reached READY become the working ones. onPlayerError
                // compares against them to tell a failing known-good source from one that never
                // played.
                PlayerActivity.setWorkingSource(playerActivity, PlayerActivity.sourceOf(playerActivity, PlayerActivity.getItems(playerActivity).get(PlayerActivity.getCurrentIndex(this.this$0))));
                PlayerActivity playerActivity2 = this.this$0;
                PlayerActivity.setWorkingVariant(playerActivity2, PlayerActivity.getItems(playerActivity2).get(PlayerActivity.getCurrentIndex(this.this$0)).variantIndex);
                // A saved position is applied only when the item now playing is the one it was
                // saved for.
                if (PlayerActivity.getResumeIndex(this.this$0) == PlayerActivity.getCurrentIndex(this.this$0)) {
                    PlayerActivity.applyResume(this.this$0);
                }
            }
            // Reaching READY cancels the stall watchdog and resets the retry count, so the next
            // error starts again at the 1500 ms delay.
            PlayerActivity.getHandler(this.this$0).removeCallbacks(PlayerActivity.getWatchdog(this.this$0));
            PlayerActivity.setRetryCount(this.this$0, 0);
            PlayerActivity.getErrorView(this.this$0).setVisibility(View.GONE);
            // A source switch is logged only once the new source actually plays. A failed JSON
            // build loses only that entry; the switch is still cleared and the log saved.
            if (PlayerActivity.getSwitchFrom(this.this$0) != null) {
                try {
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("from", PlayerActivity.getSwitchFrom(this.this$0));
                    jSONObject.put("to", PlayerActivity.getSwitchTo(this.this$0));
                    PlayerActivity.getSwitchLog(this.this$0).put(jSONObject);
                } catch (Exception e) {
                }
                PlayerActivity.clearSwitch(this.this$0);
                PlayerActivity.saveSwitchLog(this.this$0);
            }
        }
        // Auto-advance happens only for non-live playback with a later item. With an empty list,
        // size() - 1 is -1, so nothing advances.
        if (state == Player.STATE_ENDED && !PlayerActivity.isLive(this.this$0) && PlayerActivity.getCurrentIndex(this.this$0) < PlayerActivity.getItems(this.this$0).size() - 1) {
            PlayerActivity playerActivity3 = this.this$0;
            PlayerActivity.setCurrentIndex(playerActivity3, PlayerActivity.getCurrentIndex(playerActivity3) + 1);
            PlayerActivity.playCurrent(this.this$0);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // 1002 is PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW. The player jumps back to the
        // live edge and re-prepares without using a retry.
        if (PlayerActivity.isLive(this.this$0) && error.errorCode == 1002) {
            PlayerActivity.getPlayer(this.this$0).seekToDefaultPosition();
            PlayerActivity.getPlayer(this.this$0).prepare();
            return;
        }
        boolean onWorkingSource = !PlayerActivity.getItems(this.this$0).isEmpty() && PlayerActivity.sourceOf(this.this$0, PlayerActivity.getItems(this.this$0).get(PlayerActivity.getCurrentIndex(this.this$0))).equals(PlayerActivity.getWorkingSource(this.this$0));
        // A live source that has never reached READY first tries the next variant. If none is
        // left, handling falls through to the retries below.
        if (PlayerActivity.isLive(this.this$0) && !onWorkingSource && PlayerActivity.tryNextVariant(this.this$0)) {
            return;
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // A source that has played gets at most one quick reconnect every 20000 ms, posted after
        // 300 ms, without touching the retry count.
        if (PlayerActivity.isLive(this.this$0) && onWorkingSource && PlayerActivity.isReconnectable(error) && elapsedRealtime - PlayerActivity.getLastReconnectAt(this.this$0) > 20000) {
            PlayerActivity.setLastReconnectAt(this.this$0, elapsedRealtime);
            PlayerActivity.getHandler(this.this$0).postDelayed(new PlayerActivityCallbackTask(0, this), 300L);
            return;
        }
        // The count goes up before the delay is computed, so up to 6 retries wait 1500, 3000,
        // 4500, 6000, 6000 and 6000 ms.
        if (PlayerActivity.isLive(this.this$0) && PlayerActivity.getRetryCount(this.this$0) < 6) {
            PlayerActivity.setRetryCount(this.this$0, PlayerActivity.getRetryCount(this.this$0) + 1);
            PlayerActivity.getHandler(this.this$0).postDelayed(new PlayerActivityCallbackTask(1, this), Math.min(PlayerActivity.getRetryCount(this.this$0) * 1500L, 6000L));
        } else if (PlayerActivity.isLive(this.this$0) && onWorkingSource) {
            PlayerActivity.getLoadingView(this.this$0).setVisibility(View.GONE);
            PlayerActivity.getErrorView(this.this$0).setText(PlayerActivity.describeError(this.this$0, error) + "\nTentando reconectar…");
            PlayerActivity.getErrorView(this.this$0).setVisibility(View.VISIBLE);
        } else {
            PlayerActivity.getLoadingView(this.this$0).setVisibility(View.GONE);
            PlayerActivity.getErrorView(this.this$0).setText(PlayerActivity.describeError(this.this$0, error));
            PlayerActivity.getErrorView(this.this$0).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        // The pending OSD waits for the first rendered frame and is shown at most once while it is
        // already visible.
        if (PlayerActivity.isOsdPending(this.this$0) && !PlayerActivity.isOsdShown(this.this$0)) {
            PlayerActivity.showOsd(this.this$0);
        }
    }

    @Override
    public void onTracksChanged(Tracks availableTracks) {
        Format highestFormat = null;
        Format selectedFormat = null;
        // Finds the tallest video track and the selected one. On equal heights the first track
        // seen is kept; if several are selected, the last one wins.
        for (Tracks.Group group : availableTracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_VIDEO) {
                for (int i = 0; i < group.length; i++) {
                    Format format = group.getTrackFormat(i);
                    if (highestFormat == null || format.height > highestFormat.height) {
                        highestFormat = format;
                    }
                    if (group.isTrackSelected(i)) {
                        PlayerActivity.setVideoSupport(this.this$0, group.getTrackSupport(i));
                        selectedFormat = format;
                    }
                }
            }
        }
        // With no video tracks only the format is cleared; the unselected flag and quality state
        // keep their old values.
        if (highestFormat == null) {
            PlayerActivity.setVideoFormat(this.this$0, null);
            return;
        }
        // With no selected track the tallest is reported, and the flag records that it was not
        // chosen.
        PlayerActivity.setVideoFormat(this.this$0, selectedFormat != null ? selectedFormat : highestFormat);
        PlayerActivity.setVideoUnselected(this.this$0, selectedFormat == null);
        // Any track change resets the quality choice to -1 and moves focus back to the first
        // entry.
        PlayerActivity.setQualityChoice(this.this$0, -1);
        PlayerActivity.setQualityFocus(this.this$0, 0);
    }
}
