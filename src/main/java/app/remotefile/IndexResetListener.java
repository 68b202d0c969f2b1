/*
 * Click handler that sets the owning RemoteMenu's selectedIndex back to -1, the same value
 * QualityConfirmListener leaves after it runs.
 */
package app.remotefile;

import android.content.DialogInterface;

public class IndexResetListener implements DialogInterface.OnClickListener {
    public final RemoteMenu owner;

    public IndexResetListener(RemoteMenu menu) {
        this.owner = menu;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.selectedIndex = -1;
    }
}
