/*
 * Stub for HorizontalListView that builds the adapter's views into one scrolling row.
 */
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import app.view.HorizontalTouchForwarder;

/**
 * A small stand-in for the HorizontalListView library, with only what the app uses: it is
 * inflated from a layout, takes an adapter whose views it shows side by side in one row, rebuilds
 * that row when the adapter's data change, and scrolls the row through its public gesture
 * detector, to which a HorizontalTouchForwarder hands the touches.
 */
public class HorizontalListView extends HorizontalScrollView
{
    public GestureDetector mGestureDetector;

    protected ListAdapter mAdapter;
    protected LinearLayout mStrip;

    private final DataSetObserver mDataObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            fillStrip();
        }

        @Override
        public void onInvalidated()
        {
            fillStrip();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);

        mStrip = new LinearLayout(context);
        mStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(mStrip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                scrollBy((int)distanceX, 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                fling((int)-velocityX);
                return true;
            }
        });
        setOnTouchListener(new HorizontalTouchForwarder(this));
    }

    public void setAdapter(ListAdapter adapter)
    {
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mDataObserver);
        mAdapter = adapter;
        if (mAdapter != null)
            mAdapter.registerDataSetObserver(mDataObserver);
        fillStrip();
    }

    /**
     * The detector also follows touches that start on a child (a thumbnail's button), so a drag
     * begun there scrolls the row once this view takes the touch over.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        mGestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Builds every adapter view at once with a null convertView, unlike the library's view, which
     * lays out only visible items and reuses views scrolled out.
     */
    protected void fillStrip()
    {
        mStrip.removeAllViews();
        if (mAdapter == null)
            return;
        for (int i = 0; i < mAdapter.getCount(); i++)
            mStrip.addView(mAdapter.getView(i, null, mStrip));
    }
}
