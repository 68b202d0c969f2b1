/*
 * Delete step check: once transferIndex reaches selectedItems.size() it only closes progress,
 * otherwise it calls deleteCurrent() on the owner.
 */
package app.remotefile;

public class NextStepRunnable implements Runnable {

    public final RemoteFileDialog owner;

    public NextStepRunnable(RemoteFileDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.transferIndex >= owner.selectedItems.size()) {
            owner.dismissProgress();
        } else {
            owner.deleteCurrent();
        }
    }
}
