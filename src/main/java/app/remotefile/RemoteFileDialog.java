/*
 * Full-screen dialog that shows files on a remote computer next to the files in the app's own
 * directory, and copies or deletes selected files through a RemoteFile session. onConnectResult
 * opens the session and starts a LocalScanTask; onFileStreamingStart then asks for the first
 * remote listing, and RemoteListTask turns a listing string into rows. pathStack holds the remote
 * folders with homePath, the drive list, at its base. Downloads, uploads and remote deletes build
 * their paths from the top of pathStack. They share selectedItems and transferIndex and handle one
 * item per call, while cancelled and RemoteFile.SetCancel stop a run.
 */
package app.remotefile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brariro.ezhelp.Activity_Remote;
import com.brariro.ezhelp.R;
import com.brariro.lib.EzHelpLib;
import com.brariro.lib.MainServer;
import com.brariro.lib.RemoteFile;
import com.brariro.lib.ZOOKViewer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.StringTokenizer;

public class RemoteFileDialog extends Dialog
{
	/**
	 * Context passed to the constructor, cast there; closeDialog clears its fileTransferDialog
	 * reference.
	 */
	public Activity_Remote activity = null;
	public EzHelpLib helper = null;
	public MainServer server = null;
	public ZOOKViewer zookViewer = null;
	public RemoteFile remoteFile = null;
	public ListView remoteListView;
	public ProgressBar remoteProgress;
	public ArrayList<FileItem> remoteItems = new ArrayList<FileItem>();
	public RemoteFileAdapter remoteAdapter;
	public ListView localListView;
	public ProgressBar localProgress;
	public ArrayList<FileItem> localItems = new ArrayList<FileItem>();
	public LocalFileAdapter localAdapter;
	/**
	 * Direction of the last remote request: -1 to the parent, 1 into a shortcut, drive or folder,
	 * 0 a reload of the top of pathStack.
	 */
	public int navMode = 0;
	/**
	 * Folder last requested from the remote side; when it equals homePath, GetDrive is sent
	 * instead of a folder listing.
	 */
	public String currentPath = "";
	/**
	 * Resource string used as the root marker; while it is the top of pathStack, the remote list
	 * shows drives and shortcuts and uploads are refused.
	 */
	public String homePath;
	/**
	 * Filled by RemoteListTask from the DESKTOP entry of a root listing, and used when that
	 * shortcut row is tapped.
	 */
	public String desktopPath;
	public String documentPath;
	/**
	 * Rows picked when a transfer or delete starts; transferIndex points at the one being handled.
	 */
	public ArrayList<FileItem> selectedItems = new ArrayList<FileItem>();
	public int transferIndex;
	/**
	 * Set by closeDialog and the progress Cancel button; DeleteTask checks it before each file.
	 */
	public boolean cancelled;
	public AlertDialog confirmDialog = null;
	public ProgressDialog progressDialog = null;
	/**
	 * Byte limit for the app directory, chosen from helper.maxDiskIndex in the constructor.
	 */
	public long storageQuota = 0;
	/**
	 * Remote folders from the root down; starts with homePath as its only entry.
	 */
	public ArrayList<String> pathStack;
	
