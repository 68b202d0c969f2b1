package app.remotefile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.meetme.android.horizontallistview.HorizontalListView;
import com.brariro.ezhelp.Activity_Remote;
import com.brariro.ezhelp.R;
import com.brariro.lib.ZOOKViewer;

import java.util.ArrayList;

/**
 * Shows the remote PC's windows as a horizontal strip of thumbnails with a kill button on each.
 * The adapter uses the viewer's exeWinImages list itself, so a kill removes the entry from the
 * viewer's own data. The panel starts hidden and is hidden again by hide. The activity's
 * zookViewer must be set before the constructor runs.
 */
public class WindowListController {
    public Activity_Remote remote = null;
    public ZOOKViewer viewer = null;
    public View view;
    public HorizontalListView listView;

    public WindowAdapter adapter;
    public ArrayList<ZOOKViewer.ExeWinImage> windows = new ArrayList<ZOOKViewer.ExeWinImage>();

    public void hide() {
        view.setVisibility(View.GONE);
    }

    public WindowListController(Activity_Remote act, View winListView) {
        remote = act;
        viewer = remote.zookViewer;
        view = winListView;
        view.setVisibility(View.GONE);
        // Replaces the list created by the field initializer with the viewer's list object. From
        // here on, the adapter and the viewer share that one list.
        windows = viewer.exeWinImages;

        adapter = new WindowAdapter(remote, windows);
        listView = (HorizontalListView) view.findViewById(R.id.exe_window_list);
        listView.setAdapter(adapter);
    }

    public class WindowAdapter extends ArrayAdapter<ZOOKViewer.ExeWinImage> {

        public class WindowViewHolder {
            public ImageView thumbnail;
            public Button killButton;
            public ImageView icon;
        }

        /**
         * Holds the same list object as the outer windows field.
         */
        public ArrayList<ZOOKViewer.ExeWinImage> windows;

        public WindowAdapter(Context context, ArrayList<ZOOKViewer.ExeWinImage> windows) {
            super(context, R.layout.winlist_itemview, windows);
            this.windows = windows;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows never take clicks or selection. Only the kill button inside each row reacts.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With an empty list, the given convertView is returned as is, which may be null.
            if (windows.size() <= 0)
                return convertView;

            View view;
            WindowViewHolder holder;

            // New rows are inflated once and their child views are cached in a holder in the tag.
            // Recycled rows reuse the holder.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) remote.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.winlist_itemview, parent, false);
                holder = new WindowViewHolder();
                holder.killButton = (Button) view.findViewById(R.id.win_kill_btn);
                holder.thumbnail = (ImageView) view.findViewById(R.id.win_img);
                holder.icon = (ImageView) view.findViewById(R.id.win_icon);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (WindowViewHolder) convertView.getTag();
            }

            final ZOOKViewer.ExeWinImage win = windows.get(position);

            // The position is stored on the button and read back at click time, because a recycled
            // row's button is rebound to a new position on each getView.
            holder.killButton.setTag(position);
            holder.killButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    // Sends the kill by the window's id, then removes the entry from the shared
                    // list and refreshes the strip. Finally it posts an empty message with code
                    // 1330 to the activity's eventHandler.
                    viewer.SendProcessKillCmdById(windows.get(pos).id);
                    windows.remove(pos);
                    adapter.notifyDataSetChanged();
                    remote.eventHandler.sendEmptyMessage(1330);
                }
            });

            // The thumbnail shows the window's image and the small icon shows its mask bitmap.
            holder.thumbnail.setImageBitmap(win.image);
            holder.icon.setImageBitmap(win.mask);

            return view;
        }
    }
}
