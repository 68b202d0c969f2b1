/*
 * Full-screen dialog showing facts about the connected remote machine: screen size, name, OS,
 * address, whether the link is direct or relayed, how long the session has lasted and, for remote
 * OS 0, local storage use. Everything comes from the activity's EzHelpLib, its mainServer and its
 * zookViewer, read once in the constructor, except the elapsed time, which timerTask redraws every
 * second. Both the back button and the back key go through close(), which stops that timer, clears
 * activity.infoDialog and dismisses the dialog.
 */
package app.remotefile;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brariro.ezhelp.Activity_Remote;
import com.brariro.ezhelp.R;
import com.brariro.lib.EzHelpLib;
import com.brariro.lib.MainServer;
import com.brariro.lib.ZOOKViewer;

public class RemoteInfoDialog extends Dialog
{
    public Activity_Remote activity = null;
    public EzHelpLib helper = null;
    public MainServer server = null;
    public ZOOKViewer viewer = null;

    /**
     * Each tick also stamps activity.lastMessageTime with the current time, so that activity field
     * keeps changing for as long as the dialog is open.
     */
    public Runnable timerTask = new Runnable()
    {
        @Override
        public void run()
        {
            activity.lastMessageTime = System.currentTimeMillis();

            long diff = activity.lastMessageTime - activity.startTime;
            // Elapsed milliseconds are split into units: 3,725,000 gives 1 hour, 2 minutes and 5
            // seconds. Hours wrap at 24, so 25 hours shows as 1.
            int sSecond = (int)(diff / 1000) % 60;
            int sMinute = (int)((diff / (1000 * 60)) % 60);
            int sHour = (int)((diff / (1000 * 60 * 60)) % 24);

            StringBuilder buff = new StringBuilder(64);
            // Zero hours or minutes are left out but seconds always appear, so 3,605,000 prints
            // only the hour and second parts.
            if (sHour > 0)
                buff.append(sHour).append(activity.getString(R.string.zookremote_info_hour) + " ");
            if (sMinute > 0)
                buff.append(sMinute).append(activity.getString(R.string.zookremote_info_minute) + " ");
            buff.append(sSecond).append(activity.getString(R.string.zookremote_info_second));

            timeView.setText(buff.toString());
            // Re-posts itself on timeView, so the clock runs until close() removes it.
            timeView.postDelayed(this, 1000);
        }
    };

    public TextView resolutionView;
    public TextView nameView;
    public TextView osView;
    public TextView ipView;
    public TextView connectView;
    public TextView timeView;
    public ProgressBar diskProgress;
    public TextView diskUsedText;

    public RemoteInfoDialog(Context context)
    {
        super(context, R.style.Full_Dialog_Style);
        setContentView(R.layout.dlg_remote_info);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // context must be an Activity_Remote; any other context throws ClassCastException here.
        activity = (Activity_Remote)context;
        helper = activity.ezHelpLib;
        server = helper.mainServer;
        viewer = helper.zookViewer;

        resolutionView = (TextView)findViewById(R.id.zookremote_info_resolution);
        String res;
        // For remote OS 3 each side is scaled by 100 / scaleFactor with integer division, e.g. 1080
        // with scaleFactor 50 gives 2160. scaleFactor must be nonzero there.
        if (viewer.remoteOS == 3)
            res = String.format("%d x %d", (viewer.remoteWidth * 100 / viewer.scaleFactor), (viewer.remoteHeight * 100 / viewer.scaleFactor));
        else
            res = String.format("%d x %d", viewer.remoteWidth, viewer.remoteHeight);
        resolutionView.setText(res);

        TextView nameTitle = (TextView)findViewById(R.id.zookremote_info_name_title);
        // For remote OS 3 the name row is titled as a model.
        if (viewer.remoteOS == 3)
            nameTitle.setText(R.string.zookremote_info_model);
        else
            nameTitle.setText(R.string.zookremote_info_name);

        nameView = (TextView)findViewById(R.id.zookremote_info_name);
        nameView.setText(server.GetZOOKServerName());

        osView = (TextView)findViewById(R.id.zookremote_info_os);
        osView.setText(server.GetZOOKServerOS());

        ipView = (TextView)findViewById(R.id.zookremote_info_ip);
        ipView.setText(viewer.GetRemoteComputerLocalIP());

        connectView = (TextView)findViewById(R.id.zookremote_info_connect);
        // isZookServer selects the direct label; otherwise the relay label is shown.
        if (helper.isZookServer)
            connectView.setText(activity.getString(R.string.zookremote_info_direct));
        else
            connectView.setText(activity.getString(R.string.zookremote_info_relay));

        timeView = (TextView)findViewById(R.id.zookremote_info_time);
        // The first tick runs through timeView's message queue, so the time appears shortly after
        // construction rather than during it.
        timeView.post(timerTask);

        View localfileLayout = findViewById(R.id.remoteinfo_localfile_layout);
        // Local storage use is shown only for remote OS 0; other systems hide that section.
        if (viewer.remoteOS == 0)
        {
            long size = helper.getFolderSize(helper.getAppDirectory());
            diskProgress = (ProgressBar)findViewById(R.id.remoteinfo_localfile_progressbar);
            diskProgress.setMax(100);
            // Percent of the limit that maxDiskIndex picks from a three-entry table; with index 0,
            // a folder size of 256000000 gives 50. A maxDiskIndex outside 0..2 throws, and this
            // table and limits below must stay in the same order.
            diskProgress.setProgress((int)(size * 100 / new long[]{512000000L, 1024000000L, 2048000000L}[helper.maxDiskIndex]));

            String[] limits = {
                    activity.getResources().getString(R.string.setting_localfile_max_0),
                    activity.getResources().getString(R.string.setting_localfile_max_1),
                    activity.getResources().getString(R.string.setting_localfile_max_2)
            };
            diskUsedText = (TextView)findViewById(R.id.remoteinof_localfile_used_txt);
            diskUsedText.setText(helper.formatSize(size) + " / " + limits[helper.maxDiskIndex]);
        }
        else
        {
            localfileLayout.setVisibility(View.GONE);
        }

        Button btnBack = (Button)findViewById(R.id.remoteinfo_back_btn);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                close();
            }
        });
    }

    /**
     * Removing the callback first stops the repeating timer, which would otherwise keep re-posting
     * after the dialog is gone.
     */
    public void close()
    {
        timeView.removeCallbacks(timerTask);
        activity.infoDialog = null;
        dismiss();
    }

    /**
     * Routes the back key through close() so the timer is stopped here too, instead of the default
     * cancel.
     */
    @Override
    public void onBackPressed()
    {
        close();
    }
}
