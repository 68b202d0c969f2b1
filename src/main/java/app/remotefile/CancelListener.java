/*
 * Handles the cancel button of a RemoteFileDialog confirm dialog. It dismisses the dialog, clears
 * the owner's confirmDialog, calls remoteFile.SetCancel(false) and then resumes with the owner's
 * downloadCurrent.
 */
package app.remotefile;

import android.content.DialogInterface;

public class CancelListener implements DialogInterface.OnClickListener {
    public final RemoteFileDialog owner;

    public CancelListener(RemoteFileDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        owner.confirmDialog = null;
        owner.remoteFile.SetCancel(false);
        owner.downloadCurrent();
    }
}
