/*
 * Applies a quality choice from a RemoteMenu when its confirm button is pressed. A changed
 * selectedIndex is stored in EzHelpLib and saved in shared preferences, then the viewer is told to
 * change quality and refresh the screen. The selection always ends reset to -1.
 */
package app.remotefile;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brariro.lib.EzHelpLib;

public class QualityConfirmListener implements DialogInterface.OnClickListener {
    public final RemoteMenu owner;

    public QualityConfirmListener(RemoteMenu menu) {
        owner = menu;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EzHelpLib lib = owner.lib;
        // Nothing is saved or sent when the choice equals the current index. Example: qualityIndex
        // 2 and selectedIndex 2 skip straight to the reset.
        if (lib.qualityIndex != owner.selectedIndex) {
            lib.qualityIndex = owner.selectedIndex;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(owner.activity).edit();
            editor.putInt("QUALITY_INDEX", owner.lib.qualityIndex);
            editor.commit();
            owner.viewer.SendChangeQuality(owner.selectedIndex);
            owner.viewer.SendRefreshScreenCmd(true);
        }
        // Runs on both paths, so the next menu opening starts with no choice.
        owner.selectedIndex = -1;
    }
}
