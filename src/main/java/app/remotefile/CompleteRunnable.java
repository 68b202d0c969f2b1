/*
 * Upload step check: once transferIndex reaches selectedItems.size() (e.g. index 3 with 3 items)
 * it closes progress and refreshes the remote list, otherwise it calls uploadCurrent().
 */
package app.remotefile;

public class CompleteRunnable implements Runnable {

    public final RemoteFileDialog owner;

    public CompleteRunnable(RemoteFileDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.transferIndex >= owner.selectedItems.size()) {
            owner.dismissProgress();
            owner.refreshRemoteList();
        } else {
            owner.uploadCurrent();
        }
    }
}
