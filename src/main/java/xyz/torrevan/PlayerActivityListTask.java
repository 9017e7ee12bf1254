/*
 * Carries a list and a text string until run, then hands both to one of two static PlayerActivity
 * methods chosen by the fixed id.
 */
package xyz.torrevan;

import java.util.ArrayList;

// Hands a loaded list to the PlayerActivity task selected by id.
public final class PlayerActivityListTask implements Runnable {
    public final int id;
    public final PlayerActivity activity;
    public final ArrayList list;
    public final String text;

    public PlayerActivityListTask(PlayerActivity playerActivity, ArrayList arrayList, String text, int id) {
        this.id = id;
        this.activity = playerActivity;
        this.list = arrayList;
        this.text = text;
    }

    @Override
    public final void run() {
        // Only id 0 shows items. Every other id, for example 1 or -1, shows categories. The list
        // and text pass on as stored, null included.
        switch (this.id) {
            case 0:
                PlayerActivity.showItems(this.activity, this.list, this.text);
                break;
            default:
                PlayerActivity.showCategories(this.activity, this.list, this.text);
                break;
        }
    }
}
