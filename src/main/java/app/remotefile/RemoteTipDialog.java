/*
 * Full-screen help dialog that pages through tip texts in a ViewPager: one page for remote OS 3
 * and two for every other system. pageCount is set before the adapter is attached and drives
 * HelpPagerAdapter, while the page-change listener keeps two indicator checkboxes in step with the
 * shown page. A separate checkbox writes showTip to the default SharedPreferences under SHOWTIP,
 * and the close button dismisses the dialog and clears activity.tipDialog.
 */
package app.remotefile;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brariro.ezhelp.Activity_Remote;
import com.brariro.ezhelp.R;
import com.brariro.lib.EzHelpLib;
import com.brariro.lib.ZOOKViewer;

public class RemoteTipDialog extends Dialog
{
    /**
     * Read by the adapter's getCount; set once, before the adapter is attached.
     */
    public int pageCount = 0;
    /**
     * Two page dots, filled in after the page listener is registered; that order is fine because
     * the listener only runs on a page change.
     */
    public CheckBox[] indicators = new CheckBox[2];

    public ViewPager helpPager;
    public HelpPagerAdapter pagerAdapter;

    public Activity_Remote activity = null;
    public EzHelpLib helper = null;
    public ZOOKViewer viewer = null;

    public RemoteTipDialog(Context context)
    {
        super(context, R.style.Full_Dialog_Style);
        setContentView(R.layout.dlg_remote_tip);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        activity = (Activity_Remote)context;
        helper = activity.ezHelpLib;
        viewer = helper.zookViewer;

        helpPager = (ViewPager)findViewById(R.id.help_pager);

        // Remote OS 3 has a single page, so its indicators are hidden below; every other system
        // has two.
        if (viewer.remoteOS == 3)
            pageCount = 1;
        else
            pageCount = 2;

        pagerAdapter = new HelpPagerAdapter();
        helpPager.setAdapter(pagerAdapter);
        helpPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // With pageCount 1 no other position occurs, and the indicator row is hidden
                // anyway.
                if (position == 0)
                {
                    indicators[0].setChecked(true);
                    indicators[1].setChecked(false);
                }
                else if (position == 1)
                {
                    indicators[0].setChecked(false);
                    indicators[1].setChecked(true);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        View layoutIndicator = findViewById(R.id.layout_indicator);

        indicators[0] = (CheckBox)findViewById(R.id.chk_indicator1);
        indicators[1] = (CheckBox)findViewById(R.id.chk_indicator2);
        // Starts with the first dot checked, to match page 0 being shown first.
        indicators[0].setChecked(true);

        layoutIndicator.setVisibility((viewer.remoteOS == 3) ? View.GONE : View.VISIBLE);

        CheckBox stopTip = (CheckBox)findViewById(R.id.chk_stop_tip);
        stopTip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                // The box's checked state is stored as showTip as it is; commit writes the
                // preference synchronously.
                helper.showTip = isChecked;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                editor.putBoolean("SHOWTIP", helper.showTip);
                editor.commit();
            }
        });
        // The listener is already attached, so if this changes the box's state it fires and writes
        // the same showTip value back to preferences.
        stopTip.setChecked(helper.showTip);

        Button btnClose = (Button)findViewById(R.id.btn_tip_close);
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
                // Clearing activity.tipDialog drops the activity's reference to this dialog.
                activity.tipDialog = null;
            }
        });
    }

    public class HelpPagerAdapter extends android.support.v4.view.PagerAdapter
    {
        @Override
        public int getCount()
        {
            return pageCount;
        }

        /**
         * Pages are keyed by the page view itself, which instantiateItem returns, so an identity
         * comparison is enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        /**
         * Each page is a RelativeLayout holding one plain tip: the Android tip for remote OS 3, the
         * two PC tips otherwise.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            RelativeLayout page = new RelativeLayout(activity);
            TextView tipText = new TextView(activity);
            if (viewer.remoteOS == 3)
                tipText.setText(R.string.remote_tip_android);
            else
                tipText.setText((position == 0) ? R.string.remote_tip_pc_1 : R.string.remote_tip_pc_2);
            page.addView(tipText);
            ((ViewPager)container).addView(page);
            // The returned page is the key that is later passed to isViewFromObject and
            // destroyItem.
            return page;
        }

        /**
         * Removes the page that instantiateItem added; the cast holds because every key is a
         * RelativeLayout.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            ((ViewPager)container).removeView((RelativeLayout)object);
        }
    }
}
