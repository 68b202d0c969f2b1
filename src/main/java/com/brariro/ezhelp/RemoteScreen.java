/*
 * Displays the remote screen bitmap in an ImageView through a matrix and turns touches on it into
 * local pans and zooms, or into mouse and touch input sent to the remote side through viewer.
 * onTouch reads each MotionEvent, keeps the gesture in touchMode and the finger positions in
 * touchPoints, and maps view points to bitmap points with inverseMatrix. Taps are settled later by
 * delayed runnables on handler, which send the clicks and reset touchMode. transformImage applies
 * pans and zooms to displayMatrix and clamps the result, and onSizeChanged re-pins the image on
 * resize. setActivity must run before any touch, because onTouch and the runnables read activity
 * and viewer directly.
 */
package com.brariro.ezhelp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.remotefile.MouseButtonController;

import com.brariro.lib.EzHelpLib;
import com.brariro.lib.ZOOKViewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@SuppressLint("AppCompatCustomView")
public class RemoteScreen extends ImageView implements View.OnTouchListener {

    /**
     * Set together by setActivity. viewer receives the mouse, scroll and touch messages, and it
     * supplies remoteOS, remoteWidth, remoteHeight, scaleFactor and the current cursor position.
     */
    public Activity_Remote activity = null;
    public EzHelpLib ezHelpLib = null;
    public ZOOKViewer viewer = null;
    /**
     * Cursor-mode moves clamp to its width and height, moveCursorToCenter and getRemoteScreenRect
     * measure it, and saveScreenshot writes it. onSizeChanged does nothing while it is null.
     */
    public Bitmap bitmap = null;

    /**
     * The smallest displayed size allowed when zooming with remote OS 3.
     */
    public float imageWidth;
    /**
     * Read together with imageWidth as the zoom-out floor for remote OS 3. The floor applies when
     * the displayed width falls below imageWidth or the displayed height falls below this value.
     */
    public float imageHeight;
    /**
     * When true, transformImage swaps the drawable's intrinsic width and height before the
     * four-times zoom cap. The intrinsic-size floor used for other systems then sees the swapped
     * values as well.
     */
    public boolean rotated = false;

    /**
     * Maps bitmap coordinates to view coordinates. After each change it is passed to
     * setImageMatrix so the drawn image follows it.
     */
    public Matrix displayMatrix = new Matrix();
    /**
     * Maps view coordinates to bitmap coordinates for taps, drags and cursor moves. It holds the
     * inverse from the start of the latest touch event, so a change transformImage makes during
     * that event only shows up in it from the next event on.
     */
    public Matrix inverseMatrix = new Matrix();
    /**
     * Scratch array for the wheel threshold in cursor-mode moves. Index 4 is the vertical scale of
     * displayMatrix.
     */
    public float[] matrixValues = new float[9];


    /**
     * One gesture state shared by onTouch and the three tap runnables. Finished gestures return it
     * to TOUCH_NON. In both gesture branches ACTION_DOWN starts a new gesture only from that
     * state, except that the mouse branch also takes a second tap from TOUCH_ONE.
     */
    public int touchMode = TOUCH_NON;
    /**
     * TOUCH_ONE is one finger not yet past the 10 pixel slop. TOUCH_DOUBLE is a second tap inside
     * the single-tap delay. TOUCH_TWO is two fingers not yet classified. The remaining states are
     * the classified gestures.
     */
    private static final int TOUCH_NON = 0;
    private static final int TOUCH_ONE = 1;
    private static final int TOUCH_DOUBLE = 2;
    private static final int TOUCH_TWO = 3;
    private static final int TOUCH_DRAG = 5;
    private static final int TOUCH_MOVE = 6;
    private static final int TOUCH_SCROLL = 7;
    private static final int TOUCH_ZOOM = 8;

    /* mouse modes: clicks at the touched point, or drives the remote cursor */
    private static final int MODE_DIRECT = 0;
    private static final int MODE_CURSOR = 1;

    /* button states sent with mouse events */
    private static final int MOUSE_NONE = 0;
    private static final int MOUSE_LEFT = 1;
    private static final int MOUSE_RIGHT = 4;

    /**
     * Posted to viewer with zero arguments after clicks, the start of a drag and cursor moves in
     * the mouse path.
     */
    private static final int WM_SCREEN_UPDATE = 1025;

    /**
     * Both are set in setActivity. mouseSpeed multiplies finger travel, once converted to bitmap
     * units, into cursor travel. wheelSpeed scales the vertical travel needed for one scroll step.
     */
    public float mouseSpeed = 0.f;
    public float wheelSpeed = 0.f;
    /**
     * Slots 0 and 1 hold the first finger's anchor and current position. Slots 2 and 3 hold the
     * same for the second finger. Gestures measure the current position against the anchor and
     * move the anchor forward after acting.
     */
    public PointF[] touchPoints = new PointF[]{new PointF(), new PointF(), new PointF(), new PointF()};
    /**
     * Runs the single-tap, double-tap and long-press runnables on the looper of the thread that
     * built the view. removeCallbacksAndMessages(null) on it drops whichever of them is pending.
     */
    public Handler handler = new Handler();

    /**
     * Outside edit mode the view listens to its own touches and uses ScaleType.MATRIX, so
     * setImageMatrix controls placement. In a layout preview neither is set.
     */
    public RemoteScreen(Context cont, AttributeSet attrs) {
        super(cont, attrs, 0);
        if (!isInEditMode()) {
            setOnTouchListener(this);
            setScaleType(ScaleType.MATRIX);
        }
    }

