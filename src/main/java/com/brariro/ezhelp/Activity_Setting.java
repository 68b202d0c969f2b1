/*
 * Lets the user change EzHelpLib's shared settings: remote resolution, image quality, a local file
 * size limit, and the capture-driver and tip toggles. Each control starts from the library's
 * current field. A change updates that field and the on-screen text, and commits the value to the
 * default SharedPreferences under its own key. The three list settings share one pattern: a
 * non-cancelable single-choice dialog writes the row the user picks into selectedIndex, and only
 * the Yes button applies it, and only when it differs. As in Activity_Report, recreation from
 * saved state restarts the app and kills the process.
 */
package com.brariro.ezhelp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brariro.lib.EzHelpLib;

public class Activity_Setting extends Activity
{
	public EzHelpLib ezHelpLib;
	/**
	 * Shared by all three choice dialogs. Each dialog resets it to its own setting's current index
	 * when it opens, so a pick left over from another dialog never carries over.
	 */
	public int selectedIndex;
	/**
	 * The order of each options array matches its stored index. resolutionIndex, qualityIndex and
	 * maxDiskIndex are used directly as positions, so they must lie in 0..1, 0..2 and 0..2
	 * respectively, or the lookups throw.
	 */
	public String[] resolutionOptions;
	public String[] qualityOptions;
	public String[] localFileOptions;
	public ProgressBar localFileProgress;
	public TextView resolutionText;
	public TextView qualityText;
	public TextView localFileUsedText;
	public TextView localFileMaxText;
	public CheckBox generalDriverCheck;
	public CheckBox hintCheck;
	
	@Override
	public void onBackPressed()
	{
		// Only closes this screen; every change has already been committed when it was made.
		finish();
	}

