/*
 * Turns an on-screen pad into remote mouse input sent through the activity's ZOOKViewer. Drags on
 * the pad body move the cursor relative to its current position, flings on the wheel strip scroll,
 * and the two buttons send clicks on tap and double tap. A long press on either button latches it
 * in the shared leftButtonDown/rightButtonDown flags, so later body drags carry its press code
 * until the finger lifts, which releases both. The handle button folds the pad open and closed
 * through padState, and show() always brings it back folded. Every position sent comes from the
 * viewer's current mouse position, never from absolute touch coordinates.
 */
package app.remotefile;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.brariro.ezhelp.Activity_Remote;
import com.brariro.ezhelp.R;
import com.brariro.lib.ZOOKViewer;

@SuppressLint("ClickableViewAccessibility") public class MousePad
{
    public Activity_Remote activity = null;

    public View rootView;
    public ZOOKViewer viewer = null;

    public Button openButton;
    public View padView;
    public View padBodyView;
    public View wheelView;
    public Button leftButton;
    public Button rightButton;
    public GestureDetector wheelDetector;
    public GestureDetector leftDetector;
    public GestureDetector rightDetector;

    /**
     * Latched by a long press on the matching button; while set, pad-body drags send code 1 or 4
     * instead of 0. The gesture handlers never latch both at once.
     */
    public boolean leftButtonDown = false;
    public boolean rightButtonDown = false;
    /**
     * 0 right after ACTION_DOWN and 1 once the first ACTION_MOVE has been handled; it chooses
     * between the initial position send and relative moves.
     */
    public int touchPhase = 0;
    /**
     * Index 0 is the anchor of the last applied step and index 1 the latest move position, both in
     * pad-body view coordinates.
     */
    public PointF[] touchPoints = {new PointF(), new PointF()};

    /**
     * 0 when the pad is folded away and 1 when it is open; only the handle button and show()
     * change it.
     */
    public int padState = 0;

