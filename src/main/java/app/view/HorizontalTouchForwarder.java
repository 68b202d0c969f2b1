/*
 * Touch listener that passes every event on to a HorizontalListView's mGestureDetector and returns
 * that detector's result. Touches on whatever view it is attached to then drive that list's
 * gesture handling.
 */
package app.view;

import android.view.MotionEvent;
import android.view.View;

import com.meetme.android.horizontallistview.HorizontalListView;

public class HorizontalTouchForwarder
    implements android.view.View.OnTouchListener
{

    /**
     * Set once in the constructor. It must not be null, or every touch would fail.
     */
    public final HorizontalListView listView;

    public boolean onTouch(View view, MotionEvent event)
    {
        return listView.mGestureDetector.onTouchEvent(event);
    }

    public HorizontalTouchForwarder(HorizontalListView listView)
    {
        this.listView = listView;
    }
}
