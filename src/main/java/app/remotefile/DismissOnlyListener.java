/*
 * Button handler that only closes the prompt and clears RemoteFileDialog2's alertDialog reference;
 * no transfer step follows it.
 */
package app.remotefile;

import android.content.DialogInterface;

public class DismissOnlyListener implements DialogInterface.OnClickListener {

    public final RemoteFileDialog2 owner;

    public DismissOnlyListener(RemoteFileDialog2 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.owner.alertDialog = null;
    }
}
