/*
 * Lists the regular, non-hidden files in the helper's app directory and lets the user open one in
 * another app or delete one, some or all of them. onCreate wires the buttons and an adapter over
 * the shared items list, then starts LoadFilesTask, which scans the directory off the UI thread
 * and swaps the result into items. Deletion goes through the shared selectedItems list: a row's
 * delete button or the delete-all dialog fills it, then DeleteFilesTask reads it by index in every
 * phase and removes the deleted entries from items. Selection state lives on each FileItem,
 * written by the row checkboxes and the select-all button.
 */
package com.brariro.ezhelp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brariro.lib.EzHelpLib;

import java.io.File;
import java.util.ArrayList;

public class Activity_LocalFile extends Activity
{
	/**
	 * Assigned in onCreate; both tasks and the row title click read its app directory, so none of
	 * them may run before onCreate sets it.
	 */
	public EzHelpLib helper;
	
	/**
	 * One listed file: its name relative to the app directory plus a checked flag. It has no
	 * equals override, so the removal after deletion matches entries by reference.
	 */
	public class FileItem
	{
		public String fileName;
		public boolean selected;
	}
	
	/**
	 * Constructed with the activity's own items list, so loads and deletions made to that list
	 * show up after notifyDataSetChanged.
	 */
	public class FileListAdapter extends ArrayAdapter<FileItem> 
	{
		public Context context;
		public ArrayList<FileItem> items;
		
		public FileListAdapter(Context context, ArrayList<FileItem> values) {
			super(context, R.layout.filelist_itemview, values);
			this.context = context;
			items = values;
		}
		
		/**
		 * Caches the row's child views in the row's tag so a recycled row skips the findViewById
		 * lookups.
		 */
		public class ItemViewHolder {
			public Button deleteButton;
			public ImageView icon;
			public TextView titleView;
			public CheckBox checkBox;
		}
		
		@Override
		@SuppressLint("NewApi")
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (items.size()<=0)
				return convertView;
			
