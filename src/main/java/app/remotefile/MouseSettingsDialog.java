/*
 * Full-screen dialog for changing either the mouse speed or the wheel speed, chosen by the mode
 * given at construction. A 0-100 seek bar starts at the current speed from EzHelpLib and edits a
 * working copy. OK copies that value into EzHelpLib, the remote screen and shared preferences, but
 * only when it changed. Both buttons end in closeDialog, which also clears the activity's
 * reference. The context must be an Activity_Remote.
 */
package app.remotefile;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brariro.ezhelp.Activity_Remote;
import com.brariro.ezhelp.R;
import com.brariro.lib.EzHelpLib;

public class MouseSettingsDialog extends Dialog
{
    public Activity_Remote remote=null;
    public EzHelpLib helper=null;
    public int mode=0; //0:mouse, 1:wheel
    /**
     * Working copy of the seek bar value. It is applied only when OK is pressed.
     */
    public int speed=0;

    public MouseSettingsDialog( Context context, int nMode )
    {
        super(context, R.style.Full_Dialog_Style);
        this.setContentView(R.layout.dlg_mouse_speed);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Not cancelable, so back and outside touches do nothing. Only the OK and cancel buttons
        // close it.
        setCancelable(false);

        remote = (Activity_Remote) context;
        helper = remote.ezHelpLib;

        mode = nMode;

        TextView textView = (TextView)findViewById(R.id.mouse_speed_title_text);
        // Any mode other than 0 is treated as wheel, both here and when OK is pressed.
        textView.setText((mode==0)?R.string.mouse_speed_title:R.string.wheel_speed_title);

        SeekBar seekBar = (SeekBar)findViewById(R.id.mouse_speed_bar);
        speed = (mode == 0)?helper.mouseSpeed:helper.wheelSpeed;
        // Range is 0 to 100. The stored speed is passed to setProgress unchanged, and the seek bar
        // keeps its progress within that range.
        seekBar.setMax(100);
        seekBar.setProgress(speed);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }
            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
                // Updates only the working copy. Nothing is applied while the user is dragging.
                speed = progress;
            }
        });

        Button okButton = (Button)findViewById(R.id.mouse_speed_ok_btn);
        okButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mode == 0) {
                    // Skips all writes when the value is unchanged. Example: stored mouseSpeed 40,
                    // slider left at 40, nothing is saved or sent.
                    if (speed != helper.mouseSpeed) {
                        helper.mouseSpeed = speed;
                        remote.remoteScreen.setMouseSpeed(speed);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(remote).edit();
                        editor.putInt("MOUSESPEED", helper.mouseSpeed);
                        // commit writes synchronously on the calling UI thread and stores the
                        // value under the key MOUSESPEED.
                        editor.commit();
                    }
                } else {
                    if (speed != helper.wheelSpeed) {
                        helper.wheelSpeed = speed;
                        remote.remoteScreen.setWheelSpeed(speed);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(remote).edit();
                        editor.putInt("WHEELSPEED", helper.wheelSpeed);
                        // Same as the mouse branch, stored under WHEELSPEED and sent through
                        // setWheelSpeed.
                        editor.commit();
                    }
                }
                closeDialog();
            }
        });
        // Cancel throws away the working copy, so helper and preferences keep the old speed.
        Button cancelButton = (Button)findViewById(R.id.mouse_speed_no_btn);
        cancelButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                closeDialog();
            }
        });
    }

    /**
     * Both buttons end here. This clears remote.mouseSettingsDialog before dismissing.
     */
    public void closeDialog() {
        remote.mouseSettingsDialog = null;
        this.dismiss();
    }
}
