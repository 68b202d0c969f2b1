/*
 * Turns taps on three on-screen buttons into mouse events on the remote viewer. Each button's
 * touches go to its own GestureDetector. A single or double tap on the left or right button sends
 * press/release pairs at the viewer's current pointer position. A long press toggles that button's
 * held flag instead. The three held flags are shared by all listeners and change only through
 * setButtonStates, which also swaps the button backgrounds. The activity's ezHelpLib and
 * zookViewer must already be set before the constructor runs.
 */
package app.remotefile;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.brariro.ezhelp.Activity_Remote;
import com.brariro.ezhelp.R;
import com.brariro.lib.EzHelpLib;
import com.brariro.lib.ZOOKViewer;

public class MouseButtonController {

    /**
     * Gestures for the left button. A tap first clears every held flag, then sends clicks with
     * button value 1. A long press only toggles leftDown.
     */
    public class LeftGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returns true to mark the down event as handled. The button's touch listener ignores
            // the detector's result either way.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            setButtonStates(false, false, false);
            int x = viewer.GetMouseX();
            int y = viewer.GetMouseY();
            // Sends value 1 then 0 twice, at one fixed position read from the viewer, giving two
            // press/release pairs.
            viewer.SendMouseEvent(x, y, 1);
            viewer.SendMouseEvent(x, y, 0);
            viewer.SendMouseEvent(x, y, 1);
            viewer.SendMouseEvent(x, y, 0);
            // Posted after every left and right click with both arguments 0.
            viewer.postMessage(1025, 0, 0);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            setButtonStates(false, false, false);
            int x = viewer.GetMouseX();
            int y = viewer.GetMouseY();
            // A confirmed single tap sends only one 1/0 pair. It fires only after the double-tap
            // timeout passes, so it never runs as part of a double tap.
            viewer.SendMouseEvent(x, y, 1);
            viewer.SendMouseEvent(x, y, 0);
            viewer.postMessage(1025, 0, 0);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            // The toggled value is written into leftDown and then passed on, and the other two
            // flags are cleared. Example: leftDown false and rightDown true become leftDown true
            // and rightDown false. A second long press sets leftDown false again. No mouse event
            // is sent here.
            setButtonStates(leftDown = !leftDown, false, false);
        }
    }

    /**
     * Same as the left listener but sends button value 4, and its long press toggles rightDown.
     */
    public class RightGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            setButtonStates(false, false, false);
            int x = viewer.GetMouseX();
            int y = viewer.GetMouseY();
            viewer.SendMouseEvent(x, y, 4);
            viewer.SendMouseEvent(x, y, 0);
            viewer.SendMouseEvent(x, y, 4);
            viewer.SendMouseEvent(x, y, 0);
            viewer.postMessage(1025, 0, 0);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            setButtonStates(false, false, false);
            int x = viewer.GetMouseX();
            int y = viewer.GetMouseY();
            viewer.SendMouseEvent(x, y, 4);
            viewer.SendMouseEvent(x, y, 0);
            viewer.postMessage(1025, 0, 0);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            setButtonStates(false, rightDown = !rightDown, false);
        }
    }

    /**
     * Gestures for the wheel button. There are no double-tap or click events here, only changes to
     * the held flags.
     */
    public class WheelGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap only releases every held flag and sends nothing to the viewer.
            setButtonStates(false, false, false);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            // Toggles wheelDown and clears the left and right flags, as the other long presses do.
            setButtonStates(false, false, wheelDown = !wheelDown);
        }
    }

    /**
     * Taken from the activity in the constructor and not replaced afterwards.
     */
    public Activity_Remote remote = null;
    public EzHelpLib helper = null;
    public ZOOKViewer viewer = null;

    public View root;

    public Button leftButton;
    public Button rightButton;
    public Button wheelButton;

    public GestureDetector leftDetector;
    public GestureDetector rightDetector;
    public GestureDetector wheelDetector;

    /**
     * Written only by setButtonStates. At most one is true after any long press, and all are false
     * after any tap.
     */
    public boolean leftDown = false;
    public boolean rightDown = false;
    public boolean wheelDown = false;

    @SuppressLint("ClickableViewAccessibility")
    public MouseButtonController(Activity_Remote act, View mouseButtonView) {
        remote = act;
        helper = remote.ezHelpLib;
        viewer = remote.zookViewer;

        root = mouseButtonView;

        // All three buttons are found through the activity, not inside mouseButtonView.
        leftButton = (Button) remote.findViewById(R.id.btn_mouse_left);
        leftDetector = new GestureDetector(remote, new LeftGestureListener());
        leftButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                leftDetector.onTouchEvent(event);
                // Returning false lets the Button keep its own touch handling, such as its pressed
                // state. The detector still receives each event.
                return false;
            }
        });

        rightButton = (Button) remote.findViewById(R.id.btn_mouse_right);
        rightDetector = new GestureDetector(remote, new RightGestureListener());
        rightButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rightDetector.onTouchEvent(event);
                return false;
            }
        });

        wheelButton = (Button) remote.findViewById(R.id.btn_mouse_wheel);
        wheelDetector = new GestureDetector(remote, new WheelGestureListener());
        wheelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                wheelDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    /**
     * Hides the button panel. The activity's pad layout is then shown only when helper.twoWayMouse
     * is true, and hidden otherwise.
     */
    public void hide() {
        root.setVisibility(View.GONE);
        if (helper.twoWayMouse)
            remote.padLayout.show();
        else
            remote.padLayout.hide();
    }

    /**
     * Sets all three flags at once. Each button gets its down drawable while its flag is true and
     * its normal drawable otherwise, so the backgrounds always match the flags.
     */
    public void setButtonStates(boolean left, boolean right, boolean wheel) {
        leftDown = left;
        rightDown = right;
        wheelDown = wheel;
        leftButton.setBackgroundResource(leftDown ? R.drawable.i05_view_mouse_left_down : R.drawable.btn_mouse_left);
        rightButton.setBackgroundResource(rightDown ? R.drawable.i05_view_mouse_right_down : R.drawable.btn_mouse_right);
        wheelButton.setBackgroundResource(wheelDown ? R.drawable.i05_view_mouse_wheel_down : R.drawable.btn_mouse_wheel);
    }
}
