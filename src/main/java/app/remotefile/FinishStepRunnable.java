package app.remotefile;

public class FinishStepRunnable implements Runnable {

    public final RemoteFileDialog owner;

    public FinishStepRunnable(RemoteFileDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // After the last item, progress closes and LocalScanTask starts; otherwise the current item
        // is downloaded.
        if (owner.transferIndex >= owner.selectedItems.size()) {
            owner.dismissProgress();
            owner.new LocalScanTask().execute();
        } else {
            owner.downloadCurrent();
        }
    }
}
