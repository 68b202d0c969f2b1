/*
 * Closes a RemoteFileDialog confirm dialog and clears the owner's confirmDialog field, leaving all
 * other owner state as it was.
 */
package app.remotefile;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnClickListener {
    public final RemoteFileDialog owner;

    public DismissListener(RemoteFileDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        owner.confirmDialog = null;
    }
}
