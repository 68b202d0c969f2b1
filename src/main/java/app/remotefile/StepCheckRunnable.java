/*
 * Remote delete step check: once transferIndex reaches remoteItems.size() it only closes progress,
 * otherwise it calls deleteCurrentRemoteFile() on the owner.
 */
package app.remotefile;

public class StepCheckRunnable implements Runnable {

    public final RemoteFileDialog2 owner;

    public StepCheckRunnable(RemoteFileDialog2 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.transferIndex >= owner.remoteItems.size()) {
            owner.dismissProgress();
        } else {
            owner.deleteCurrentRemoteFile();
        }
    }
}
