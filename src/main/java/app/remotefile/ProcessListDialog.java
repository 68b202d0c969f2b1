/*
 * The dialog lists process names in single-choice rows and sends refresh and kill commands through
 * the viewer. Tapping a row records its name in selectedProcess. Refresh clears that choice and
 * asks for a new list. Kill sends the chosen name and then clears it. Both show a spinner that
 * only closeDialog dismisses here. Back, the back key and closeDialog all clear the activity's
 * listDialog reference. The context must be an Activity_Remote.
 */
package app.remotefile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.brariro.ezhelp.Activity_Remote;
import com.brariro.ezhelp.R;
import com.brariro.lib.EzHelpLib;
import com.brariro.lib.ZOOKViewer;

import java.util.ArrayList;

//원격PC의 Active한 Process(프로세스, 창)들의 List를 보여주고 선택된 Process를 Close하는 Dialog
public class ProcessListDialog extends Dialog
{
    public Activity_Remote remote=null;
    public EzHelpLib helper=null;
    public ZOOKViewer viewer=null;

    /**
     * Set by showProgress. Dismissed and cleared only in closeDialog.
     */
    public ProgressDialog progressDialog;

    public ListView listView;
    public ArrayAdapter<String> adapter;
    /**
     * The adapter is built over this same list object. Changes to it show in the list view once
     * the adapter is notified.
     */
    public ArrayList<String> processNames=new ArrayList<String>();
    /**
     * Null until a row is tapped, and again after Kill or Refresh. Kill does nothing while it is
     * null.
     */
    public String selectedProcess=null;

    public ProcessListDialog( Context context )
    {
        super(context, R.style.Full_Dialog_Style);
        this.setContentView(R.layout.dlg_remote_process);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);


        remote = (Activity_Remote) context;
        helper = remote.ezHelpLib;
        // The viewer comes from the helper's zookViewer field, not from the activity.
        viewer = helper.zookViewer;

        listView = (ListView)findViewById(R.id.processinfo_listview);
        adapter = new ArrayAdapter<String>(context, R.layout.simple_list_item_single_choice, processNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The name is read from processNames at tap time, so the position must still be
                // valid in the list.
                selectedProcess = processNames.get(position);
            }
        });


        Button refreshButton = (Button)findViewById(R.id.processinfo_refresh_btn);
        refreshButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the checked row and the stored name before asking for a new list, so a
                // name from the old list cannot be killed after the refresh.
                listView.clearChoices();
                selectedProcess = null;
                viewer.SendProcessListCmd();
                showProgress( "", remote.getString(R.string.dlg_progress_prepare) );
            }
        });

        Button killButton = (Button)findViewById(R.id.processinfo_kill_btn);
        killButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( selectedProcess != null ) {
                    listView.clearChoices();
                    // The process is chosen by name. The selection is then cleared, so pressing
                    // Kill again does nothing until another row is tapped.
                    viewer.SendProcessKillCmdByName(selectedProcess);
                    selectedProcess = null;
                    showProgress("", remote.getString(R.string.dlg_progress_network));
                }
            }
        });

        Button backButton = (Button)findViewById(R.id.processinfo_back_btn);
        backButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
    }


    /**
     * Dismisses any progress dialog first so it is not left above a closed dialog. Then it clears
     * remote.listDialog.
     */
    public void closeDialog()
    {
        if ( progressDialog != null ) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        remote.listDialog = null;
        this.dismiss();
    }

    public void showProgress(String title, String body)
    {
        // Shows an indeterminate spinner using a Holo light dialog theme wrapped around the
        // activity. The title is empty at both call sites.
        progressDialog = ProgressDialog.show( new ContextThemeWrapper( remote, android.R.style.Theme_Holo_Light_Dialog_MinWidth ), title, body, true );
    }

    /**
     * Back also goes through closeDialog, so the spinner and remote.listDialog are cleared as with
     * the back button.
     */
    public void onBackPressed()
    {
        closeDialog();
    }
}
