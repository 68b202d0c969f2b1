/*
 * Button handler that closes the prompt, clears RemoteFileDialog2's alertDialog reference and then
 * starts downloadCurrentFile(), in that order.
 */
package app.remotefile;

import android.content.DialogInterface;

public class ConfirmClearListener implements DialogInterface.OnClickListener {

    public final RemoteFileDialog2 owner;

    public ConfirmClearListener(RemoteFileDialog2 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.owner.alertDialog = null;
        this.owner.downloadCurrentFile();
    }
}