	public RemoteFileDialog(Context context)
	{
		// The context must be an Activity_Remote, or the cast below throws ClassCastException;
		// remoteFile stays null until onConnectResult.
		super(context,R.style.Full_Dialog_Style);
		setContentView(R.layout.dlg_remote_file);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		activity = (Activity_Remote)context;
		helper = activity.ezHelpLib;
		server = helper.mainServer;
		zookViewer = helper.zookViewer;
		// Index 1 gives 1073741824 bytes, 2 gives 2147483648, and any other value gives 536870912.
		switch(helper.maxDiskIndex){
		case 1:
			storageQuota = 1024 * 1024 * 1024L;
			break;
		case 2:
			// Every factor is long here because 2048*1024*1024 is 2^31, one past the int range.
			storageQuota = 2048L * 1024L * 1024L;
			break;
		default:
			storageQuota = 512 * 1024 * 1024L;
			break;
		}
		homePath = activity.getString(R.string.remote_file_desktop_home);
		pathStack = new ArrayList<String>();
		pathStack.add(homePath);
		// Remote file list UI
		remoteAdapter = new RemoteFileAdapter(activity,remoteItems);
		remoteListView = (ListView)findViewById(R.id.remotefile_listview);
		remoteListView.setAdapter(remoteAdapter);
		remoteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The row type picks the target folder; file rows (type 5 and up) never reach
				// here, because isEnabled returns false for them.
				FileItem item = remoteItems.get(position);
				switch(item.type){
				case 0:
					// Parent row: the entry below the top of pathStack. RemoteListTask adds ".."
					// only when the top is not homePath, so with homePath kept at index 0 there
					// are at least two entries.
					currentPath = pathStack.get(pathStack.size() - 2);
					navMode = -1;
					break;
				case 1:
					currentPath = desktopPath;
					navMode = 1;
					break;
				case 2:
					currentPath = documentPath;
					navMode = 1;
					break;
				case 3:
					// Drive rows carry the drive name with its backslashes removed, for example
					// "C:".
					currentPath = item.name;
					navMode = 1;
					break;
				case 4:
					navMode = 1;
					// Folder path is the top of pathStack joined with a backslash, for example
					// "C:" and "Users" give "C:\Users".
					currentPath = pathStack.get(pathStack.size() - 1) + "\\" + item.name;
					break;
				}
				if(currentPath.equals(homePath)){
					remoteFile.GetDrive();
				}else{
					try {
						// Remote paths go out as EUC-KR bytes.
						remoteFile.GetCurrentFilesInFolder(currentPath.getBytes("EUC-KR"));
					} catch (UnsupportedEncodingException e) {
					}
				}
				// The list stays disabled until RemoteListTask.onPostExecute re-enables it, which
				// blocks a second tap while a listing is pending.
				remoteProgress.setVisibility(View.VISIBLE);
				remoteListView.setEnabled(false);
			}
		});
		// Assigned after the click listener, which is fine because that listener only reads it
		// when a row is tapped.
		remoteProgress = (ProgressBar)findViewById(R.id.remotefile_progressbar);
		remoteProgress.setVisibility(View.GONE);
		// Local File UI
		localAdapter = new LocalFileAdapter(activity,localItems);
		localListView = (ListView)findViewById(R.id.localfile_listview);
		localListView.setAdapter(localAdapter);
		localProgress = (ProgressBar)findViewById(R.id.localfile_progressbar);
		localProgress.setVisibility(View.GONE);
		// Remote -> Phone
		Button btn_ptom = (Button)findViewById(R.id.remotefile_ptom_btn);
		btn_ptom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				selectedItems.clear();
				for(FileItem item:remoteItems){
					if(item.selected){
						selectedItems.add(item);
					}
				}
				if(selectedItems.size() <= 0){
					Toast.makeText(activity, activity.getString(R.string.remote_file_transfer_no_select), Toast.LENGTH_SHORT).show();
				}else{
					transferIndex = 0;
					cancelled = false;
					// Check File Size
					long total = 0;
					for(FileItem item:selectedItems){
						total += item.size;
					}
					String errorMessage = null;
					if(total > 20 * 1024 * 1024L){	// File Size Must be Samller than 20Mb
						errorMessage = activity.getString(R.string.remote_file_size_is_too_big);
					}else if(Math.min(helper.getAvailableStorage(), storageQuota - helper.getFolderSize(helper.getAppDirectory())) < total){
						errorMessage = activity.getString(R.string.remote_file_storage_is_full);
					}
					if(errorMessage != null){
						showMessage(errorMessage,false);
					}else{
						AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
						builder.setTitle(R.string.dlg_title_recv);
						builder.setMessage(R.string.remote_file_transfer_to_local);
						builder.setCancelable(false);
						builder.setPositiveButton(activity.getString(R.string.dlg_btn_yes), new CancelListener(RemoteFileDialog.this));
						builder.setNegativeButton(R.string.dlg_btn_no, new DismissListener(RemoteFileDialog.this));
						// Kept in confirmDialog so closeDialog can dismiss the prompt.
						confirmDialog = builder.show();
					}
				}
			}	
		});
		// Phone To Remote
		Button btn_mtop = (Button)findViewById(R.id.remotefile_mtop_btn);
		btn_mtop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				selectedItems.clear();
				for(FileItem item:localItems){
					if(item.selected){
						selectedItems.add(item);
					}
				}
				if(selectedItems.size() <= 0){
					Toast.makeText(activity, activity.getString(R.string.remote_file_transfer_no_select), Toast.LENGTH_SHORT).show();
				}else{
					transferIndex = 0;
					cancelled = false;
					long total = 0;
					for(FileItem item:selectedItems){
						total += item.size;
					}
					String errorMessage = null;
					if(total > 20 * 1024 * 1024L){	// File Size Must be Samller than 20Mb
						errorMessage = activity.getString(R.string.remote_file_size_is_too_big);
					}else if(pathStack.get(pathStack.size() - 1).equals(homePath)){
						errorMessage = activity.getString(R.string.remote_file_cant_transfer_location);
					}
					if(errorMessage != null){
						showMessage(errorMessage,false);
					}else{
						AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
						builder.setTitle(R.string.dlg_title_send);
						builder.setMessage(R.string.remote_file_transfer_to_mycom);
						builder.setCancelable(false);
						builder.setPositiveButton(activity.getString(R.string.dlg_btn_yes), new CancelDismissListener(RemoteFileDialog.this));
						builder.setNegativeButton(R.string.dlg_btn_no, new ClearDialogListener(RemoteFileDialog.this));
						confirmDialog = builder.show();
					}
				}
			}
			
		});
		Button btn_back = (Button)findViewById(R.id.remotefile_back_btn);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeDialog();
			}
		});
	}
	
	/**
	 * Empty, so the back key leaves the dialog open; leaving goes through the back button and
	 * closeDialog, which also ends the remote session.
	 */
	@Override
	public void onBackPressed(){
		
	}
	
	/**
	 * Sets cancelled first so a running DeleteTask stops at its next file. It then dismisses
	 * prompts and progress, stops and frees the session, and turns off streaming in the viewer.
	 * The null check lets it run before any session exists.
	 */
	public void closeDialog(){
		cancelled = true;
		if(confirmDialog != null){
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		dismissProgress();
		if(remoteFile != null){
			remoteFile.Stop();
			remoteFile.Free();
			remoteFile = null;
		}
		zookViewer.RemoteFileStreamingSetting(false);
		dismiss();
		activity.fileTransferDialog = null;
	}
	
	/**
	 * "ERR_VERSION" gets its own message and every other code gets the server access failure. Both
	 * are shown with closeDialog true, so OK closes the whole dialog.
	 */
	public void showConnectError(String errCode){
		dismissProgress();
		String msg = null;
		if(errCode.equals("ERR_VERSION")){
			msg = activity.getString(R.string.remote_file_version_fail);
		}else{
			msg = activity.getString(R.string.remote_file_server_access_fail);
		}
		showMessage(msg,true);
	}
	
	/**
	 * Status text of message 1634, after Start. An error code ("ERR_VERSION" and the like) goes to
	 * showConnectError; any other status starts the first listing, the drives on top of pathStack.
	 */
	public void onFileStreamingStart(String status){
		if(status.startsWith("ERR")){
			showConnectError(status);
		}else{
			refreshRemoteList();
		}
	}
	
	/**
	 * The extension is the text after the last dot, compared without case: "Photo.JPG" gives 11
	 * and "a.tar.gz" gives 12. With no dot, lastIndexOf returns -1, so the whole name is compared,
	 * and "README" gives 12.
	 */
	public int getFileType(String name){
		int type = 12;
		String ext = name.substring(name.lastIndexOf(".") + 1, name.length());
		if(ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("wav") || ext.equalsIgnoreCase("aiff")){
			type = 10;
		}else if(ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("avi") || ext.equalsIgnoreCase("mov")){
			type = 9;
		}else if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("gif")|| ext.equalsIgnoreCase("png")|| ext.equalsIgnoreCase("bmp")){
			type = 11;
		}else if(ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx") || ext.equalsIgnoreCase("hwp")|| ext.equalsIgnoreCase("pdf")){
			type = 5;
		}else if(ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx")){
			type = 6;
		}else if(ext.equalsIgnoreCase("txt")){
			type = 7;
		}else if(ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx")){
			type = 8;
		}
		return type;
	}
	/**
	 * One row in either list; selected mirrors the row's checkbox, and size is in bytes.
	 */
	public class FileItem
	{
		// 0 parent, 1 desktop, 2 documents, 3 drive, 4 folder, 5..12 file kinds (12 = other)
		public int type;
		public String name;
		public long size;
		public long date;
		public boolean selected;
	}
	
	/**
	 * Divides by 1024 until the value drops below 1024, up to GB: 500 gives "500Bytes", 1536 gives
	 * "1.5KB" and 3221225472 gives "3.0GB".
	 */
	public String formatSize(long fileSize){
		String rtn = null;
		float size = (float)fileSize;
		if(size < 1024){
			rtn = String.format(Locale.US,"%1.0fBytes", size);
		}else{
			size = size / 1024;
			if(size < 1024){
				rtn = String.format(Locale.US,"%1.1fKB", size);
			}else{
				size = size / 1024;
				if(size < 1024){
					rtn = String.format(Locale.US,"%1.1fMB", size);
				}else{
					size = size / 1024;
					rtn = String.format(Locale.US,"%1.1fGB", size);
				}
			}
		}
		return rtn;
	}

	/**
	 * Child views of one row, cached in the row's tag so recycled rows skip findViewById.
	 */
	public class ViewHolder
	{
		public Button deleteBtn;
		public ImageView iconView;
		public CheckBox checkBox;
		public TextView titleView;
	}
	// Phone Folder Adapter
	public class LocalFileAdapter extends ArrayAdapter<FileItem>
	{
		public ArrayList<FileItem> items;
		public LocalFileAdapter(Context context,ArrayList<FileItem> list){
			super(context,R.layout.filelist_itemview,list);
			items = list;
		}
		
		/**
		 * Only parent, shortcut, drive and folder rows (types 0 to 4) can be clicked. Local rows
		 * all come from getFileType (5 to 12), so none of them can be clicked, and they are picked
		 * by checkbox only.
		 */
		@Override
		public boolean isEnabled(int position){
			FileItem item = items.get(position);
			if(item.type < 5)
				return true;
			return false;
		}
		
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View view, ViewGroup parent){
			// With an empty list, the recycled view, possibly null, is returned untouched.
			if(items.size() <= 0)
				return view;
			ViewHolder holder;
			if(view == null){
				LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.filelist_itemview, parent,false);
				holder = new ViewHolder();
				holder.deleteBtn = (Button)view.findViewById(R.id.filelist_delete_btn);
				holder.checkBox = (CheckBox)view.findViewById(R.id.filelist_item_check);
				holder.iconView = (ImageView)view.findViewById(R.id.filelist_item_icon);
				holder.titleView = (TextView)view.findViewById(R.id.filelist_item_title);
				view.setTag(holder);
			}else{
				holder = (ViewHolder)view.getTag();
			}
			final FileItem item = items.get(position);
			// The position is stored on the button because the holder is reused, and the listener
			// reads the tag at click time.
			holder.deleteBtn.setTag(position);
			holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View button) {
					int pos = (Integer)button.getTag();
					FileItem item = items.get(pos);
					selectedItems.clear();
					selectedItems.add(item);
					transferIndex = 0;
					cancelled = false;
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
					builder.setTitle(R.string.dlg_title_delete);
					builder.setMessage(R.string.remote_file_delete_warning);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.dlg_btn_delete, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							confirmDialog = null;
							// Deletes the chosen file from the app directory on a background
							// thread.
							new DeleteTask().execute();
						}
					});
					builder.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							confirmDialog = null;
						}
					});
					confirmDialog = builder.show();
				}
				
			});
			holder.iconView.setVisibility(View.VISIBLE);
			switch(item.type){
			case 9:
				holder.iconView.setBackgroundResource(R.drawable.i02_file_icon_avi);
				break;
			case 11:
				holder.iconView.setBackgroundResource(R.drawable.i02_file_icon_jpg);
				break;
			case 10:
				holder.iconView.setBackgroundResource(R.drawable.i02_file_icon_mp3);
				break;
			case 5:
				holder.iconView.setBackgroundResource(R.drawable.i02_file_icon_doc);
				break;
			case 6:
				holder.iconView.setBackgroundResource(R.drawable.i02_file_icon_ppt);
				break;
			case 7:
				holder.iconView.setBackgroundResource(R.drawable.i02_file_icon_txt);
				break;
			case 8:
				holder.iconView.setBackgroundResource(R.drawable.i02_file_icon_xlsx);
				break;
			case 12:
				holder.iconView.setBackgroundResource(R.drawable.i02_file_icon_base);
				break;
			}
			// A checked row shows its delete button in place of the type icon.
			if(item.selected){
				holder.deleteBtn.setVisibility(View.VISIBLE);
				holder.iconView.setVisibility(View.GONE);
			}else{
				holder.deleteBtn.setVisibility(View.GONE);
				holder.iconView.setVisibility(View.VISIBLE);
			}
			holder.titleView.setText(item.name);
			// The tag is updated before setChecked. If a listener from an earlier binding fires,
			// it writes this item's own value back to this same item.
			holder.checkBox.setTag(position);
			if(item.selected != holder.checkBox.isChecked())
				holder.checkBox.setChecked(item.selected);
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            int index = (Integer)buttonView.getTag();
		            FileItem file = localItems.get(index);
		            file.selected = isChecked;
		            // Redraws so the delete button and icon swap for the new state.
		            localAdapter.notifyDataSetChanged();
		        }
		    });
			return view;
		}
	}
	// Remote File Adapter
	public class RemoteFileAdapter extends ArrayAdapter<FileItem>
	{
		public ArrayList<FileItem> items;
		public RemoteFileAdapter(Context context,ArrayList<FileItem> list){
			super(context,R.layout.filelist_itemview,list);
			items = list;
		}
		
		@Override
		public boolean isEnabled(int position){
			FileItem item = items.get(position);
			if(item.type < 5)
				return true;
			return false;
		}
		
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View view, ViewGroup parent){
			if(items.size() <= 0)
				return view;
			ViewHolder holder;
			if(view == null){
				LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.filelist_itemview, parent,false);
				holder = new ViewHolder();
				holder.deleteBtn = (Button)view.findViewById(R.id.filelist_delete_btn);
				holder.iconView = (ImageView)view.findViewById(R.id.filelist_item_icon);
				holder.titleView = (TextView)view.findViewById(R.id.filelist_item_title);
				holder.checkBox = (CheckBox)view.findViewById(R.id.filelist_item_check);
				view.setTag(holder);
			}else{
				holder = (ViewHolder)view.getTag();
			}
			FileItem item = items.get(position);
			// Only file rows (default branch) get a checkbox and delete button; parent, drive and
			// folder rows hide them.
			switch(item.type){
			case 0:
				holder.deleteBtn.setVisibility(View.INVISIBLE);
				holder.iconView.setVisibility(View.INVISIBLE);
				holder.titleView.setText(item.name);
				holder.checkBox.setVisibility(View.GONE);
				break;
			case 3:
				holder.deleteBtn.setVisibility(View.INVISIBLE);
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setBackgroundResource(R.drawable.file_icon_cdrive);
				holder.titleView.setText(item.name);
				holder.checkBox.setVisibility(View.GONE);
				break;
			case 1:
			case 2:
			case 4:
				holder.deleteBtn.setVisibility(View.INVISIBLE);
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setBackgroundResource(R.drawable.file_icon_folder);
				holder.titleView.setText(item.name);
				holder.checkBox.setVisibility(View.GONE);
				break;
			default:
				holder.deleteBtn.setVisibility(View.VISIBLE);
				holder.deleteBtn.setTag(position);
				holder.deleteBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View button) {
						int pos = (Integer)button.getTag();
						FileItem item = items.get(pos);
						selectedItems.clear();
						selectedItems.add(item);
						transferIndex = 0;
						cancelled = false;
						AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
						builder.setTitle(R.string.dlg_title_delete);
						builder.setMessage(R.string.remote_file_delete_warning);
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.dlg_btn_delete, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								confirmDialog = null;
								// Asks the remote side to delete selectedItems[0] from the current
								// folder.
								deleteCurrent();
							}
						});
						builder.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								confirmDialog = null;
							}
						});
						confirmDialog = builder.show();
					}
					
				});
				holder.iconView.setVisibility(View.VISIBLE);
				switch(item.type){
				case 9:
					holder.iconView.setBackgroundResource(R.drawable.i02_file_icon_avi);
					break;
				case 11:
					holder.iconView.setBackgroundResource(R.drawable.i02_file_icon_jpg);
					break;
				case 10:
					holder.iconView.setBackgroundResource(R.drawable.i02_file_icon_mp3);
					break;
				case 5:
					holder.iconView.setBackgroundResource(R.drawable.i02_file_icon_doc);
					break;
				case 6:
					holder.iconView.setBackgroundResource(R.drawable.i02_file_icon_ppt);
					break;
				case 7:
					holder.iconView.setBackgroundResource(R.drawable.i02_file_icon_txt);
					break;
				case 8:
					holder.iconView.setBackgroundResource(R.drawable.i02_file_icon_xlsx);
					break;
				case 12:
					holder.iconView.setBackgroundResource(R.drawable.i02_file_icon_base);
					break;
				}
				if(item.selected){
					holder.deleteBtn.setVisibility(View.VISIBLE);
					holder.iconView.setVisibility(View.GONE);
				}else{
					holder.deleteBtn.setVisibility(View.GONE);
					holder.iconView.setVisibility(View.VISIBLE);
				}
				holder.titleView.setVisibility(View.VISIBLE);
				holder.titleView.setText(item.name);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setTag(position);
				if(item.selected != holder.checkBox.isChecked())
					holder.checkBox.setChecked(item.selected);
				holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			            int index = (Integer)buttonView.getTag();
			            FileItem file = remoteItems.get(index);
			            file.selected = isChecked;
			            remoteAdapter.notifyDataSetChanged();
			        }
			    });
			}
			return view;
		}
	}
	
	public class DeleteTask extends AsyncTask<Void, Integer,Void>
	{
		public ArrayList<FileItem> deletedItems = new ArrayList<FileItem>();
	
		@SuppressLint("DefaultLocale")
		@Override
		public void onPreExecute()
		{
			// selectedItems must not be empty. showProgress calls remoteFile.SetCancel, so a
			// session must already exist.
			String currentMsg = String.format("%s(%d/%d)", selectedItems.get(0).name, 1, selectedItems.size()) + "\n" + activity.getString(R.string.remote_file_delete_msg);
			showProgress(currentMsg);
		}

		@Override
		public Void doInBackground(Void... params)
		{
			File appDir = helper.getAppDirectory();
			for(int i = 0; i < selectedItems.size(); i++){
				if(cancelled)
					break;
				FileItem item = selectedItems.get(i);
				// Files are found by name directly under the app directory; if delete returns
				// false, the item stays listed.
				File file = new File(appDir,item.name);
				if (file.delete())
					deletedItems.add(item);
				publishProgress(i);
				try
				{
					// Pauses 500 ms between files, so the progress dialog shows each step.
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			return null;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onProgressUpdate(Integer... values)
		{
			// Shows the next file and the share done: with 4 items, index 0 gives "(2/4)" and 25,
			// and index 3 gives 100.
			if(values[0] < selectedItems.size() - 1){
				String currentMsg = String.format("%s(%d/%d)", selectedItems.get(values[0] + 1).name, values[0] + 2, selectedItems.size()) + "\n" + activity.getString(R.string.remote_file_delete_msg);
				progressDialog.setMessage(currentMsg);
				progressDialog.setProgress((values[0] + 1) * 100 / selectedItems.size());
			}else{
				progressDialog.setProgress(100);
			}
		}

		@Override
		public void onPostExecute(Void result)
		{
			dismissProgress();
			// Only items actually deleted are removed, so a cancelled run leaves the rest
			// listed.
			for(FileItem item:deletedItems){
				localItems.remove(item);
			}
			localAdapter.notifyDataSetChanged();
		}
	}
	
	public class LocalScanTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Built on the background thread and copied into localItems only in onPostExecute, so the
		 * adapter's list changes only on the UI thread.
		 */
		public ArrayList<FileItem> items = new ArrayList<FileItem>();

		@Override
		public void onPreExecute()
		{
			localProgress.setVisibility(View.VISIBLE);
			localListView.setEnabled(false);
		}

		@Override
		public Void doInBackground(Void... params)
		{
			File appDir = helper.getAppDirectory();
			// listFiles returns null when the path is not a readable directory; in that case the
			// list comes out empty.
			if(appDir.listFiles() != null && appDir.listFiles().length > 0){
				for(File file:appDir.listFiles()){
					// Only visible regular files are listed; subfolders are skipped.
					if(file.isHidden() || file.isDirectory() || !file.isFile()) continue;
					FileItem item = new FileItem();
					item.name = file.getName();
					item.type = getFileType(item.name);
					item.size = file.length();
					item.date = file.lastModified();
					items.add(item);
				}
				Collections.sort(items,sortComparator);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			localProgress.setVisibility(View.GONE);
			localListView.setEnabled(true);
			localItems.clear();
			localItems.addAll(items);
			localAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Reloads the folder on top of pathStack without moving, hence navMode 0.
	 */
	public void refreshRemoteList(){
		navMode = 0;
		currentPath = pathStack.get(pathStack.size() - 1);
		if(currentPath.equals(homePath)){
			remoteFile.GetDrive();
		}else{
			try
			{
				remoteFile.GetCurrentFilesInFolder(currentPath.getBytes("EUC-KR"));
			}
			catch (UnsupportedEncodingException e)
			{
			}
		}
		remoteProgress.setVisibility(View.VISIBLE);
		remoteListView.setEnabled(false);
	}
	// Start the remote session & scan local files
	public void onConnectResult(int result){
		// A result of 0 means the connection failed, and the message's OK closes the dialog.
		if(result == 0){
			dismissProgress();
			showMessage(activity.getString(R.string.remote_file_server_access_fail),true);
		}else{
			remoteFile = new RemoteFile(helper);
			remoteFile.New();
			// The session goes to GetZOOKServerIP when helper.isZookServer is set, and to the
			// relay address otherwise; the last Start argument is false and true respectively.
			if(helper.isZookServer){
				remoteFile.Start(zookViewer.GetZookFileId(), server.GetZOOKServerIP(), 8081,false);
			}else{
				remoteFile.Start(zookViewer.GetZookFileId(), server.GetRelayServerIP(), 8081,true);
			}
			remoteProgress.setVisibility(View.VISIBLE);
			remoteListView.setEnabled(false);
			// Local scanning runs alongside the remote connection.
			new LocalScanTask().execute();
		}
	}
	// Download current item
	public void downloadCurrent() {
		FileItem item = selectedItems.get(transferIndex);
		// The label numbers from 1, for example "a.txt(2/3)" for transferIndex 1 of 3.
		String currentMsg = String.format("%s(%d/%d)", selectedItems.get(transferIndex).name, (transferIndex + 1), selectedItems.size()) + "\n" + activity.getString(R.string.remote_file_transfer_msg);
		if(progressDialog == null){
			showProgress(currentMsg);
		}else{
			// Progress is reset to 0 for each new file while the same dialog stays open.
			updateProgress(currentMsg, 0);
		}
		// For folder "C:\Docs" and "a.txt", this builds "C:\Docs\a.txt*NORMAL|". The remote path
		// is sent as EUC-KR, the local directory as UTF-8.
		String remoteFilePath = pathStack.get(pathStack.size() - 1) + "\\" + selectedItems.get(transferIndex).name + "*NORMAL|";
		String appDir = helper.getAppDirectory().getAbsolutePath();
		try
		{
			remoteFile.GetFile(remoteFilePath.getBytes("EUC-KR"), appDir.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
		}
	}
	
	/**
	 * Does nothing when no progress dialog is open.
	 */
	public void updateProgress(String currentMsg,int value){
		if(progressDialog != null){
			progressDialog.setMessage(currentMsg);
			progressDialog.setProgress(value);
		}
	}
	// Delete current item
	public void deleteCurrent(){
		FileItem item = selectedItems.get(transferIndex);
		String currentMsg = String.format("%s(%d/%d)", selectedItems.get(transferIndex).name, transferIndex + 1, selectedItems.size()) + "\n" + activity.getString(R.string.remote_file_transfer_msg3);
		if(progressDialog == null){
			showProgress(currentMsg);
		}else{
			// Progress counts this item as done: transferIndex 1 of 4 gives 50. The first call
			// opens the dialog at 0 instead.
			updateProgress(currentMsg, (transferIndex + 1) * 100 / selectedItems.size());
		}
		String remoteFilePath = pathStack.get(pathStack.size() - 1) + "\\" + selectedItems.get(transferIndex).name;
		try
		{
			remoteFile.DeleteFile(remoteFilePath.getBytes("EUC-KR"));
		}
		catch (UnsupportedEncodingException e)
		{
		}
	}
	// Upload current item
	public void uploadCurrent(){
		FileItem item = selectedItems.get(transferIndex);
		String currentMsg = String.format("%s(%d/%d)", selectedItems.get(transferIndex).name, (transferIndex + 1), selectedItems.size()) + "\n" + activity.getString(R.string.remote_file_transfer_msg);
		if(progressDialog == null){
			showProgress(currentMsg);
		}else{
			updateProgress(currentMsg, 0);
		}
		String remoteFilePath = pathStack.get(pathStack.size() - 1) + "\\" + item.name;
		// Source is the file of that name in the app directory; the target is the same name in the
		// remote folder on top of pathStack.
		String srcPath = helper.getAppDirectory().getAbsolutePath() + "/" + item.name;
		try
		{
			remoteFile.SendFile(remoteFilePath.getBytes("EUC-KR"), "NORMAL".getBytes("UTF-8"), srcPath.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
		}
	}
	// Remote File List
	public class RemoteListTask extends AsyncTask<String, Void, Void>
	{
		public String currentDir;
		public ArrayList<FileItem> items = new ArrayList<FileItem>();
		@Override
		public void onPreExecute()
		{
		}

		@Override
		public Void doInBackground(String... params)
		{
			String result = params[0];
			currentDir = pathStack.get(pathStack.size() - 1);
			if(!currentDir.equals(homePath)){
				// Add Parent
				FileItem parent = new FileItem();
				parent.type = 0;
				parent.name = "..";
				items.add(parent);
			}
			// A null, empty or "0" listing leaves only the ".." row, when there is one.
			if(result == null || result.length() <= 0 || result.equals("0")) return null;
			StringTokenizer itemTokens = new StringTokenizer(result,"*");
			while(itemTokens.hasMoreTokens()){
				FileItem item = new FileItem();
				String itemString = itemTokens.nextToken();
				StringTokenizer fieldTokens = new StringTokenizer(itemString,"|");
				// Each entry must carry all the fields its kind needs, or nextToken throws
				// NoSuchElementException.
				item.name = fieldTokens.nextToken();
				if(item.name.equals("DESKTOP")){
					item.type = 1;
					desktopPath = fieldTokens.nextToken();
				}else if(item.name.equals("MYDOCUMENT")){
					item.type = 2;
					documentPath = fieldTokens.nextToken();
				}else{
					String type = fieldTokens.nextToken();
					if(type.contains("DRIVE")){
						item.type = 3;
						item.name = item.name.replace("\\", "");
					}else{
						if(type.equals("dir")){
							item.type = 4;
						}else if(type.equals("file")){
							item.type = getFileType(item.name);
						}else{
							// Entries whose type is neither dir nor file are dropped.
							continue;
						}
						// Example: "a.txt|file|120|5" gives type 7, size 120 and date 5.
						item.size = Long.parseLong(fieldTokens.nextToken());
						item.date = Long.parseLong(fieldTokens.nextToken());
					}
				}
				items.add(item);
			}
			// The sort puts ".." first, then shortcuts, drives, folders and files by kind.
			Collections.sort(items,sortComparator);
			return null;
		}


		/**
		 * Replaces the shown rows, closes any open progress dialog, scrolls to the top and
		 * re-enables taps.
		 */
		@Override
		public void onPostExecute(Void result){
			dismissProgress();
			remoteProgress.setVisibility(View.GONE);
			remoteItems.clear();
			remoteItems.addAll(items);
			remoteAdapter.notifyDataSetChanged();
			remoteListView.setSelection(0);
			remoteListView.setEnabled(true);
		}
	}
	
	/**
	 * Orders by type, then by name without case: folder "b" (4) comes before file "a.txt" (7).
	 */
	public Comparator<FileItem> sortComparator = new Comparator<FileItem>()
	{
		public int compare(FileItem leftItem, FileItem rightItem){
			if(leftItem.type < rightItem.type){
				return -1;
			}else if(leftItem.type > rightItem.type){
				return 1;
			}
			return leftItem.name.compareToIgnoreCase(rightItem.name);
		}
	};
	
	/**
	 * Clears both the local and the session cancel flags, since a previous run may have set them.
	 * The Cancel button sets both flags and closes the dialog one second later through
	 * remoteListView's handler.
	 */
	public void showProgress(String msg){
		cancelled = false;
		remoteFile.SetCancel(false);
		progressDialog = new ProgressDialog(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
		progressDialog.setSecondaryProgress(0);
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(false);
		progressDialog.setButton(Dialog.BUTTON_NEGATIVE, activity.getString(R.string.dlg_btn_no), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelled = true;
				remoteFile.SetCancel(true);
				remoteListView.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						dismissProgress();
					}
				}, 1000);
			}
		});
		progressDialog.show();
	}
	
	/**
	 * Nulling the field makes the next download, upload or delete open a fresh dialog instead of
	 * updating this one.
	 */
	public void dismissProgress(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * With closeDialog true, OK also closes the whole file dialog; the alert is stored so
	 * closeDialog can dismiss it.
	 */
	public void showMessage(String msg,final boolean closeDialog){
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
		builder.setTitle(R.string.dlg_title_info);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				confirmDialog = null;
				if(closeDialog){
					closeDialog();
				}
			}
		});
		confirmDialog = builder.show();
	}
}
