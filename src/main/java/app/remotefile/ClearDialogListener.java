/*
 * Button handler that only closes the prompt and clears the owner's confirmDialog, dropping its
 * reference to the closed dialog; no transfer step follows.
 */
package app.remotefile;

import android.content.DialogInterface;

public class ClearDialogListener implements DialogInterface.OnClickListener {

    public final RemoteFileDialog owner;

    public ClearDialogListener(RemoteFileDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.owner.confirmDialog = null;
    }
}
