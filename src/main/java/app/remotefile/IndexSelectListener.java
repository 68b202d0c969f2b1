/*
 * Stores the clicked choice position, the which argument, as the RemoteMenu's selectedIndex so a
 * confirm listener such as QualityConfirmListener can read it.
 */
package app.remotefile;

import android.content.DialogInterface;

public class IndexSelectListener implements DialogInterface.OnClickListener {
    public final RemoteMenu owner;

    public IndexSelectListener(RemoteMenu menu) {
        this.owner = menu;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.selectedIndex = which;
    }
}
