/*
 * Each instance binds one activity to one of seven static PlayerActivity methods through its fixed
 * id. Every run of the same instance calls that same method.
 */
package xyz.torrevan;

// Runs the PlayerActivity task selected by id.
public final class PlayerActivityTask implements Runnable {
    public final int id;
    public final PlayerActivity activity;

    public PlayerActivityTask(PlayerActivity playerActivity, int id) {
        this.id = id;
        this.activity = playerActivity;
    }

    @Override
    public final void run() {
        // Ids 0 to 5 select the hide, refresh and stall-check methods in the order listed. Any
        // other id, for example 6 or 99, saves progress.
        switch (this.id) {
            case 0:
                PlayerActivity.hideOsd(this.activity);
                break;
            case 1:
                PlayerActivity.hideNextCard(this.activity);
                break;
            case 2:
                PlayerActivity.refreshStats(this.activity);
                break;
            case 3:
                PlayerActivity.checkStall(this.activity);
                break;
            case 4:
                PlayerActivity.hideChannelPanel(this.activity);
                break;
            case 5:
                PlayerActivity.hidePanelHint(this.activity);
                break;
            default:
                PlayerActivity.saveProgress(this.activity);
                break;
        }
    }
}
