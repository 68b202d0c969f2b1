/*
 * Button handler that closes the prompt and clears RemoteFileDialog2's alertDialog reference, and
 * does nothing more; no transfer step follows.
 */
package app.remotefile;

import android.content.DialogInterface;

public class ClearPendingListener implements DialogInterface.OnClickListener {

    public final RemoteFileDialog2 owner;

    public ClearPendingListener(RemoteFileDialog2 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.owner.alertDialog = null;
    }
}