    @Override  
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }  

	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		// キーガードを解除し、スクリーンを維持する
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
        setContentView(R.layout.activity_setting);
        
    	// バックグランドで戻ったため区別
       	if (savedInstanceState != null) 
    	{
    	   	// onSaveInstanceState below writes this flag as true every time, so any restore from
    	   	// saved state relaunches the app from its launcher intent and kills the process. The
    	   	// return skips the rest of setup.
    	   	if(savedInstanceState.getBoolean("ENTER_BACKGROUND"))
       		{
       			Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
       			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
       			startActivity(intent);
       			android.os.Process.killProcess(android.os.Process.myPid());
       			return;
       		}
    	}
       	
		ezHelpLib = EzHelpLib.getInstance(this);
		// 接続済み中のみ回転を許可する
		if(ezHelpLib.largeScreen) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
    	// Index 0 keeps the resolution and index 1 selects 1024, matching resolutionIndex.
    	resolutionOptions = new String[]
    			{
    				getResources().getString(R.string.setting_remote_resolution_keep),
    				getResources().getString(R.string.setting_remote_resolution_1024)
    			};
    	
    	qualityOptions = new String[]
    			{
    				getResources().getString(R.string.setting_remote_quality_high),
    				getResources().getString(R.string.setting_remote_quality_middle),
    				getResources().getString(R.string.setting_remote_quality_low)
    			};
    	
    	localFileOptions = new String[]
    			{
    			getResources().getString(R.string.setting_localfile_max_0),
    			getResources().getString(R.string.setting_localfile_max_1),
    			getResources().getString(R.string.setting_localfile_max_2)
    			};
    	
        // 画面解像度
        resolutionText = (TextView)findViewById(R.id.setting_remote_resolution_txt);
        // Shows the stored choice when the screen opens; the Yes handler below updates the text
        // later.
        resolutionText.setText(resolutionOptions[ezHelpLib.resolutionIndex]);
        
	    final Button resolutionMore = (Button) findViewById(R.id.setting_resolution_more_btn);
	    resolutionMore.setOnClickListener(new View.OnClickListener()
	    {
	        @Override
	        public void onClick(View v) 
	        {
	        	// Reset so that pressing Yes without touching the list leaves the value as it is
	        	// and saves nothing.
	        	selectedIndex = ezHelpLib.resolutionIndex;
	        	AlertDialog.Builder msgDlg = new AlertDialog.Builder(new ContextThemeWrapper(Activity_Setting.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
	        	msgDlg.setTitle(R.string.dlg_title_choice);
	        	// Not cancelable, so only Yes or No closes the dialog.
	        	msgDlg.setCancelable(false);
	        	// The current value is pre-checked. whichButton is the tapped row's position,
	        	// which is the index into resolutionOptions.
	        	msgDlg.setSingleChoiceItems(resolutionOptions, ezHelpLib.resolutionIndex, new DialogInterface.OnClickListener()
	        	{
	        		@Override
	        		public void onClick(DialogInterface dialog, int whichButton)
	        		{
	        			selectedIndex = whichButton;
	        		}
	        	});
	        	msgDlg.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener()
	        	{
	        		@Override
	        		public void onClick(DialogInterface dialog, int which)
	        		{
   			    		// A real change is stored and picking the current value again writes
   			    		// nothing. The new index also stays in ezHelpLib.resolutionIndex for the
   			    		// rest of the app.
   			    		if(selectedIndex != ezHelpLib.resolutionIndex)
   			    		{
   			    			// 画面解像度において確定ボタンを成功した場合、設定を保存する
   			    			ezHelpLib.resolutionIndex = selectedIndex;
   			    			resolutionText.setText(resolutionOptions[selectedIndex]);
   			    			SharedPreferences appSP = PreferenceManager.getDefaultSharedPreferences(Activity_Setting.this);
   						    SharedPreferences.Editor editor = appSP.edit();
   						    // Saved under "RESOLUTION_INDEX"; commit() writes it before returning.
   						    editor.putInt("RESOLUTION_INDEX", ezHelpLib.resolutionIndex);
   						    editor.commit();
   			    		}
	        		}
	        	});
	        	// No only closes the dialog; whatever was picked in selectedIndex is discarded.
	        	msgDlg.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener()
	        	{
	        		@Override
	        		public void onClick(DialogInterface dialog, int which)
	        		{
	        		}	        		});
	        	msgDlg.show();
	        }	    });
        
        // 画像品質
        qualityText = (TextView)findViewById(R.id.setting_remote_quality_txt);
        qualityText.setText(qualityOptions[ezHelpLib.qualityIndex]);
        
	    final Button qualityMore = (Button) findViewById(R.id.setting_quality_more_btn);
	    qualityMore.setOnClickListener(new View.OnClickListener()
	    {
	        @Override
	        public void onClick(View v) 
	        {
	        	// Same flow as the resolution dialog, over the three quality options.
	        	selectedIndex = ezHelpLib.qualityIndex;
	        	AlertDialog.Builder msgDlg = new AlertDialog.Builder(new ContextThemeWrapper(Activity_Setting.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
	        	msgDlg.setTitle(R.string.dlg_title_choice);
	        	msgDlg.setCancelable(false);
	        	msgDlg.setSingleChoiceItems(qualityOptions, ezHelpLib.qualityIndex, new DialogInterface.OnClickListener()
	        	{
	        		@Override
	        		public void onClick(DialogInterface dialog, int whichButton)
	        		{
	        			selectedIndex = whichButton;
	        		}
	        	});
	        	msgDlg.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener()
	        	{
	        		@Override
	        		public void onClick(DialogInterface dialog, int which)
	        		{
   			    		// Unchanged picks skip both the text update and the write.
   			    		if(selectedIndex != ezHelpLib.qualityIndex)
   			    		{
   			    			// 画像品質において確定ボタンを成功した場合、設定を保存する
   			    			ezHelpLib.qualityIndex = selectedIndex;
   			    			qualityText.setText(qualityOptions[selectedIndex]);
   			    			SharedPreferences appSP = PreferenceManager.getDefaultSharedPreferences(Activity_Setting.this);
   						    SharedPreferences.Editor editor = appSP.edit();
   						    // Saved under "QUALITY_INDEX".
   						    editor.putInt("QUALITY_INDEX", ezHelpLib.qualityIndex);
   						    editor.commit();
   			    		}
	        		}
	        	});
	        	msgDlg.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener()
	        	{
	        		@Override
	        		public void onClick(DialogInterface dialog, int which)
	        		{
	        		}	        		});
	        	msgDlg.show();
	        }
	    });

	    // ローカルファイル最大容量
	    long usageSpace = ezHelpLib.getFolderSize(ezHelpLib.getAppDirectory());
	    // usageSpace is measured once here, so the bar and the used text show the folder size as
	    // it was when the screen opened, even after the limit changes.
	    localFileProgress = (ProgressBar)findViewById(R.id.setting_localfile_progressbar);

	    localFileProgress.setMax(100);
	    // Limits in bytes by maxDiskIndex: 512,000,000, 1,024,000,000 and 2,048,000,000. The
	    // largest product is computed in int arithmetic and still fits below 2,147,483,647 before
	    // it is widened to long.
	    long maxUseSpaceArray[] = {512 * 1000000, 1024 * 1000000, 2048 * 1000000};
	    // Percentage of the chosen limit. For example, 256,000,000 bytes used with index 0 gives
	    // 256e6 * 100 / 512e6 = 50. ProgressBar clamps values above the maximum of 100. Changing
	    // the limit later sets the bar and both texts again.
	    localFileProgress.setProgress((int)(usageSpace * 100 / maxUseSpaceArray[ezHelpLib.maxDiskIndex]) );
	    localFileUsedText = (TextView)findViewById(R.id.setting_localfile_used_txt);
        // Shows the measured size next to the chosen limit's label, joined by " / ".
        localFileUsedText.setText(ezHelpLib.formatSize(usageSpace) + " / " + localFileOptions[ezHelpLib.maxDiskIndex]);
	    
	    localFileMaxText = (TextView)findViewById(R.id.setting_localfile_max_txt);
        localFileMaxText.setText(localFileOptions[ezHelpLib.maxDiskIndex]);
        
	    final Button localfileMax = (Button) findViewById(R.id.setting_localfile_more_btn);
	    localfileMax.setOnClickListener(new View.OnClickListener()
	    {
	        @Override
	        public void onClick(View v) 
	        {
	        	// Same flow as the other two dialogs, over the three size limits.
	        	selectedIndex = ezHelpLib.maxDiskIndex;
	        	AlertDialog.Builder msgDlg = new AlertDialog.Builder(new ContextThemeWrapper(Activity_Setting.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
	        	msgDlg.setTitle(R.string.dlg_title_choice);
	        	msgDlg.setCancelable(false);
	        	msgDlg.setSingleChoiceItems(localFileOptions, ezHelpLib.maxDiskIndex, new DialogInterface.OnClickListener()
	        	{
	        		@Override
	        		public void onClick(DialogInterface dialog, int whichButton)
	        		{
	        			selectedIndex = whichButton;
	        		}
	        	});
	        	msgDlg.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener()
	        	{
	        		@Override
	        		public void onClick(DialogInterface dialog, int which)
	        		{
   			    		if(selectedIndex != ezHelpLib.maxDiskIndex)
   			    		{
   			    			// ローカルファイル最大容量において確定ボタンを成功した場合、設定を保存する
   			    			ezHelpLib.maxDiskIndex = selectedIndex;
   			    			localFileMaxText.setText(localFileOptions[selectedIndex]);
   			    			// The bar is recomputed with the new limit. For example, with
   			    			// 256,000,000 bytes used, moving from index 0 to index 2 drops the bar
   			    			// from 50 to 12, because 256e6 * 100 / 2048e6 = 12.5 and the result is
   			    			// truncated.
   			    			localFileProgress.setProgress((int)(usageSpace * 100 / maxUseSpaceArray[selectedIndex]));
   			    			localFileUsedText.setText(ezHelpLib.formatSize(usageSpace) + " / " + localFileOptions[selectedIndex]);
   			    			SharedPreferences appSP = PreferenceManager.getDefaultSharedPreferences(Activity_Setting.this);
   						    SharedPreferences.Editor editor = appSP.edit();
   						    // Saved under "MAXDISK_INDEX".
   						    editor.putInt("MAXDISK_INDEX", ezHelpLib.maxDiskIndex);
   						    editor.commit();
   			    		}
	        		}
	        	});
	        	msgDlg.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener()
	        	{
	        		@Override
	        		public void onClick(DialogInterface dialog, int which)
	        		{
	        		}	        		});
	        	msgDlg.show();
	        }
	    });

	    // 全ドライバー画面キャプチャー
        generalDriverCheck = (CheckBox) findViewById(R.id.setting_general_driver_chk);
        // setChecked runs before the listener is attached, so showing the stored value does not
        // trigger a save.
        generalDriverCheck.setChecked(ezHelpLib.captureDriver);
        generalDriverCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Skips the write when the box already matches the stored flag.
				if(ezHelpLib.captureDriver != isChecked)
				{
					// 全ドライバー画面キャプチャーの変更があった場合、設定を保存する
					ezHelpLib.captureDriver = isChecked;
    			    SharedPreferences appSP = PreferenceManager.getDefaultSharedPreferences(Activity_Setting.this);
				    SharedPreferences.Editor editor = appSP.edit();
				    editor.putBoolean("CAPTUREDRIVER", ezHelpLib.captureDriver);
				    editor.commit();
				}
			}
        });
        
	    hintCheck = (CheckBox) findViewById(R.id.setting_general_hint_chk);
        // The listener is again attached after setChecked, for the same reason as the
        // capture-driver box.
        hintCheck.setChecked(ezHelpLib.showTip);
        hintCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(ezHelpLib.showTip != isChecked)
				{
					// ヒント表示の変更があった場合、設定を保存する
					ezHelpLib.showTip = isChecked;
    			    SharedPreferences appSP = PreferenceManager.getDefaultSharedPreferences(Activity_Setting.this);
				    SharedPreferences.Editor editor = appSP.edit();
				    // Saved under "SHOWTIP" and kept in ezHelpLib.showTip for the rest of the app.
				    editor.putBoolean("SHOWTIP", ezHelpLib.showTip);
				    editor.commit();
				}
			}
        });
	    	    
        // 戻る 
	    final Button previous = (Button) findViewById(R.id.setting_back_btn);
	    // Acts like back: it only finishes, since each setting was committed when it changed.
	    previous.setOnClickListener(new View.OnClickListener()
	    {
	        @Override
	        public void onClick(View v) 
	        {
	        	finish();
	        }
	    });
    }
	
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	// バックグラウンドでの復帰を区別
    	outState.putBoolean("ENTER_BACKGROUND", true);
        // The flag is put before the call to super so that it is in the kept bundle; onCreate uses
        // it to restart the app.
        super.onSaveInstanceState(outState);
    }
}