    public MousePad(Activity_Remote activity, View rootView)
    {
        this.activity = activity;
        this.viewer = this.activity.zookViewer;
        this.rootView = rootView;

        // The listener reads padView, which is looked up further down; this works because clicks
        // only arrive after the constructor has finished.
        openButton = (Button)rootView.findViewById(R.id.btn_pad_handle);
        openButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Any value other than 0 or 1 leaves the pad unchanged.
                switch (padState)
                {
                    case 0:
                        padState = 1;
                        padView.setVisibility(View.VISIBLE);
                        openButton.setBackgroundResource(R.drawable.i05_view_pad_closebu);
                        break;
                    case 1:
                        padState = 0;
                        padView.setVisibility(View.GONE);
                        openButton.setBackgroundResource(R.drawable.i05_view_pad_openbu);
                        break;
                }
            }
        });

        padView = rootView.findViewById(R.id.pad_view);

        padBodyView = rootView.findViewById(R.id.pad_body_view);
        padBodyView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                switch (event.getActionMasked())
                {
                    // A new touch only records its anchor and restarts the phase; nothing is sent
                    // until the finger moves.
                    case MotionEvent.ACTION_DOWN:
                        touchPoints[0].x = event.getX();
                        touchPoints[0].y = event.getY();

                        touchPhase = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchPoints[1].x = event.getX();
                        touchPoints[1].y = event.getY();

                        // The first move re-sends the unchanged cursor position with the latched
                        // button code, so the remote gets the press state before any motion.
                        if (touchPhase == 0)
                        {
                            int mouseX = viewer.GetMouseX();
                            int mouseY = viewer.GetMouseY();

                            if (leftButtonDown)
                                viewer.SendMouseEvent(mouseX, mouseY, 1);
                            else if (rightButtonDown)
                                viewer.SendMouseEvent(mouseX, mouseY, 4);
                            else
                                viewer.SendMouseEvent(mouseX, mouseY, 0);

                            touchPhase = 1;
                        }
                        else if (touchPhase == 1)
                        {
                            // Motion is halved and truncated: a move of 31 px right and 11 px down
                            // gives xDiff 15 and yDiff 5. The anchor is reset to the current point
                            // after every step, so the dropped remainder is not carried over, and
                            // steps under 2 px do not move the cursor.
                            int xDiff = (int)((touchPoints[1].x - touchPoints[0].x) / 2);
                            int yDiff = (int)((touchPoints[1].y - touchPoints[0].y) / 2);

                            if (leftButtonDown)
                            {
                                int mouseX = viewer.GetMouseX() + xDiff;
                                int mouseY = viewer.GetMouseY() + yDiff;
                                viewer.SendMouseEvent(mouseX, mouseY, 1);

                                touchPoints[0].set(touchPoints[1]);
                            }
                            else if (rightButtonDown)
                            {
                                int mouseX = viewer.GetMouseX() + xDiff;
                                int mouseY = viewer.GetMouseY() + yDiff;
                                viewer.SendMouseEvent(mouseX, mouseY, 4);

                                touchPoints[0].set(touchPoints[1]);
                            }
                            else
                            {
                                int mouseX = viewer.GetMouseX() + xDiff;
                                int mouseY = viewer.GetMouseY() + yDiff;
                                // With no latched button, a target outside 0..remoteWidth-1 or
                                // 0..remoteHeight-1 is not sent, yet the anchor still advances, so
                                // that motion is discarded rather than saved up.
                                if (((mouseX >= 0) && (mouseX < viewer.remoteWidth))
                                        && ((mouseY >= 0) && (mouseY < viewer.remoteHeight)))
                                    viewer.SendMouseEvent(mouseX, mouseY, 0);
                                touchPoints[0].set(touchPoints[1]);
                            }

                            // Posted after every relative step, whichever branch ran.
                            viewer.postMessage(1025, 0, 0);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Lift or cancel sends code 0 at the current cursor position and then
                        // releases any latch, which also restores both button images.
                        int mouseX = viewer.GetMouseX();
                        int mouseY = viewer.GetMouseY();
                        viewer.SendMouseEvent(mouseX, mouseY, 0);

                        if (leftButtonDown || rightButtonDown)
                            setMouseButtons(false, false);
                        break;
                }
                // Returning true for every action, ACTION_DOWN included, keeps the following move
                // and up events coming to this listener.
                return true;
            }
        });

        wheelView = rootView.findViewById(R.id.pad_wheel_view);
        wheelDetector = new GestureDetector(this.activity, new WheelGestures());
        wheelView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The detector's own result is ignored; every touch is consumed so the detector
                // sees the whole gesture. The two button listeners below work the same way.
                wheelDetector.onTouchEvent(event);
                return true;
            }
        });

        leftButton = (Button)rootView.findViewById(R.id.btn_pad_left);
        leftDetector = new GestureDetector(this.activity, new LeftButtonGestures());
        leftButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                leftDetector.onTouchEvent(event);
                return true;
            }
        });

        rightButton = (Button)rootView.findViewById(R.id.btn_pad_right);
        rightDetector = new GestureDetector(this.activity, new RightButtonGestures());
        rightButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                rightDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Hides the whole overlay without touching padState or the latches.
     */
    public void hide()
    {
        rootView.setVisibility(View.GONE);
    }

    /**
     * This is the only method that swaps the two button images. It writes both flags first, so
     * callers pass the full desired state, e.g. (false, false) to release everything.
     */
    public void setMouseButtons(boolean left, boolean right)
    {
        leftButtonDown = left;
        rightButtonDown = right;

        if (leftButtonDown)
            leftButton.setBackgroundResource(R.drawable.i05_view_pad_mousebu1_down);
        else
            leftButton.setBackgroundResource(R.drawable.i05_view_pad_mousebu1);

        if (rightButtonDown)
            rightButton.setBackgroundResource(R.drawable.i05_view_pad_mousebu2_down);
        else
            rightButton.setBackgroundResource(R.drawable.i05_view_pad_mousebu2);
    }

    /**
     * Maps left-button gestures to code 1: a tap clicks, a double tap double-clicks and a long
     * press toggles the left latch.
     */
    public class LeftButtonGestures extends GestureDetector.SimpleOnGestureListener
    {
        public LeftButtonGestures()
        {
        }

        @Override
        public boolean onDown(MotionEvent event)
        {
            return true;
        }

        /**
         * Clears any latch, then sends two press/release pairs at the unchanged cursor position,
         * followed by the same message the drag path posts.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event)
        {
            setMouseButtons(false, false);

            int mouseX = viewer.GetMouseX();
            int mouseY = viewer.GetMouseY();

            viewer.SendMouseEvent(mouseX, mouseY, 1);
            viewer.SendMouseEvent(mouseX, mouseY, 0);
            viewer.SendMouseEvent(mouseX, mouseY, 1);
            viewer.SendMouseEvent(mouseX, mouseY, 0);
            viewer.postMessage(1025, 0, 0);

            return true;
        }

        /**
         * GestureDetector calls this only after the double-tap timeout passes without a second
         * tap, so a double tap never also produces single clicks.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event)
        {
            setMouseButtons(false, false);

            int mouseX = viewer.GetMouseX();
            int mouseY = viewer.GetMouseY();

            viewer.SendMouseEvent(mouseX, mouseY, 1);
            viewer.SendMouseEvent(mouseX, mouseY, 0);
            viewer.postMessage(1025, 0, 0);

            return true;
        }

        /**
         * Flips the left latch and always clears the right one. A long press while right is
         * latched gives left true and right false, and a second long press on left releases it.
         */
        @Override
        public void onLongPress(MotionEvent e)
        {
            super.onLongPress(e);

            leftButtonDown = !leftButtonDown;
            setMouseButtons(leftButtonDown, false);
        }
    }

    /**
     * Same gesture mapping as the left button, with code 4 in place of 1 and the right latch in
     * place of the left.
     */
    public class RightButtonGestures extends GestureDetector.SimpleOnGestureListener
    {
        public RightButtonGestures()
        {
        }

        @Override
        public boolean onDown(MotionEvent event)
        {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event)
        {
            setMouseButtons(false, false);

            int mouseX = viewer.GetMouseX();
            int mouseY = viewer.GetMouseY();

            viewer.SendMouseEvent(mouseX, mouseY, 4);
            viewer.SendMouseEvent(mouseX, mouseY, 0);
            viewer.SendMouseEvent(mouseX, mouseY, 4);
            viewer.SendMouseEvent(mouseX, mouseY, 0);
            viewer.postMessage(1025, 0, 0);

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event)
        {
            setMouseButtons(false, false);

            int mouseX = viewer.GetMouseX();
            int mouseY = viewer.GetMouseY();

            viewer.SendMouseEvent(mouseX, mouseY, 4);
            viewer.SendMouseEvent(mouseX, mouseY, 0);
            viewer.postMessage(1025, 0, 0);

            return true;
        }

        /**
         * Flips the right latch and always clears the left one.
         */
        @Override
        public void onLongPress(MotionEvent e)
        {
            super.onLongPress(e);

            rightButtonDown = !rightButtonDown;
            setMouseButtons(false, rightButtonDown);
        }
    }

    public class WheelGestures extends GestureDetector.SimpleOnGestureListener
    {
        public WheelGestures()
        {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // diff is positive when the finger moved upward: start y 200 and end y 150 give 50 and
            // a scroll up at the cursor. Flings of 10 px or less in either direction send nothing.
            float diff = e1.getY() - e2.getY();

            if (Math.abs(diff) > 10)
            {
                if (diff > 0)
                    viewer.SendScrollUp(viewer.GetMouseX(), viewer.GetMouseY());
                else
                    viewer.SendScrollDown(viewer.GetMouseX(), viewer.GetMouseY());
            }

            return true;
        }
    }

    /**
     * Each showing starts with the pad folded and the handle showing its open image, whatever
     * padState was before.
     */
    public void show()
    {
        rootView.setVisibility(View.VISIBLE);

        padState = 0;
        padView.setVisibility(View.GONE);
        openButton.setBackgroundResource(R.drawable.i05_view_pad_openbu);
    }
}