			ItemViewHolder ivh;
			
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) Activity_LocalFile.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.filelist_itemview, parent, false);
				
				ivh = new ItemViewHolder();
				ivh.deleteButton = (Button)convertView.findViewById(R.id.filelist_delete_btn);
				ivh.icon =	(ImageView) convertView.findViewById(R.id.filelist_item_icon);
				ivh.titleView = (TextView) convertView.findViewById(R.id.filelist_item_title);
				ivh.checkBox = (CheckBox) convertView.findViewById(R.id.filelist_item_check);
				
				convertView.setTag(ivh);
				
			} else {
				ivh = (ItemViewHolder) convertView.getTag();
			}

			final FileItem item = items.get(position);
			
			// The position goes in the tag so the click handler reads the row's current position
			// at click time, since recycled rows are rebound to other positions.
			ivh.deleteButton.setTag(position);
			ivh.deleteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int index = (Integer)v.getTag();
					final FileItem delItem = items.get(index);
					
					String msg = String.format(getString(R.string.localfile_single_delete), delItem.fileName);
					
				    AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
	
				    adb.setTitle(R.string.dlg_title_info);
				    adb.setMessage(msg);
				    adb.setCancelable(false);
				    adb.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener()
				    {
						@Override
				        public void onClick(DialogInterface dialog, int which)
						{
					    	// Leaves exactly this item in selectedItems, so DeleteFilesTask
					    	// deletes only it and its onPreExecute call get(0) has an element to
					    	// read.
					    	selectedItems.clear();
					    	selectedItems.add(delItem);
					    	
							new DeleteFilesTask(Activity_LocalFile.this).execute();
						}
				    });
				    
				    adb.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener()
				    {
				        @Override
				        public void onClick(DialogInterface dialog, int which)
				        {
				        	
				        }
				    });
				    
				    adb.show();
				}
			});
			
			ivh.icon.setVisibility(View.VISIBLE);
			
			ivh.titleView.setTag(position);
			ivh.titleView.setText(item.fileName);
			ivh.titleView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					int index = (Integer)v.getTag();
					FileItem item = items.get(index);
					
					File savedFile = new File(helper.getAppDirectory(), item.fileName);
					// Takes the text after the last dot as the extension, e.g. "a.pdf" gives
					// "pdf"; with no dot lastIndexOf returns -1, so "notes" is looked up whole.
					// The resulting type may be null.
					String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(savedFile.getName().substring(savedFile.getName().lastIndexOf(".") + 1));
					
					Intent loadIntent = new Intent();

					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
					{
						Uri fileURI = FileProvider.getUriForFile(Activity_LocalFile.this, "com.brariro.ezhelp.provider", savedFile);
						loadIntent.setData(fileURI);
						loadIntent.setAction(Intent.ACTION_VIEW);
						loadIntent.setFlags(loadIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					else
					{
						loadIntent.setDataAndType(Uri.fromFile(savedFile), fileType);
						loadIntent.setAction(Intent.ACTION_VIEW);
						loadIntent.setFlags(loadIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
					}
					
					// startActivity throws when no app can handle the intent; the broad catch
					// turns any failure into a toast.
					try{
						startActivity(loadIntent);
					}catch (Exception e){
						Toast.makeText(Activity_LocalFile.this, getString(R.string.localfile_not_support), Toast.LENGTH_SHORT).show();	
					}
				}
			});
			
			ivh.checkBox.setTag(position);
			// The tag already holds the new position, so if the listener left over from a recycled
			// binding fires here it writes this item's own value back to this same position.
			if (item.selected!=ivh.checkBox.isChecked())
				ivh.checkBox.setChecked(item.selected);
			ivh.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					int index = (Integer)buttonView.getTag();
					// Writing to the FileItem keeps the checked state across view recycling; the
					// notify rebinds visible rows from it.
					items.get(index).selected = isChecked;
					adapter.notifyDataSetChanged();
				}
			});
			
			return convertView;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return false;
		}		
	};

	public Button selectAllButton;
	public Button deleteAllButton;
	/**
	 * Work list for DeleteFilesTask, refilled right before each task starts; it must hold at least
	 * one item by then.
	 */
	public ArrayList<FileItem> selectedItems = new ArrayList<FileItem>();
	public boolean allSelected = false;
	
	public ArrayList<FileItem> items = new ArrayList<FileItem>();
	public FileListAdapter adapter;
	public ListView listView;
	public TextView emptyText;
	
	/**
	 * Files are gathered into the task's own list in the background and moved into items only in
	 * onPostExecute, on the UI thread, so the adapter's list is never changed off the main thread.
	 */
	public class LoadFilesTask extends AsyncTask<Void, Void, Void> {
		public Activity_LocalFile	owner;
        public ProgressDialog	progressDialog;
        public ArrayList<FileItem> files = new ArrayList<FileItem>();
		
		public LoadFilesTask(Activity_LocalFile owner) {
			this.owner = owner;
		}

       @Override
       public void onPreExecute() {
    	   ContextThemeWrapper contextWrapper = new ContextThemeWrapper(owner, android.R.style.Theme_Holo_Light_Dialog_MinWidth);	 

    	   progressDialog = ProgressDialog.show(contextWrapper, "", owner.getString(R.string.localfile_list_msg), true);
       }
              
       @Override
       public Void doInBackground(Void... params) {
    	   try {
    		   // Holds the scan back one second, so the progress dialog stays up at least that
    		   // long; an interruption is only logged and the scan goes on.
    		   Thread.sleep(1000);
    	   } catch (InterruptedException e) {
    		   e.printStackTrace();
    	   }
    	   
    	   File appDir = helper.getAppDirectory();
    	   // listFiles returns null when the path is not a readable directory; the list then stays
    	   // empty and the empty text is shown.
    	   if (appDir.listFiles()!=null)
    	   {
    		   for (File file : appDir.listFiles())
    		   {
    			   // Hidden entries and subdirectories are skipped, so only plain files are
    			   // listed.
    			   if (file.isHidden())
    				   continue;
    			   if (file.isDirectory())
    				   continue;
    			   
    			   FileItem item = new FileItem();
    			   item.fileName = file.getName();
    			   files.add(item);
    		   }
    	   }
           
           return null;
       }

       @Override
       public void onPostExecute(Void result) 
       {
           progressDialog.dismiss();
           
           items.clear();
           items.addAll(files);
           adapter.notifyDataSetChanged();
           
           // Shows the empty text and hides select-all when nothing was found, and the reverse
           // otherwise.
           if (items.size()<=0)
           {
        	   emptyText.setVisibility(View.VISIBLE);
        	   selectAllButton.setVisibility(View.GONE);
           } else {
        	   emptyText.setVisibility(View.GONE);
        	   selectAllButton.setVisibility(View.VISIBLE);
           }
       }
	}
	
	/**
	 * Deletes every entry of selectedItems in order, showing name and count in a progress dialog
	 * whose button can stop the run.
	 */
	public class DeleteFilesTask extends AsyncTask<Void, Integer, Void> {
		public Activity_LocalFile	owner;
        public ProgressDialog progressDialog;
        public boolean cancelled;
        public ArrayList<FileItem> deletedFiles = new ArrayList<FileItem>();
		
		public DeleteFilesTask(Activity_LocalFile owner) {
			this.owner = owner;
			cancelled = false;
		}   
      
       @SuppressLint("DefaultLocale")
	@Override
       public void onPreExecute() {
    	   // Announces the first file as 1 of n, e.g. "a.txt(1/3)"; this requires selectedItems to
    	   // be non-empty.
    	   String message = String.format("%s(%d/%d)", selectedItems.get(0).fileName, 1, selectedItems.size());
    	   message += "\n"+owner.getString(R.string.localfile_delete_msg);
    	   
    	   ContextThemeWrapper contextWrapper = new ContextThemeWrapper(owner, android.R.style.Theme_Holo_Light_Dialog_MinWidth);	 

    	   progressDialog = new ProgressDialog(contextWrapper);
    	   progressDialog.setMessage(message);
    	   progressDialog.setCancelable(false);
    	   // Sets cancelled, which the loop checks before each file; files already deleted stay
    	   // deleted and are still taken off the list in onPostExecute.
    	   progressDialog.setButton( DialogInterface.BUTTON_NEUTRAL, owner.getString(R.string.dlg_btn_no), new DialogInterface.OnClickListener(){
    		   @Override
    		   public void onClick(DialogInterface dialog, int which) {
    			   cancelled = true;
    		   }			   
    	   });
    	   progressDialog.show();
       }
       
       @SuppressLint("DefaultLocale")
	@Override
      public void onProgressUpdate (Integer[] values) {
    	  // values[0] is the index of the next file to delete: with three items, after index 0 is
    	  // done it publishes 1, shown as "b(2/3)".
    	  String message = String.format("%s(%d/%d)", selectedItems.get(values[0]).fileName, values[0] + 1, selectedItems.size());
    	  message += "\n"+owner.getString(R.string.localfile_delete_msg);
    	  progressDialog.setMessage(message);
      }

       
      @Override
      public Void doInBackground(Void... params) {
    	File appDir = helper.getAppDirectory();
    	
    	// The cancel flag is checked before each file, so a file already being deleted is still
    	// finished and, once gone, recorded.
    	for (int i=0;i<selectedItems.size() && !cancelled;i++)
    	{
    		FileItem item = selectedItems.get(i);
    		File file = new File(appDir, item.fileName);
    		// Only files whose delete succeeded are recorded, so a file that could not be deleted
    		// stays listed.
    		if (file.delete())
    			deletedFiles.add(item);
    		// No update follows the last file, as there is no next file to announce.
    		if (i<selectedItems.size()-1)
    			publishProgress( i+1 );
    	}
    	
        return null;
      }

      @Override
      public void onPostExecute(Void result) 
      {
          progressDialog.dismiss();
          
          // Removes entries by reference; these are the same objects that were put into
          // selectedItems from items.
          for (FileItem item:deletedFiles)
          	items.remove(item);
          adapter.notifyDataSetChanged();
          
          if (items.size()<=0)
          {
	      	   emptyText.setVisibility(View.VISIBLE);
	      	   selectAllButton.setVisibility(View.GONE);
          }else{
	      	   emptyText.setVisibility(View.GONE);
	      	   selectAllButton.setVisibility(View.VISIBLE);
          }
          
      }
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public void onBackPressed() {
		finish();		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Lets this screen show over the lock screen, wake the display and keep it on while open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | 
							 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
							 WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);  

		setContentView(R.layout.activity_localfile);

		if (savedInstanceState!=null)
		{
			// onSaveInstanceState always stores this flag as true, so any recreation with saved
			// state goes down this path instead of rebuilding the screen.
			if (savedInstanceState.getBoolean("ENTER_BACKGROUND"))
			{
				// Restored after the process went to the background: restart the app from its launcher activity
				Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				// The return keeps the rest of onCreate from running while the process is being
				// killed.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(launchIntent);
				android.os.Process.killProcess(android.os.Process.myPid());
				return;
			}
		}

		helper = EzHelpLib.getInstance(this);
		
		// The orientation follows the sensor only while helper.largeScreen; otherwise it is fixed
		// to portrait.
		setRequestedOrientation(helper.largeScreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		Button backButton = (Button) findViewById(R.id.localfile_back_btn);
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
			    finish();
			}				
		});
		
		selectAllButton = (Button) findViewById(R.id.localfile_select_all_btn);
		selectAllButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Sets every item to the same state; ticking single checkboxes afterward does not
				// change allSelected.
				allSelected = !allSelected;
				for (FileItem item : items)
					item.selected = allSelected;
				adapter.notifyDataSetChanged();
				
				if (allSelected)
				{
					v.setBackgroundResource(R.drawable.btn_file_select_all_2);
					// The delete-all button is shown only while allSelected is true, yet its
					// dialog collects just the items still checked, so unticking some after
					// select-all deletes only the rest.
					deleteAllButton.setVisibility(View.VISIBLE);
				}
				else
				{
					v.setBackgroundResource(R.drawable.btn_file_select_all_1);
					deleteAllButton.setVisibility(View.GONE);
				}
			}				
		});
		
		// The adapter gets the activity's own items list, so the tasks' changes to items reach the
		// list view.
		adapter = new FileListAdapter(this, items);

		listView = (ListView) findViewById(R.id.localfile_listview);
		listView.setAdapter(adapter);
		
		emptyText = (TextView)findViewById(R.id.list_empty_txt);
		emptyText.setVisibility(View.GONE);

		deleteAllButton = (Button)findViewById(R.id.localfile_delete_all_btn);
		deleteAllButton.setVisibility(View.GONE);
		deleteAllButton.setOnClickListener(new View.OnClickListener(){
			
            @Override
            public void onClick(View v)
            {
            	AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(Activity_LocalFile.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
            	
            	adb.setTitle(R.string.dlg_title_info);
            	adb.setMessage(R.string.localfile_all_delete);
		        adb.setCancelable(false);
		        adb.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener()
		        {
					@Override
		            public void onClick(DialogInterface dialog, int which)
					{
				    	selectedItems.clear();
				    	// Gathers the checked items; with none checked it shows a toast instead of
				    	// starting the task, whose onPreExecute needs at least one entry.
				    	for (FileItem item : items)
				    	{
				    		if (item.selected)
				    			selectedItems.add(item);
				    	}
				    	
				    	if (selectedItems.size()==0)
				    	{
				    		Toast.makeText(Activity_LocalFile.this, getString(R.string.localfile_no_select), Toast.LENGTH_LONG).show();
				    	}
				    	else
				    	{
				    		new DeleteFilesTask(Activity_LocalFile.this).execute();
				    	}
					}
		        });
		        
		        adb.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener()
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int which)
		            {
		            	
		            }
		        });
		        
		        adb.show();		        
			}						
		});
		
		// Started last because its onPostExecute uses adapter, emptyText and selectAllButton, all
		// assigned above.
		new LoadFilesTask(this).execute();		
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Set on every save, so the next onCreate that receives this bundle restarts the app from
		// its launcher activity.
		outState.putBoolean("ENTER_BACKGROUND", true);
		
		super.onSaveInstanceState(outState);
	}

}
