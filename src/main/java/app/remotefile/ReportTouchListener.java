/*
 * Keeps keyboard focus on the view it is attached to: a press or a release on a view without focus
 * requests focus. Returning false leaves the gesture to the view's own handling. The ReportTask it
 * holds is never called here.
 */
package app.remotefile;

import android.view.MotionEvent;
import android.view.View;

import com.brariro.ezhelp.Activity_Waiting;

public class ReportTouchListener implements View.OnTouchListener {
    public final Activity_Waiting.ReportTask owner;

    public ReportTouchListener(Activity_Waiting.ReportTask owner) {
        this.owner = owner;
    }

    /**
     * Hands focus back to the report page on a touch, so key input reaches it; the touch itself
     * is left to the WebView.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (!v.hasFocus()) {
                    v.requestFocus();
                }
                break;
        }
        return false;
    }
}
