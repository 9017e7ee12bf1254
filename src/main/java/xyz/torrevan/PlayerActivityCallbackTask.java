package xyz.torrevan;

import java.io.File;

// Runs the callback selected by id on the given target.
public final class PlayerActivityCallbackTask implements Runnable {
    public final int id;
    public final Object target;

    public PlayerActivityCallbackTask(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final void run() {
        // Ids 0 and 1 expect a PlayerActivity target, whose live channel reconnects, and any other
        // id a File. A mismatched target fails its cast only when run.
        switch (this.id) {
            case 0:
                PlayerActivity.reconnect((PlayerActivity) this.target);
                break;
            case 1:
                PlayerActivity.reconnect((PlayerActivity) this.target);
                break;
            default:
                CrashReporter.sendPendingFile((File) this.target);
                break;
        }
    }
}
