/*
 * Exit button handler for a dialog opened by Activity_Waiting.ReportTask. It dismisses the dialog
 * and finishes the task's activity.
 */
package app.remotefile;

import android.content.DialogInterface;

import com.brariro.ezhelp.Activity_Waiting;

public class WaitingExitListener implements DialogInterface.OnClickListener {
    public final Activity_Waiting.ReportTask owner;

    public WaitingExitListener(Activity_Waiting.ReportTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        owner.activity.finish();
    }
}
