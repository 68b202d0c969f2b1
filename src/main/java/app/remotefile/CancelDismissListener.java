/*
 * Button handler that closes the prompt, clears the owner's confirmDialog, calls SetCancel(false)
 * on the remote file and then resumes with uploadCurrent().
 */
package app.remotefile;

import android.content.DialogInterface;

public class CancelDismissListener implements DialogInterface.OnClickListener {

    public final RemoteFileDialog owner;

    public CancelDismissListener(RemoteFileDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.owner.confirmDialog = null;
        this.owner.remoteFile.SetCancel(false);
        this.owner.uploadCurrent();
    }
}