    /**
     * Acts only in cursor mode. It sends a no-button event at the current remote cursor position,
     * then clears the MouseButtonController state if its left or right button shows as down, so a
     * move that ended with a button held lets it go. In direct mode it does nothing.
     */
    public void releaseButtons() {
        if(activity.mouseMode == MODE_CURSOR) {
            int MX = viewer.GetMouseX();
            int MY = viewer.GetMouseY();

            viewer.SendMouseEvent(MX, MY, MOUSE_NONE);

            MouseButtonController MC = activity.mouseLayout;
            if (MC.leftDown || MC.rightDown) {
                MC.setButtonStates(false, false, false);
            }
        }
    }

    /**
     * Returns false without acting when displayMatrix cannot be inverted. Otherwise it returns
     * true for every event, whether or not the event changed anything.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // Mapping view points back to bitmap coordinates needs the inverse. If displayMatrix is
        // singular, for example at zero scale, the event is left unconsumed. This is the only
        // place inverseMatrix is refreshed, so moveCursorToCenter and the tap runnables use the inverse
        // from the latest touch.
        if (!displayMatrix.invert(inverseMatrix)) return false;

        // Remote OS 3 with remoteFocus forwards raw touches. Remote OS 3 otherwise only pans and
        // zooms locally. Any other system turns gestures into mouse events.
        if (viewer.remoteOS == 3) {
            if (activity.remoteFocus) {
                int action = event.getAction();
                int fingers = event.getPointerCount();
                float[] src = {0, 0};
                float[] dst = {0, 0};

                /* message: action, pointer count, then index, x, y of each pointer */
                long[] message = new long[2+fingers*3];
                // getAction keeps the pointer index bits, so a second finger down is sent as 261,
                // not 5. For one finger at bitmap point (640, 360) with viewer.scaleFactor 100, the text
                // is "[0, 1, 0, 640, 360]".
                message[0] = action;
                message[1] = fingers;
                // Each pointer takes three slots after the two header slots, so pos runs 2, 5, 8
                // and the array of length 2 + 3 × fingers is filled exactly. The index sent is the
                // pointer index within this event, not the pointer id.
                for (int i = 0, pos = 2; i < fingers; i++) {
                    message[pos] = i; pos++;
                    src[0] = event.getX(i); src[1] = event.getY(i);
                    inverseMatrix.mapPoints(dst, src);
                    // Bitmap coordinates are scaled by 100 / viewer.scaleFactor and then truncated. With
                    // scaleFactor 200, x 641 becomes 320.
                    dst[0] = dst[0] * 100f / viewer.scaleFactor;
                    dst[1] = dst[1] * 100f / viewer.scaleFactor;
                    message[pos] = (int)dst[0]; pos++;
                    message[pos] = (int)dst[1]; pos++;
                }
                viewer.SendMobileTouchEvent(Arrays.toString(message));
            }

            else {
                // This branch only changes the local view. One finger pans, two fingers pinch, and
                // nothing is sent to the remote side.
                int points = event.getPointerCount();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        /* one touch, begin */
                        if (touchMode == TOUCH_NON) {
                            touchMode = TOUCH_ONE;
                            touchPoints[0].x = event.getX();
                            touchPoints[0].y = event.getY();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        /* two touches, change mode */
                        if (points == 2 && touchMode == TOUCH_ONE) {
                            touchMode = TOUCH_TWO;
                            touchPoints[2].x = event.getX(1);
                            touchPoints[2].y = event.getY(1);
                        }
                        break;
                    // Lifting any one of several fingers ends the gesture. The finger still down
                    // then does nothing until all fingers are up and a new ACTION_DOWN arrives.
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = TOUCH_NON;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // getX() without an index reads pointer 0, so touchPoints[1] follows the
                        // first finger and touchPoints[3] follows the second.
                        touchPoints[1].x = event.getX();
                        touchPoints[1].y = event.getY();
                        if (points >= 2) {
                            touchPoints[3].x = event.getX(1);
                            touchPoints[3].y = event.getY(1);
                        }
                        /* if one touch, dismiss as movement */
                        if (touchMode == TOUCH_ONE) {
                            // A 10 pixel slop on either axis separates a resting finger from a
                            // pan. A drift from (100, 100) to (105, 108) stays TOUCH_ONE, while a
                            // move to (100, 112) becomes TOUCH_MOVE.
                            if (Math.abs(touchPoints[1].x - touchPoints[0].x) > 10 || Math.abs(touchPoints[1].y - touchPoints[0].y) > 10)
                                touchMode = TOUCH_MOVE;
                        }
                        /* if two touch, dismiss as zoom */
                        else if (touchMode == TOUCH_TWO) {
                            float distance1 = distance(touchPoints[0], touchPoints[2]);
                            float distance2 = distance(touchPoints[1], touchPoints[3]);
                            // A pinch starts once the finger spacing differs by more than 10
                            // pixels from the spacing measured at the second touch-down.
                            if (Math.abs(distance2 - distance1) > 10) touchMode = TOUCH_ZOOM;
                        }
                        /* if moving, transform image */
                        else if (touchMode == TOUCH_MOVE) {
                            float moveX = touchPoints[1].x - touchPoints[0].x;
                            float moveY = touchPoints[1].y - touchPoints[0].y;
                            // Pans by the travel since the last event. Moving the anchor up to the
                            // current point keeps each step incremental, not cumulative.
                            transformImage(moveX, moveY, 0);
                            touchPoints[0].set(touchPoints[1]);
                        }
                        /* if zoom, zoom image */
                        else if (touchMode == TOUCH_ZOOM) {
                            float distance1 = distance(touchPoints[0], touchPoints[2]);
                            float distance2 = distance(touchPoints[1], touchPoints[3]);
                            // The scale is the ratio of the new spacing to the old, and the pivot
                            // is the view centre. Spacing that goes from 200 to 220 pixels gives
                            // 1.1. Both anchors then move forward, so the next event scales
                            // relative to this one.
                            float scale = distance2 / distance1;
                            transformImage(getWidth() / 2, getHeight() / 2, scale);
                            touchPoints[0].set(touchPoints[1]);
                            touchPoints[2].set(touchPoints[3]);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        touchMode = TOUCH_NON;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        touchMode = TOUCH_NON;
                        break;
                    default:
                        break;
                }
            }
        }

        else {
            // In the mouse path touchMode tells apart single taps, double taps, long presses,
            // drags, moves, two-finger scrolls and pinches. Mouse actions go through viewer, while
            // pans and pinches also move the local image.
            int points = event.getPointerCount();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // A first finger starts TOUCH_ONE and arms a right-click after 1000 ms. The
                    // long press fires only if no lift, no move past the slop and no second finger
                    // removes it first.
                    if (touchMode == TOUCH_NON) {
                        touchMode = TOUCH_ONE;
                        touchPoints[0].x = event.getX();
                        touchPoints[0].y = event.getY();
                        handler.postDelayed(longPressRunnable, 1000);
                    }
                    else if(touchMode == TOUCH_ONE){
                        touchMode = TOUCH_DOUBLE;
                        touchPoints[0].x = event.getX();
                        touchPoints[0].y = event.getY();
                        handler.removeCallbacksAndMessages(null);
                    }
                }
                break;
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // A second finger that arrives before any move past the slop removes the long
                    // press. The touch then waits to be classified as a scroll or a pinch.
                    if (points == 2 && touchMode == TOUCH_ONE) {
                        touchMode = TOUCH_TWO;
                        touchPoints[2].x = event.getX(1);
                        touchPoints[2].y = event.getY(1);
                        handler.removeCallbacksAndMessages(null);
                    }
                }
                break;
                case MotionEvent.ACTION_POINTER_UP: {
                    // Lifting one finger ends a scroll or an unclassified two-finger touch. Ending
                    // a pinch also moves the remote cursor to the centre of the visible image.
                    if (touchMode == TOUCH_TWO || touchMode == TOUCH_SCROLL) {
                        touchMode = TOUCH_NON;
                    }
                    else if (touchMode == TOUCH_ZOOM) {
                        moveCursorToCenter();
                        touchMode = TOUCH_NON;
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    touchPoints[1].x = event.getX();
                    touchPoints[1].y = event.getY();
                    if (points >= 2) {
                        touchPoints[3].x = event.getX(1);
                        touchPoints[3].y = event.getY(1);
                    }
                    /* if one touch, dismiss as movement */
                    if(touchMode == TOUCH_ONE){
                        // Past the slop the touch becomes a move and the pending long press is
                        // dropped. In cursor mode one event at the unchanged cursor position
                        // carries the button held on MouseButtonController, left before right, so
                        // the remote side has the button state before the cursor starts moving.
                        if (Math.abs(touchPoints[1].x - touchPoints[0].x) > 10 || Math.abs(touchPoints[1].y - touchPoints[0].y) > 10){
                            if (this.activity.mouseMode == MODE_CURSOR) {
                                int MX = viewer.GetMouseX();
                                int MY = viewer.GetMouseY();
                                MouseButtonController MC = activity.mouseLayout;
                                if (MC.leftDown) {
                                    viewer.SendMouseEvent(MX, MY, MOUSE_LEFT);
                                } else if (MC.rightDown) {
                                    viewer.SendMouseEvent(MX, MY, MOUSE_RIGHT);
                                } else {
                                    viewer.SendMouseEvent(MX, MY, MOUSE_NONE);
                                }
                            }
                            touchMode = TOUCH_MOVE;
                            handler.removeCallbacksAndMessages(null);
                        }
                    }
                    /* if double touch, dismiss as drag */
                    else if (touchMode == TOUCH_DOUBLE) {
                        // A double tap followed by a move becomes a drag. The left button goes
                        // down at the second tap's point in direct mode, or at the remote cursor
                        // otherwise. It is sent only when that point lies within 0..viewer.remoteWidth
                        // and 0..viewer.remoteHeight inclusive. touchMode still becomes TOUCH_DRAG when
                        // the bounds check sends nothing.
                        if (Math.abs(touchPoints[1].x - touchPoints[0].x) > 10 || Math.abs(touchPoints[1].y - touchPoints[0].y) > 10) {
                            int actionX, actionY;
                            if(this.activity.mouseMode == MODE_DIRECT) {
                                float[] src = new float[2];
                                src[0] = touchPoints[0].x; src[1] = touchPoints[0].y;
                                float[] dst = new float[2];
                                inverseMatrix.mapPoints(dst, src);
                                actionX = (int)dst[0]; actionY = (int)dst[1];
                                if (actionX >= 0 && actionX <= viewer.remoteWidth) {
                                    if (actionY >= 0 && actionY <= viewer.remoteHeight) {
                                        viewer.SendMouseEvent(actionX, actionY, MOUSE_LEFT);
                                        viewer.postMessage(WM_SCREEN_UPDATE, 0, 0);
                                    }
                                }
                            }
                            else{
                                actionX = viewer.GetMouseX();
                                actionY = viewer.GetMouseY();
                                if (actionX >= 0 && actionX <= viewer.remoteWidth) {
                                    if (actionY >= 0 && actionY <= viewer.remoteHeight) {
                                        viewer.SendMouseEvent(actionX, actionY, MOUSE_LEFT);
                                        viewer.postMessage(WM_SCREEN_UPDATE, 0, 0);
                                    }
                                }
                            }
                            touchMode = TOUCH_DRAG;
                        }
                    }
                    /* if two touch, dismiss as scroll or zoom */
                    else if (touchMode == TOUCH_TWO) {
                        // copyPoint returns its second argument's coordinates up to float
                        // rounding, so v1 and v2 are the second finger's anchor and current point.
                        // A spacing change over 10 pixels means a pinch. Otherwise that finger's
                        // vertical travel over 10 pixels means a scroll.
                        float distance1 = distance(touchPoints[0], touchPoints[2]);
                        float distance2 = distance(touchPoints[1], touchPoints[3]);
                        if (Math.abs(distance2 - distance1) > 10)
                            touchMode = TOUCH_ZOOM;
                        else {
                            PointF v1 = copyPoint(touchPoints[0], touchPoints[2]);
                            PointF v2 = copyPoint(touchPoints[1], touchPoints[3]);
                            if (Math.abs(v2.y - v1.y) > 10) {
                                // The cursor goes to the visible centre before scrolling starts,
                                // because scroll messages are sent at the cursor position.
                                moveCursorToCenter();
                                touchMode = TOUCH_SCROLL;
                            }
                        }
                    }
                    /* if moving, move the cursor or the image */
                    else if (touchMode == TOUCH_MOVE) {
                        // Travel since the last point that was acted on. In cursor mode with the
                        // wheel held, the anchor moves only when a step is sent, so slow travel
                        // adds up.
                        float moveX = touchPoints[1].x - touchPoints[0].x;
                        float moveY = touchPoints[1].y - touchPoints[0].y;

                        if (this.activity.mouseMode != MODE_DIRECT) {
                            float[] delta = new float[2];
                            delta[0] = moveX; delta[1] = moveY;
                            float[] result = new float[2];
                            // mapVectors ignores translation, so only the zoom changes the step
                            // size. At scale 2 a 30 pixel swipe is 15 bitmap units, and with
                            // mouseSpeed 1.1 the cursor moves 16 after truncation.
                            inverseMatrix.mapVectors(result, delta);
                            float x = viewer.GetMouseX();
                            int vx = (int)(x + mouseSpeed*result[0]);
                            float y = viewer.GetMouseY();
                            int vy = (int)(y + mouseSpeed*result[1]);

                            MouseButtonController MC = activity.mouseLayout;
                            // With a button held on MouseButtonController, the cursor moves with
                            // that button down. Unlike the free move below, this step does no
                            // clamping and no panning.
                            if (MC.leftDown) {
                                viewer.SendMouseEvent(vx, vy, MOUSE_LEFT);
                                touchPoints[0].set(touchPoints[1]);
                                viewer.postMessage(WM_SCREEN_UPDATE, 0, 0);
                            }
                            else if (MC.rightDown) {
                                viewer.SendMouseEvent(vx, vy, MOUSE_RIGHT);
                                touchPoints[0].set(touchPoints[1]);
                                viewer.postMessage(WM_SCREEN_UPDATE, 0, 0);
                            }
                            else if (MC.wheelDown) {
                                displayMatrix.getValues(matrixValues);
                                // matrixValues[4] is the vertical scale, so a higher zoom needs
                                // more travel for each step. With wheelSpeed 1.0 at scale 2, the
                                // finger must travel more than 20 pixels.
                                float threshold = 10*wheelSpeed*matrixValues[4];
                                if (Math.abs(moveY) > threshold) {
                                    // Downward finger travel (positive y) scrolls up and upward
                                    // travel scrolls down. Either way the scroll is sent at the
                                    // current remote cursor.
                                    if (moveY > 0)
                                        viewer.SendScrollUp(viewer.GetMouseX(), viewer.GetMouseY());
                                    else
                                        viewer.SendScrollDown(viewer.GetMouseX(), viewer.GetMouseY());
                                    touchPoints[0].set(touchPoints[1]);
                                }
                            }

                            else {
                                // The clamp includes the bitmap width and height themselves, so vx
                                // can equal getWidth() and vy can equal getHeight().
                                if(vx < 0) vx = 0;
                                else if(vx > bitmap.getWidth()) vx = bitmap.getWidth();
                                if(vy < 0) vy = 0;
                                else if(vy > bitmap.getHeight()) vy = bitmap.getHeight();

                                viewer.SendMouseEvent(vx, vy, MOUSE_NONE);
                                /* keep the cursor inside a box around the view center */
                                int minHalfLen = Math.min(getWidth() / 5, getHeight() / 5);
                                Rect rect = new Rect(getWidth() / 2 - minHalfLen, getHeight() / 2 - minHalfLen, getWidth() / 2 + minHalfLen, getHeight() / 2 + minHalfLen);
                                float[] point = {vx, vy};
                                float[] screenPoint = new float[2];
                                displayMatrix.mapPoints(screenPoint, point);
                                if (!rect.contains((int) screenPoint[0], (int) screenPoint[1])) {
                                    float moveX1 = 0, moveY1 = 0;
                                    if (screenPoint[0] < rect.left) moveX1 = rect.left - screenPoint[0];
                                    else if (screenPoint[0] > rect.right) moveX1 = rect.right - screenPoint[0];
                                    if (screenPoint[1] < rect.top) moveY1 = rect.top - screenPoint[1];
                                    else if (screenPoint[1] > rect.bottom) moveY1 = rect.bottom - screenPoint[1];
                                    transformImage(moveX1, moveY1, 0);
                                }
                                // Unlike the wheel case, the anchor moves forward on every event
                                // here, so each step uses only the latest travel.
                                touchPoints[0].set(touchPoints[1]);
                                viewer.postMessage(WM_SCREEN_UPDATE, 0, 0);
                            }

                        } else {
                                // Direct mode pans the local image instead of moving the cursor.
                                // transformImage still keeps the edges within its limits.
                                transformImage(moveX, moveY,0);
                                touchPoints[0].set(touchPoints[1]);
                        }

                    }
                    /* if drag, send drag message */
                    else if (touchMode == TOUCH_DRAG) {
                        // During a drag the cursor follows the finger with the left button held.
                        // The step is scaled the same way as a cursor move and is not clamped.
                        float dx = touchPoints[1].x- touchPoints[0].x;
                        float dy = touchPoints[1].y- touchPoints[0].y;
                        float[] delta = new float[2];
                        delta[0] = dx; delta[1] = dy;
                        float[] result = new float[2];
                        inverseMatrix.mapVectors(result, delta);
                        float x = viewer.GetMouseX();
                        int vx = (int)(x + mouseSpeed*result[0]);
                        float y = viewer.GetMouseY();
                        int vy = (int)(y + mouseSpeed*result[1]);

                        viewer.SendMouseEvent(vx, vy, MOUSE_LEFT);
                        touchPoints[0].set(touchPoints[1]);
                    }
                    /* if scroll, send scroll message */
                    else if (touchMode == TOUCH_SCROLL) {
                        // Scroll steps compare the second finger's current y with its anchor,
                        // because copyPoint returns its second argument. The threshold is 10 ×
                        // wheelSpeed × vertical scale, as in the wheel case.
                        float[] values = new float[9];
                        displayMatrix.getValues(values);
                        float anchorY = copyPoint(touchPoints[0], touchPoints[2]).y;
                        float currentY = copyPoint(touchPoints[1], touchPoints[3]).y;
                        float threshold = 10*wheelSpeed*values[4];
                        if (Math.abs(currentY - anchorY) > threshold) {
                            if (currentY - anchorY > 0)
                                viewer.SendScrollUp(viewer.GetMouseX(), viewer.GetMouseY());
                            else
                                viewer.SendScrollDown(viewer.GetMouseX(), viewer.GetMouseY());
                            // Both anchors move forward only after a step is sent, so slow travel
                            // accumulates until it crosses the threshold.
                            touchPoints[0].set(touchPoints[1]);
                            touchPoints[2].set(touchPoints[3]);
                        }
                    }
                    /* if zoom, zoom image */
                    else if (touchMode == TOUCH_ZOOM) {
                        // The pivot is the second finger's current position. The anchors then move
                        // forward, so each event applies only the change in spacing since the
                        // previous one.
                        float distance1 = distance(touchPoints[0], touchPoints[2]);
                        float distance2 = distance(touchPoints[1], touchPoints[3]);
                        float scale = distance2 / distance1;
                        PointF pivot = copyPoint(touchPoints[1], touchPoints[3]);
                        transformImage(pivot.x, pivot.y, scale);
                        touchPoints[0].set(touchPoints[1]);
                        touchPoints[2].set(touchPoints[3]);
                    }
                }
                break;
                case MotionEvent.ACTION_UP: {
                    // A lift before the long-press timer removes it and schedules a single click
                    // after 300 ms. touchMode stays at TOUCH_ONE, so a quick second touch can
                    // still become a double tap.
                    if (touchMode == TOUCH_ONE) {
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(singleTapRunnable, 300);
                    }
                    else if (touchMode == TOUCH_DOUBLE) {
                        // The second tap's lift sends the double click at once. If the finger
                        // moved past the slop before that, the gesture is already a drag and this
                        // branch is not reached.
                        handler.post(doubleTapRunnable);
                    }
                    else if (touchMode == TOUCH_MOVE) {
                        // A free move or a move with a button held ends by releasing any held
                        // buttons in cursor mode.
                        releaseButtons();
                        touchMode = TOUCH_NON;
                    }
                    else if (touchMode == TOUCH_DRAG) {
                        // The drag ends with a button-up at the cursor's current position.
                        viewer.SendMouseEvent(viewer.GetMouseX(), viewer.GetMouseY(), MOUSE_NONE);
                        touchMode = TOUCH_NON;
                    }
                }
                break;
                case MotionEvent.ACTION_CANCEL: {
                    // Only the long press is removed here. Any other runnable already posted stays
                    // pending.
                    if (touchMode == TOUCH_ONE) {
                        handler.removeCallbacks(longPressRunnable);
                        touchMode = TOUCH_NON;
                    }
                    else if (touchMode == TOUCH_DOUBLE || touchMode == TOUCH_TWO) {
                        touchMode = TOUCH_NON;
                    }
                    else if (touchMode == TOUCH_MOVE) {
                        releaseButtons();
                        touchMode = TOUCH_NON;
                    }
                    else if (touchMode == TOUCH_DRAG) {
                        viewer.SendMouseEvent(viewer.GetMouseX(), viewer.GetMouseY(), MOUSE_NONE);
                        touchMode = TOUCH_NON;
                    }
                    else if (touchMode == TOUCH_SCROLL) {
                        touchMode = TOUCH_NON;
                    }
                    else if (touchMode == TOUCH_ZOOM) {
                        // A cancelled pinch moves the cursor to the centre, as the end of a normal
                        // pinch does.
                        moveCursorToCenter();
                        touchMode = TOUCH_NON;
                    }
                }
                break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Fires 300 ms after a short tap. In direct mode the tap point is mapped through inverseMatrix
     * and clicked only if it lies within 0..remoteWidth and 0..remoteHeight inclusive. In cursor
     * mode the click goes to the remote cursor position reported by viewer. Each click is a left
     * press followed by a release at the same point.
     */
    public Runnable singleTapRunnable = new Runnable() {
        @Override
        public void run() {
            int actionX, actionY;
            if (activity.mouseMode == MODE_DIRECT) {
                float[] src = new float[2];
                src[0] = touchPoints[0].x; src[1] = touchPoints[0].y;
                float[] dst = new float[2];
                inverseMatrix.mapPoints(dst, src);
                actionX = (int)dst[0]; actionY = (int)dst[1];

                if (actionX >= 0 && actionX <= viewer.remoteWidth) {
                    if (actionY >= 0 && actionY <= viewer.remoteHeight) {
                        viewer.SendMouseEvent(actionX, actionY, MOUSE_LEFT);
                        viewer.SendMouseEvent(actionX, actionY, MOUSE_NONE);
                        viewer.postMessage(WM_SCREEN_UPDATE, 0, 0);
                    }
                }
            }else{
                actionX= viewer.GetMouseX();
                actionY = viewer.GetMouseY();

                viewer.SendMouseEvent(actionX, actionY, MOUSE_LEFT);
                viewer.SendMouseEvent(actionX, actionY, MOUSE_NONE);
                viewer.postMessage(WM_SCREEN_UPDATE, 0, 0);
            }

            touchMode = TOUCH_NON;
        }
    };

    /**
     * Posted on the second tap's lift. It sends two left press-and-release pairs at a point chosen
     * the same way as for a single tap. The point comes from touchPoints[0], which the second
     * touch-down overwrote with the second tap's position.
     */
    public Runnable doubleTapRunnable = new Runnable() {
        @Override
        public void run() {
            int actionX, actionY;
            if (activity.mouseMode == MODE_DIRECT) {
                float[] src = new float[2];
                src[0] = touchPoints[0].x; src[1] = touchPoints[0].y;
                float[] dst = new float[2];
                inverseMatrix.mapPoints(dst, src);
                actionX = (int)dst[0]; actionY = (int)dst[1];

                if (actionX >= 0 && actionX <= viewer.remoteWidth) {
                    if (actionY >= 0 && actionY <= viewer.remoteHeight) {
                        viewer.SendMouseEvent(actionX, actionY, MOUSE_LEFT);
                        viewer.SendMouseEvent(actionX, actionY, MOUSE_NONE);

                        viewer.SendMouseEvent(actionX, actionY, MOUSE_LEFT);
                        viewer.SendMouseEvent(actionX, actionY, MOUSE_NONE);
                        viewer.postMessage(WM_SCREEN_UPDATE, 0, 0);
                    }
                }
            }else{
                actionX= viewer.GetMouseX();
                actionY = viewer.GetMouseY();

                viewer.SendMouseEvent(actionX, actionY, MOUSE_LEFT);
                viewer.SendMouseEvent(actionX, actionY, MOUSE_NONE);

                viewer.SendMouseEvent(actionX, actionY, MOUSE_LEFT);
                viewer.SendMouseEvent(actionX, actionY, MOUSE_NONE);
                viewer.postMessage(WM_SCREEN_UPDATE, 0, 0);
            }

            touchMode = TOUCH_NON;
        }
    };

    /**
     * Fires 1000 ms after a touch-down that was not lifted, moved past the slop or joined by a
     * second finger. It sends a right press and release at a point chosen as for a single tap,
     * then resets touchMode, so later moves and the lift of that touch are ignored.
     */
    public Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            int actionX, actionY;
            if (activity.mouseMode == MODE_DIRECT) {
                float[] src = new float[2];
                src[0] = touchPoints[0].x; src[1] = touchPoints[0].y;
                float[] dst = new float[2];
                inverseMatrix.mapPoints(dst, src);
                actionX = (int)dst[0]; actionY = (int)dst[1];

                if (actionX >= 0 && actionX <= viewer.remoteWidth) {
                    if (actionY >= 0 && actionY <= viewer.remoteHeight) {
                        viewer.SendMouseEvent(actionX, actionY, MOUSE_RIGHT);
                        viewer.SendMouseEvent(actionX, actionY, MOUSE_NONE);
                        viewer.postMessage(WM_SCREEN_UPDATE, 0, 0);
                    }
                }
            }else{
                actionX = viewer.GetMouseX();
                actionY = viewer.GetMouseY();

                viewer.SendMouseEvent(actionX, actionY, MOUSE_RIGHT);
                viewer.SendMouseEvent(actionX, actionY, MOUSE_NONE);
                viewer.postMessage(WM_SCREEN_UPDATE, 0, 0);
            }

            touchMode = TOUCH_NON;

        }
    };


    /**
     * Returns a new point with p2's coordinates, since p1 is subtracted and then added back.
     * Callers get the second point's position up to float rounding.
     */
    public PointF copyPoint(PointF p1, PointF p2) {
        return new PointF(p2.x - p1.x + p1.x, p2.y - p1.y + p1.y);
    }

    /**
     * Euclidean distance between the two points. For example, (0, 0) and (3, 4) give 5.
     */
    public float distance(PointF p1, PointF p2) {
        return (float)Math.sqrt(Math.pow(p2.x-p1.x,2)+Math.pow(p2.y-p1.y,2));
    }

    /* scale == 0 pans by (deltaX, deltaY); otherwise zooms by scale around (deltaX, deltaY) */
    public final void transformImage(float deltaX, float deltaY, float scale) {
        // With scale 0 the delta is a pan; otherwise the call zooms about the pivot (deltaX,
        // deltaY). A trial change is made on a copy and measured against the view. A corrected
        // matrix then goes into displayMatrix and is applied. Without a drawable nothing changes.
        Drawable d = getDrawable();
        if (d == null) return;
        int width = getWidth();
        int height = getHeight();
        int intrinsicWidth = d.getIntrinsicWidth();
        int intrinsicHeight = d.getIntrinsicHeight();

        // displayRect is where the drawable sits now, and imageRect below is where the trial
        // change would put it. The corrections are measured from these two rectangles.
        RectF localRect = new RectF(0, 0, intrinsicWidth, intrinsicHeight);
        RectF displayRect = new RectF();
        displayMatrix.mapRect(displayRect, localRect);

        RectF imageRect = new RectF();
        Matrix matrix = new Matrix(displayMatrix);
        if (scale == 0) {
            matrix.postTranslate(deltaX, deltaY);
            matrix.mapRect(imageRect, localRect);

            // For example, a 1080 pixel wide view showing an image 900 wide at 100..1000 has its
            // image centre at 550. deltaX becomes 540 - 550 = -10, so the requested pan is
            // replaced by centring.
            if (viewer.remoteOS == 3) {
                // For remote OS 3, an image no wider than the view is centred. A larger image keeps the
                // requested delta unless an edge would come inside the view. Height follows the
                // same rule.
                if (imageRect.width() <= width)
                    deltaX = width / 2 - (displayRect.left + displayRect.right) / 2;
                else if (imageRect.left >= 0) deltaX = -displayRect.left;
                else if (imageRect.right < width) deltaX = width - displayRect.right;

                if (imageRect.height() <= height)
                    deltaY = height / 2 - (displayRect.top + displayRect.bottom) / 2;
                else if (imageRect.top >= 0) deltaY = -displayRect.top;
                else if (imageRect.bottom < height) deltaY = height - displayRect.bottom;
            } else {
                // Other than remote OS 3, the image is pinned left and top whenever it fits or would
                // leave a gap there.
                if (imageRect.left > 0) deltaX = -displayRect.left;
                else if (imageRect.width() <= width) deltaX = -displayRect.left;
                else if (imageRect.right < width) deltaX = width - displayRect.right;
                if (imageRect.top > 0) deltaY = -displayRect.top;
                else if (imageRect.height() <= height) deltaY = -displayRect.top;
                else if (imageRect.bottom < height) deltaY = height - displayRect.bottom;
            }

            // The trial is discarded, and only the corrected delta is applied to the current
            // matrix.
            matrix.set(displayMatrix);
            matrix.postTranslate(deltaX, deltaY);
        }
        else {
            // The trial scale gives imageRect for the cap and floor tests below. The matrix is
            // rebuilt after those tests.
            matrix.postScale(scale, scale, deltaX, deltaY);
            matrix.mapRect(imageRect, localRect);

            if (rotated) {
                int tmp = intrinsicWidth;
                intrinsicWidth = intrinsicHeight;
                intrinsicHeight = tmp;
            }

            // The cap keeps the displayed image within four times the intrinsic size on each axis.
            // With intrinsic 1280 by 720, a current size of 4000 by 2250 and a trial width of
            // 5500, scale becomes min(5120 / 4000, 2880 / 2250) = 1.28, which brings the width to
            // 5120.
            if (imageRect.width() > (float) intrinsicWidth*4 ||
                imageRect.height() > (float) intrinsicHeight*4) {
                scale = Math.min(
                        (float) (intrinsicWidth * 4) / displayRect.width(),
                        (float) (intrinsicHeight * 4) / displayRect.height()
                );
            }

            if (viewer.remoteOS == 3) {
                matrix.set(displayMatrix);

                // The lower limit for remote OS 3 is the fit size. The test uses imageRect from the
                // trial scale, and when it applies it overrides any cap set above.
                if (imageRect.width() < imageWidth || imageRect.height() < imageHeight) {
                    // This is the scale that brings the current size back to the floor on the
                    // tighter axis. From 900 by 506 with a floor of 1080 by 608, min(1.2, 1.2016)
                    // gives 1.2.
                    scale = Math.min(imageWidth / displayRect.width(), imageHeight / displayRect.height());
                }
                // The scale is applied about the pivot, and the translation below then centres or
                // edge-pins the result. The pivot point can therefore move out from under the
                // fingers.
                matrix.postScale(scale, scale, deltaX, deltaY);
                matrix.mapRect(imageRect, localRect);

                // These are the same rules as in the pan branch, measured on the scaled imageRect.
                // When the image covers the view and no edge gap opens, no shift is added.
                if (imageRect.width() <= width)
                    deltaX = width / 2 - (imageRect.left + imageRect.right) / 2;
                else if (imageRect.left >= 0) deltaX = -imageRect.left;
                else if (imageRect.right < width) deltaX = width - imageRect.right;
                else deltaX = 0;

                if (imageRect.height() <= height)
                    deltaY = height / 2 - (imageRect.top + imageRect.bottom) / 2;
                else if (imageRect.top >= 0) deltaY = -imageRect.top;
                else if (imageRect.bottom < height) deltaY = height - imageRect.bottom;
                else deltaY = 0;

                matrix.postTranslate(deltaX, deltaY);
            } else {
                matrix.set(displayMatrix);

                // Other than remote OS 3, the image is never shown smaller than its intrinsic size.
                if (imageRect.width() < intrinsicWidth || imageRect.height() < intrinsicHeight) {
                    // intrinsicWidth and intrinsicHeight are the swapped values when rotated is
                    // set. An image 1280 wide currently shown 1000 wide gets a scale of 1.28 on
                    // that axis.
                    scale = Math.min(
                            intrinsicWidth / displayRect.width(),
                            intrinsicHeight / displayRect.height()
                    );
                }
                matrix.postScale(scale, scale, deltaX, deltaY);
                matrix.mapRect(imageRect, localRect);

                // Other than remote OS 3, the left and top edges are pinned whenever they would show a
                // gap or the image fits.
                if (imageRect.left >= 0) deltaX = -imageRect.left;
                else if(imageRect.width() <= width) deltaX = -imageRect.left;
                else if(imageRect.right < width) deltaX = width - imageRect.right;
                else deltaX = 0;
                if (imageRect.top >= 0) deltaY = -imageRect.top;
                else if(imageRect.height() <= height) deltaY = -imageRect.top;
                else if(imageRect.bottom < height) deltaY = height - imageRect.bottom;
                else deltaY = 0;
                matrix.postTranslate(deltaX, deltaY);
            }
        }

        // Writing to displayMatrix only at this point leaves it unchanged on the early return
        // above. setImageMatrix makes the view draw with the new matrix.
        displayMatrix.set(matrix);
        setImageMatrix(displayMatrix);
    }

    /**
     * Writes bitmap as a JPEG at quality 75 into ezHelpLib.getAppDirectory(), named
     * yyyy_MM_dd_HH_mm_ss.jpg from the local clock. It returns true once compress and close
     * finish, and false after a printed IOException. Two calls within the same second use the same
     * name.
     */
    public boolean saveScreenshot() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        String filename = format.format(new Date());

        File file = new File(ezHelpLib.getAppDirectory(), filename + ".jpg");
        OutputStream fOut = null;
        try {
            file.createNewFile();
            fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
            fOut.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Sends the cursor, with no button, to the bitmap point under the middle of the visible image
     * area, then posts an update to viewer.
     */
    public void moveCursorToCenter() {
        float[] values = new float[9];
        displayMatrix.getValues(values);
        int width = getWidth();
        int height = getHeight();

        RectF localRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF imageRect = new RectF();
        Matrix matrix = new Matrix(displayMatrix);
        matrix.mapRect(imageRect, localRect);

        int imgWidth = (int)imageRect.width();
        int imgHeight = (int)imageRect.height();

        // On each axis the target is the view centre when the image covers the view. Otherwise it
        // is half the image's displayed size, measured from the view's left or top edge. For a
        // 1080 wide view showing an image 800 wide, x is 400.
        float x = (imgWidth >= width) ? width / 2 : imgWidth / 2;
        float y = (imgHeight >= height) ? height / 2 : imgHeight / 2;

        float[] src = new float[2]; src[0] = x; src[1] = y;
        float[] dst = new float[2];
        // Uses the inverse from the latest touch event. Every call in this class comes from within
        // onTouch, after that refresh.
        inverseMatrix.mapPoints(dst, src);
        viewer.SendMouseEvent((int)dst[0], (int)dst[1], MOUSE_NONE);
        viewer.postMessage(WM_SCREEN_UPDATE, 0, 0);
    }

    /**
     * Returns the part of the bitmap visible in the view, using the scale at values[0] and
     * values[4] and the translation at values[2] and values[5]. At scale 2 and translation -400, x
     * is 200. A 1080 wide view spans 540 units, which is trimmed to 440 when the bitmap is 640
     * wide, giving left 200 and right 640.
     */
    public Rect getRemoteScreenRect() {
        float[] values = new float[9];
        displayMatrix.getValues(values);
        int x = (int) (-values[2] / values[0]);
        int y = (int) (-values[5] / values[4]);
        int imagewidth = (int) (getMeasuredWidth() / values[0]);
        if(x + imagewidth > bitmap.getWidth()) imagewidth = bitmap.getWidth() - x;
        int imageheight = (int) (getMeasuredHeight() / values[4]);
        if(y + imageheight > bitmap.getHeight()) imageheight = bitmap.getHeight() - y;
        return new Rect(x, y, x + imagewidth, y + imageheight);
    }

    /**
     * Keeps the current zoom and only translates. With a bitmap present, the matrix is reapplied
     * even when it is not changed.
     */
    @Override
    public void onSizeChanged(int nW, int nH, int oW, int oH) {
        super.onSizeChanged(nW, nH, oW, oH);
        if (bitmap == null) return;
        if (viewer.remoteOS != 3) {
            RectF viewRect = new RectF(0, 0, (float)nW, (float)nH);
            RectF bitmapRect = new RectF(0, 0, (float)bitmap.getWidth(), (float)bitmap.getHeight());

            // Current bounds of the bitmap on screen.
            RectF currentBitmapRect = new RectF();
            displayMatrix.mapRect(currentBitmapRect, bitmapRect);
            // For example, a bitmap 1500 wide at left -600 in a view that grows to 1000 wide ends
            // at 900. deltaX becomes 100, so the right edge meets the view edge.
            float deltaX = 0, deltaY = 0;
            // Other than remote OS 3, a resize re-pins the bitmap. The left edge goes to 0 when the
            // bitmap fits or leaves a gap on the left, and the right edge goes to the view edge
            // when a gap opens on the right. The vertical axis is handled the same way. Remote OS 3
            // leaves the matrix unchanged.
            if (currentBitmapRect.left > 0 || currentBitmapRect.width() <= viewRect.width()) {
                deltaX = -currentBitmapRect.left;
            } else if (currentBitmapRect.left + currentBitmapRect.width() < viewRect.width()) {
                deltaX = viewRect.width() - (currentBitmapRect.left + currentBitmapRect.width());
            }

            if (currentBitmapRect.top > 0 || currentBitmapRect.height() <= viewRect.height()) {
                deltaY = -currentBitmapRect.top;
            } else if (currentBitmapRect.top + currentBitmapRect.height() < viewRect.height()) {
                deltaY = viewRect.height() - (currentBitmapRect.top + currentBitmapRect.height());
            }
            displayMatrix.postTranslate(deltaX, deltaY);
        }
        setImageMatrix(displayMatrix);
    }

    /**
     * Links the view to the activity's library and viewer and derives both speeds from the library
     * settings.
     */
    public void setActivity(Activity_Remote activity) {
        this.activity = activity;
        this.ezHelpLib = activity.ezHelpLib;
        this.viewer = activity.zookViewer;
        int mouse = ezHelpLib.mouseSpeed;
        // The mapping is quadratic in the setting: 0 gives 0.3, and 50 gives 0.05 + 0.75 + 0.3 =
        // 1.1.
        mouseSpeed = 0.001f*mouse + 0.0003f*mouse*mouse + 0.3f;
        int wheel = ezHelpLib.wheelSpeed;
        // The mapping is linear in the setting: 50 gives 1.0 and 100 gives 1.5.
        wheelSpeed = 0.5f + wheel/100.f;
    }

    public void setMouseSpeed(int speed) {
        int mouse = ezHelpLib.mouseSpeed;
        mouseSpeed = 0.001f*mouse + 0.0003f*mouse*mouse + 0.3f;
    }

    /**
     * A setting of 0 gives 0.5 and 100 gives 1.5. The result scales the travel needed for each
     * scroll step in onTouch.
     */
    public void setWheelSpeed(int speed) {
        wheelSpeed = 0.5f + speed/100.f;
    }
}
