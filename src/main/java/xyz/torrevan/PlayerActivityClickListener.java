/*
 * Nine PlayerActivity click handlers share this one View.OnClickListener class. The id is fixed at
 * construction, so a given instance always runs the same handler. Each click passes the stored
 * activity and the clicked view to a static PlayerActivity method.
 */
package xyz.torrevan;

import android.view.View;

// Forwards a click to the PlayerActivity handler selected by id.
public final class PlayerActivityClickListener implements View.OnClickListener {
    public final int id;
    public final PlayerActivity activity;

    /**
     * The arguments come as activity then id, while the fields are assigned id first.
     */
    public PlayerActivityClickListener(PlayerActivity playerActivity, int id) {
        this.id = id;
        this.activity = playerActivity;
    }

    @Override
    public final void onClick(View view) {
        // Ids 0 to 7 each map to one handler. Any other id, such as 8, 42 or -1, falls to
        // onErrorClick instead of failing.
        switch (this.id) {
            case 0:
                PlayerActivity.onBackClick(this.activity, view);
                break;
            case 1:
                PlayerActivity.onChannelsClick(this.activity, view);
                break;
            case 2:
                PlayerActivity.onModeClick(this.activity, view);
                break;
            case 3:
                PlayerActivity.onNextPlayClick(this.activity, view);
                break;
            case 4:
                PlayerActivity.onNextCancelClick(this.activity, view);
                break;
            case 5:
                PlayerActivity.onStatsClick(this.activity, view);
                break;
            case 6:
                PlayerActivity.onOsdClick(this.activity, view);
                break;
            case 7:
                PlayerActivity.onPanelClick(this.activity, view);
                break;
            default:
                PlayerActivity.onErrorClick(this.activity, view);
                break;
        }
    }
}
