/*
 * Runs one remote-control session screen: it connects a ZOOKViewer, draws the frames the viewer
 * reports, and sends touch, keyboard, menu, sound and file-transfer actions back to it. onCreate
 * wires the views and controllers, registers RemoteMessageHandler as the viewer's handler and
 * posts message 1174 to start connecting. From then on, each viewer event arrives as a message
 * code handled on the main thread. The flags finishing, connectError and waitingRedirect are
 * shared by the handler, the back-key dialog and disconnect; once any of them is set, frame
 * drawing and the refresh loop stop. The session ends either through CloseAlertTask, which reports
 * the close and opens the next screen, or through a direct jump to the waiting or login activity.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import app.remotefile.AndroidKeyMenu;
import app.remotefile.CompleteRunnable;
import app.remotefile.FinishStepRunnable;
import app.remotefile.KeyTextWatcher;
import app.remotefile.MouseButtonController;
import app.remotefile.MousePad;
import app.remotefile.MouseSettingsDialog;
import app.remotefile.NextStepRunnable;
import app.remotefile.ProcessListDialog;
import app.remotefile.RemoteFileDialog;
import app.remotefile.RemoteFileDialog2;
import app.remotefile.RemoteInfoDialog;
import app.remotefile.RemoteMenu;
import app.remotefile.RemoteTipDialog;
import app.remotefile.RightMenu;
import app.remotefile.WindowListController;

import com.brariro.lib.EzHelpLib;
import com.brariro.lib.MainServer;
import com.brariro.lib.RemoteSound;
import com.brariro.lib.ZOOKViewer;

import java.lang.ref.WeakReference;

public class Activity_Remote extends Activity {
	/**
	 * Created during field initialization with the default Handler constructor, so it uses the
	 * looper of the thread building the activity (the main thread), and every viewer message is
	 * handled there.
	 */
	public RemoteMessageHandler eventHandler = new RemoteMessageHandler(this);
	public RemoteScreen remoteScreen;
	public ZOOKViewer zookViewer = null;
	public RemoteKeyboard.KeyEditView keyEditView;
	public RemoteKeyboard remoteKeyboard;
	
	public RightMenu pcMenu;
	public RemoteMenu popupMenu;
	public WindowListController windowMenu;
	public AndroidKeyMenu androidMenu;
	
	public MouseButtonController mouseLayout;
	public MousePad padLayout;
	
	public AlertDialog exitDialog = null;
	public RemoteTipDialog tipDialog = null;
	public RemoteInfoDialog infoDialog = null;
	public ProcessListDialog listDialog = null;
	public RemoteFileDialog fileTransferDialog = null;
	public RemoteFileDialog2 altFileTransferDialog = null;
	public MouseSettingsDialog  mouseSettingsDialog = null;
	public ProgressDialog progressDialog;
	public RemoteSound remoteSound = null;
	
	/**
	 * Copied from ezHelpLib.inputMode in onCreate; when it is 1 and the remote OS is not 3,
	 * message 1184 shows the mouse button layout.
	 */
	public int mouseMode = 0;
	public boolean rotationLocked = false;
	/**
	 * Set when the user or the remote side ends the session; the handler then ignores frames,
	 * refresh ticks and file-transfer events, and message 16 no longer shows its own end dialog.
	 */
	public boolean finishing = false;
	/**
	 * Set by message 16 when the connection closes while not finishing; like finishing, it stops
	 * frame drawing and the refresh loop.
	 */
	public boolean connectError = false;
	/**
	 * When true at message 16, the closed connection leads to Activity_Waiting with
	 * ezHelpLib.reconnecting set, instead of to an end dialog.
	 */
	public boolean waitingRedirect = false;
	public boolean remoteFocus = true;
	/**
	 * Recorded when the first frame arrives in message 1025.
	 */
	public long startTime;
	public long lastMessageTime;
	/**
	 * Time of the last refresh request, written both by the refresh loop and by each frame in
	 * 1025, so a fresh frame postpones the next periodic request.
	 */
	public long lastRefreshTime;
	
	public EzHelpLib ezHelpLib = null;
	public MainServer mainServer = null;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window wnd = getWindow();
		int flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;	//잠금 화면을 제거하다 
		wnd.addFlags(flags);
		flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;			//화면을 켜다 
		wnd.addFlags(flags);
		flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;			//켜기 상태를 유지하다 
		wnd.addFlags(flags);
		flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;		//잠금 화면 위에 표시하다
		wnd.addFlags(flags);
		
		setContentView(R.layout.activity_remote);
		
		// onSaveInstanceState always stores ENTER_BACKGROUND as true, so any recreation from saved
		// state takes this branch: the launcher activity is started in a new task and the process
		// is killed before any session object is built.
		if (savedInstanceState != null) {
			boolean enter_background = savedInstanceState.getBoolean("ENTER_BACKGROUND");
			if (enter_background) {
				// restart the app from its launcher activity after being restored from the background
				Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				android.os.Process.killProcess(android.os.Process.myPid());
				return;
			}
		}
		
		// The library singleton supplies the shared viewer and main server; the viewer is loaded
		// and given eventHandler so its events reach RemoteMessageHandler.
		ezHelpLib = EzHelpLib.getInstance(this);
		ezHelpLib.sessionState = 2;
		mainServer = ezHelpLib.mainServer;
		zookViewer = ezHelpLib.zookViewer;
		zookViewer.Load();
		zookViewer.handler = eventHandler;
		
		// The screen stays invisible until the first frame arrives in message 1025.
		remoteScreen = (RemoteScreen)findViewById(R.id.remote_screen);
		remoteScreen.setActivity(this);
		remoteScreen.setVisibility(View.INVISIBLE);
		
		// keyEditView receives its activity, library, viewer and key map by direct field
		// assignment, plus a KeyTextWatcher that receives its text changes.
		keyEditView = (RemoteKeyboard.KeyEditView)findViewById(R.id.keyeditview);
		keyEditView.activity = this;
		keyEditView.lib = ezHelpLib;
		keyEditView.viewer = keyEditView.lib.zookViewer;
		keyEditView.keyMap = keyEditView.new KeyMap();
		keyEditView.addTextChangedListener(new KeyTextWatcher(keyEditView));
		keyEditView.requestFocus();
		
		remoteKeyboard = new RemoteKeyboard(this, findViewById(R.id.remote_keyboard));
		remoteKeyboard.hideKeyboard();
		
		// Both mouse layouts start hidden; message 1184 shows the button layout only for a remote
		// OS other than 3 in mouse mode 1.
		mouseMode = ezHelpLib.inputMode;
		mouseLayout = new MouseButtonController(this, findViewById(R.id.remote_mouse_layout));
		padLayout = new MousePad(this, findViewById(R.id.remote_pad_layout));
		mouseLayout.hide();
		padLayout.hide();
		
		pcMenu = new RightMenu(this, findViewById(R.id.remote_menu_pc_layout),(Button) findViewById(R.id.btn_menu_handle));		//오른쪽 Menu Panel 화면 disable/enable되는 Menu
		popupMenu = new RemoteMenu(this, findViewById(R.id.remote_menupopup_layout));		//Menu Item Menu
		windowMenu = new WindowListController(this, findViewById(R.id.remote_menuwin_layout));
		
		androidMenu = new AndroidKeyMenu(this, findViewById(R.id.remote_menu_android_layout),
				(Button) findViewById(R.id.btn_menu_handle));
		
		// Both menus start hidden because the remote OS is not known yet; message 1184 shows
		// either the Android menu or the PC menu.
		pcMenu.toggleButton.setVisibility(View.GONE);
		pcMenu.rootView.setVisibility(View.GONE);

		androidMenu.toggleButton.setVisibility(View.GONE);
		androidMenu.rootView.setVisibility(View.GONE);
		
		// Connecting starts from the message queue, so message 1174 runs after onCreate returns
		// and while this progress dialog is showing; the first frame or a connection error hides
		// it later.
		showProgress("", getText(R.string.dlg_progress_prepare).toString());
		eventHandler.sendEmptyMessage(1174);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Always true, which makes onCreate restart the app instead of restoring a session.
		outState.putBoolean("ENTER_BACKGROUND", true);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Sound stops while paused. useSound is left as it is, so onResume requests
		// streaming again.
		if (remoteSound != null) {
			remoteSound.stopStream();
			remoteSound = null;
			zookViewer.RemoteSoundStreamingSetting(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Also runs right after onCreate, so if useSound is already true in the shared library,
		// streaming is requested as soon as the screen opens.
		if (ezHelpLib.useSound) {
			zookViewer.RemoteSoundStreamingSetting(true);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the refresh loop and closes the dialogs before the viewer is freed, then detaches
		// this handler from the viewer.
		eventHandler.removeMessages(1);
		dismissDialogs();
		zookViewer.Free();
		zookViewer.handler = null;
	}

	@Override
	public void onBackPressed() {
		// processed stays true when a menu level was closed, and also when the PC menu is in a
		// state other than 0, 1 or 2; in that case the key does nothing.
		boolean processed = true;
		// Remote OS 3 selects the Android menu. State 0 or 1 there means nothing is open to close.
		if (zookViewer.remoteOS == 3) {
			// Each press undoes one level: for example, state 2 with a popup open closes just the
			// popup, and the next press returns to state 1 with the first flipper page and the
			// close icon.
			if (androidMenu.menuState != 0 && androidMenu.menuState != 1) {
				RemoteMenu menu = androidMenu.activity.popupMenu;
				if (menu.mode != 0) {
					menu.hideMenu();
				}
				else {
					androidMenu.menuState = 1;
					androidMenu.toggleButton.setBackgroundResource(R.drawable.i05_view_rightmenu_closebu);
					androidMenu.menuFlipper.setDisplayedChild(0);
				}
			}
			else {
				processed = false;
			}
		}
		else {
			// PC menu: state 1 collapses to 0 and hides the flipper; state 2 closes the popup menu
			// first, then the window list, then returns to state 1 on page 0, one step per press.
			if (pcMenu.menuState != 0) {
				if (pcMenu.menuState == 1) {
					pcMenu.menuState = 0;
					pcMenu.toggleButton.setBackgroundResource(R.drawable.i05_view_rightmenu_openbu);			//toggle button
					pcMenu.menuFlipper.setVisibility(View.GONE);
				}
				else if (pcMenu.menuState == 2) {
					Activity_Remote remote = pcMenu.activity;
					RemoteMenu menu = remote.popupMenu;
					if (menu.mode != 0) {
						menu.hideMenu();
					} else if (remote.windowMenu.view.getVisibility() == View.VISIBLE) {
						pcMenu.activity.windowMenu.hide();
					}
					else {
						pcMenu.menuState = 1;
						pcMenu.toggleButton.setBackgroundResource(R.drawable.i05_view_rightmenu_closebu);
						pcMenu.menuFlipper.setDisplayedChild(0);
					}
				}
			}
			else {
				processed = false;
			}
		}
		
		// no open menu consumed the key: ask whether to quit the remote session
		if (!processed) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
			builder.setTitle(R.string.dlg_title_info);
			builder.setMessage(R.string.zookremote_text_quit);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// finishing is set before disconnect so that a later message 16 is ignored
					// instead of showing the end dialog.
					exitDialog = null;
					finishing = true;
					disconnect();
				}
			});
			builder.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					exitDialog = null;
				}
			});
			exitDialog = builder.show();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (tipDialog != null) {
			// notify the attached pager observer, then the registered data set observers
			tipDialog.pagerAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Replaces progressDialog with a new indeterminate dialog; a dialog already stored there is
	 * not dismissed and loses its reference.
	 */
	public void showProgress(String title, String message) {
		ContextThemeWrapper tw = new ContextThemeWrapper(this,
				android.R.style.Theme_Holo_Light_Dialog_MinWidth);
		progressDialog = ProgressDialog.show(tw, title, message, true);
	}
	
	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Unlike onPause, this also clears useSound, so onResume will not restart streaming. It then
	 * stops the refresh loop and lets CloseAlertTask report the close and leave the screen.
	 */
	public void disconnect() {
		if (remoteSound != null) {
			remoteSound.stopStream();
			remoteSound = null;
			zookViewer.RemoteSoundStreamingSetting(false);
			ezHelpLib.useSound = false;
		}
		
		eventHandler.removeMessages(1);
		new CloseAlertTask().execute();
	}
	
	/**
	 * Each dialog is closed through its own method and its field is nulled, so later null checks,
	 * such as the one in message 1329, can open a fresh dialog.
	 */
	public void dismissDialogs() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (exitDialog != null) {
			exitDialog.dismiss();
			exitDialog = null;
		}
		if (tipDialog != null) {
			tipDialog.dismiss();
			tipDialog = null;
		}
		if (infoDialog != null) {
			infoDialog.close();
			infoDialog = null;
		}
		if (listDialog != null) {
			listDialog.closeDialog();
			listDialog = null;
		}
		if (mouseSettingsDialog != null) {
			mouseSettingsDialog.closeDialog();
			mouseSettingsDialog = null;
		}
		if (fileTransferDialog != null) {
			fileTransferDialog.closeDialog();
			fileTransferDialog = null;
		}
		if (altFileTransferDialog != null) {
			altFileTransferDialog.closeDialog();
			altFileTransferDialog = null;
		}
	}
	
	/**
	 * Dispatches on msg.what. The activity is read from the weak reference once, in the
	 * constructor, and used directly in every case.
	 */
	public static class RemoteMessageHandler extends Handler {
		public WeakReference<Activity_Remote> activityRef;
		public Activity_Remote activity;
		
		public RemoteMessageHandler(Activity_Remote act) {
			this.activityRef = new WeakReference<Activity_Remote>(act);
			this.activity = this.activityRef.get();
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted by 1174 when setup throws; confirming finishes the activity without running
			// CloseAlertTask.
			case -1:	// connection error
			{
				activity.hideProgress();
				AlertDialog.Builder builder = new AlertDialog.Builder(
						new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
				builder.setTitle(R.string.dlg_title_info);
				builder.setMessage(R.string.zookremote_connect_error);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.exitDialog = null;
						activity.finish();
					}
				});
				activity.exitDialog = builder.show();
				break;
			}
			// Re-posts itself every 50 ms but sends a refresh request only when more than 100 ms
			// have passed since lastRefreshTime. For example, after a refresh at t=0, the ticks at
			// 50 and 100 send nothing and the tick near 150 sends one. The loop ends when a stop
			// flag is set, because it no longer re-posts, or when removeMessages(1) is called.
			case 1:		// periodic screen refresh, throttled to one request per 100 ms
			{
				if (!activity.finishing && !activity.connectError && !activity.waitingRedirect) {
					if (System.currentTimeMillis() - activity.lastRefreshTime > 100) {
						activity.lastRefreshTime = System.currentTimeMillis();
						activity.zookViewer.SendRefreshScreenCmd(false);
					}
					sendEmptyMessageDelayed(1, 50);
				}
				break;
			}
			case 1174:	// start connecting
			{
				try {
					// Both IDs take userId; the service type, resolution, quality, outer IP,
					// report number and wait number are all set before Connect, and the cursor
					// image is decoded from the raw resource.
					activity.zookViewer.SetZOOKID(activity.ezHelpLib.userId);
					activity.zookViewer.SetEzHelpAgentID(activity.ezHelpLib.userId);
					activity.zookViewer.SetServiceType(256);
					
					activity.zookViewer.SetResolution(activity.ezHelpLib.resolutionIndex);
					activity.zookViewer.SetQuality(activity.ezHelpLib.qualityIndex);
					activity.zookViewer.SetOuterIP(activity.mainServer.GetOuterIP());
					activity.zookViewer.SetReportNumber(Integer.toString(activity.mainServer.GetReportNumber()));
					activity.zookViewer.SetButtonNumber(Integer.toString(activity.mainServer.GetWaitNo()));
					activity.zookViewer.SetSystemMouseBitmap(BitmapFactory.decodeStream(
							activity.getResources().openRawResource(R.raw.cursor)));
					// Both targets use the ZOOK server port; the boolean passed to Connect is true
					// only for the relay server.
					if (activity.ezHelpLib.isZookServer)
						activity.zookViewer.Connect(activity.mainServer.GetZOOKServerIP(),
								activity.mainServer.GetZOOKServerPORT(), false);
					else
						activity.zookViewer.Connect(activity.mainServer.GetRelayServerIP(),
								activity.mainServer.GetZOOKServerPORT(), true);
				}
				catch (Exception e) {
					// Any exception during setup or connecting becomes message -1.
					sendEmptyMessage(-1);
				}
				break;
			}
			case 16:	// connection closed
			{
				// In both branches, a visible soft keyboard is closed and the PC menu restored
				// first.
				if (activity.remoteKeyboard.getRootVisibility() == View.VISIBLE) {
					activity.remoteKeyboard.hideKeyboard();
					activity.pcMenu.showMenu();
				}
				if (activity.waitingRedirect) {
					if (activity.remoteSound != null) {
						activity.remoteSound.stopStream();
						activity.remoteSound = null;
						activity.zookViewer.RemoteSoundStreamingSetting(false);
						activity.ezHelpLib.useSound = false;
					}
					// Sound is stopped, useSound cleared, reconnecting flagged on the shared
					// library and the refresh loop stopped before handing over to
					// Activity_Waiting; the return skips the end dialog.
					activity.ezHelpLib.reconnecting = true;
					removeMessages(1);
					Intent intent = new Intent(activity, Activity_Waiting.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					activity.startActivity(intent);
					activity.finish();
					return;
				}
				else {
					if (activity.finishing)
						break;
					// connectError stops the refresh loop and frame drawing; confirming the dialog
					// runs disconnect, which reports the close.
					activity.connectError = true;
					activity.dismissDialogs();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
					builder.setTitle(R.string.dlg_title_info);
					builder.setMessage(R.string.zookremote_connect_end);
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							activity.exitDialog = null;
							activity.disconnect();
						}
					});
					activity.exitDialog = builder.show();
					break;
				}
			}
			case 1025:	// new screen data
			{
				if (activity.finishing || activity.connectError || activity.waitingRedirect)
					break;
				// On the first frame, the screen is shown, the progress dialog from onCreate is
				// hidden, startTime is recorded and the refresh loop starts. For any remoteOS
				// other than 0, the action buttons and modifier keys are hidden.
				if (activity.remoteScreen.getVisibility() == View.INVISIBLE) {
					activity.remoteScreen.setVisibility(View.VISIBLE);
					if (activity.zookViewer.remoteOS != 0) {
						activity.pcMenu.hideActionButtons();
						activity.remoteKeyboard.hideModifierKeys();
					}
					activity.hideProgress();
					activity.startTime = System.currentTimeMillis();
					sendEmptyMessageDelayed(1, 50);
				}
				// Each frame is copied into the bitmap created by message 1175, and the next
				// refresh is requested at once; lastRefreshTime is reset, so the periodic loop
				// waits another 100 ms.
				activity.zookViewer.CopyBitmapPixels(activity.remoteScreen.bitmap);
				activity.remoteScreen.invalidate();
				activity.zookViewer.SendRefreshScreenCmd(false);
				activity.lastRefreshTime = System.currentTimeMillis();
				break;
			}
			case 1725:	// remote side ended the session
			{
				if (activity.finishing || activity.connectError || activity.waitingRedirect)
					break;
				// finishing is set first so that messages still queued are ignored. The viewer is
				// freed and its handler detached, and confirming runs CloseAlertTask directly,
				// skipping disconnect's sound and loop cleanup because that is already done here.
				activity.finishing = true;
				if (activity.remoteKeyboard.getRootVisibility() == View.VISIBLE) {
					activity.remoteKeyboard.hideKeyboard();
					activity.pcMenu.showMenu();
				}
				if (activity.remoteSound != null) {
					activity.remoteSound.stopStream();
					activity.remoteSound = null;
					activity.zookViewer.RemoteSoundStreamingSetting(false);
					activity.ezHelpLib.useSound = false;
				}
				activity.dismissDialogs();
				activity.zookViewer.Free();
				activity.zookViewer.handler.removeMessages(1);
				activity.zookViewer.handler = null;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
				builder.setTitle(R.string.dlg_title_info);
				builder.setMessage(R.string.zookremote_connect_end);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.new CloseAlertTask().execute();
					}
				});
				builder.show();
				break;
			}
			case 1057:	// logged in from another place
			{
				// Frees both the viewer and the main server; the dialog then leads to
				// Activity_Login without any close report.
				activity.finishing = true;
				activity.dismissDialogs();
				if (activity.remoteKeyboard.getRootVisibility() == View.VISIBLE) {
					activity.remoteKeyboard.hideKeyboard();
					activity.pcMenu.showMenu();
				}
				if (activity.remoteSound != null) {
					activity.remoteSound.stopStream();
					activity.remoteSound = null;
					activity.zookViewer.RemoteSoundStreamingSetting(false);
					activity.ezHelpLib.useSound = false;
				}
				activity.zookViewer.Free();
				activity.mainServer.Free();
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.dlg_title_info);
				builder.setMessage(R.string.dlg_text_login_another);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(activity, Activity_Login.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
								Intent.FLAG_ACTIVITY_SINGLE_TOP);
						activity.startActivity(intent);
						activity.finish();
					}
				});
				builder.show();
				break;
			}
			case 1038:
			{
				activity.mainServer.SendConnectRelayServer();
				break;
			}
			case 1824:	// process list received
			{
				// The dialog's list is replaced, not appended to, by copying the viewer's
				// processNames, after its loading dialog is dismissed; nothing happens if the
				// process dialog is not open.
				ProcessListDialog dlg = activity.listDialog;
				if (dlg != null) {
					ProgressDialog progress = dlg.progressDialog;
					if (progress != null) {
						progress.dismiss();
						dlg.progressDialog = null;
					}
					dlg.processNames.clear();
					dlg.processNames.addAll(dlg.viewer.processNames);
					dlg.adapter.notifyDataSetChanged();
				}
				break;
			}
			case 1625:
			{
				// useNewFileTransfer comes from GetUseNewFileTransfer in 1184 and selects which file dialog,
				// opened by 1329, receives the result.
				if (activity.zookViewer.useNewFileTransfer)
					activity.altFileTransferDialog.onConnectResult(1);
				else
					activity.fileTransferDialog.onConnectResult(1);
				break;
			}
			case 1624:
			{
				// Same routing as 1625, but reports 0 to the chosen dialog.
				if (activity.zookViewer.useNewFileTransfer)
					activity.altFileTransferDialog.onConnectResult(0);
				else
					activity.fileTransferDialog.onConnectResult(0);
				break;
			}
			case 1924:	// screenshot
			{
				Toast toast;
				// The boolean from saveScreenshot chooses the success or the failure toast.
				if (activity.remoteScreen.saveScreenshot())
					toast = Toast.makeText(activity, R.string.zookremote_screenshot_ok, Toast.LENGTH_SHORT);
				else
					toast = Toast.makeText(activity, R.string.zookremote_screenshot_fail, Toast.LENGTH_SHORT);
				toast.show();
				break;
			}
			case 1825:	// window list received
			{
				// Closes the progress dialog opened by 1330 and redraws the window list from the
				// adapter's data.
				activity.hideProgress();
				activity.windowMenu.adapter.notifyDataSetChanged();
				break;
			}
			case 1525:	// start sound playback
			{
				// Only one sound stream exists at a time. useSound marks it as on, so
				// onResume requests streaming again.
				if (activity.remoteSound == null) {
					activity.remoteSound = new RemoteSound(activity.ezHelpLib);
					if (activity.remoteSound != null) {
						activity.remoteSound.startStream();
						activity.ezHelpLib.useSound = true;
					}
				}
				break;
			}
			case 1524:	// sound playback failed
			{
				activity.hideProgress();
				// useSound is cleared and the menu item reset, but remoteSound is not touched
				// here.
				activity.ezHelpLib.useSound = false;
				activity.popupMenu.updateSoundItem(false);
				Toast.makeText(activity, R.string.zookremote_sound_error, Toast.LENGTH_SHORT).show();
				break;
			}
			case 1534:	// sound error: falls through to stop the sound
			{
				activity.hideProgress();
				// With a stream running, the toast is shown unless the session is ending, and
				// control falls into 1536, which stops the stream; with no stream, only the menu
				// item is reset.
				RemoteSound sound = activity.remoteSound;
				if (sound != null) {
					if (!activity.finishing && !activity.connectError) {
						Toast.makeText(activity, R.string.zookremote_sound_error, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					activity.popupMenu.updateSoundItem(false);
					break;
				}
			}
			case 1536:	// stop sound
			{
				RemoteSound sound = activity.remoteSound;
				if (sound != null) {
					sound.stopStream();
					activity.remoteSound = null;
					activity.zookViewer.RemoteSoundStreamingSetting(false);
					activity.ezHelpLib.useSound = false;
				}
				// The sound menu item is reset even when no stream was running.
				activity.popupMenu.updateSoundItem(false);
				break;
			}
			case 1535:	// request sound streaming
			{
				// The progress dialog shown here is closed by 1537, 1524 or 1534.
				activity.showProgress("", activity.getString(R.string.dlg_progress_prepare));
				activity.zookViewer.RemoteSoundStreamingSetting(true);
				break;
			}
			case 1537:
			{
				activity.hideProgress();
				break;
			}
			case 1324:	// hide input method
			{
				// After the keyboard closes, the menu for the remote OS comes back: for OS 3 the
				// Android menu panel without its toggle button, otherwise the PC menu.
				activity.remoteKeyboard.hideKeyboard();
				if (activity.zookViewer.remoteOS == 3) {
					activity.androidMenu.toggleButton.setVisibility(View.GONE);
					activity.androidMenu.rootView.setVisibility(View.VISIBLE);
				}
				else {
					activity.pcMenu.showMenu();
				}
				break;
			}
			case 1325:	// show input method
			{
				// The edit field is focused and cleared, fullscreen is dropped and forced off, and
				// the soft input is shown with SHOW_FORCED; the menu for the current OS is hidden
				// while typing.
				activity.remoteKeyboard.rootView.setVisibility(View.VISIBLE);
				activity.remoteKeyboard.keyEdit.requestFocus();
				
				activity.remoteKeyboard.keyEdit.clearText();
				activity.remoteKeyboard.activity.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				activity.remoteKeyboard.activity.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

				InputMethodManager imm = (InputMethodManager)
						activity.remoteKeyboard.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(activity.remoteKeyboard.keyEdit, InputMethodManager.SHOW_FORCED);
				if (activity.zookViewer.remoteOS == 3) {
					activity.androidMenu.toggleButton.setVisibility(View.GONE);
					activity.androidMenu.rootView.setVisibility(View.GONE);
				}
				else {
					activity.pcMenu.toggleButton.setVisibility(View.GONE);
					activity.pcMenu.rootView.setVisibility(View.GONE);
				}
				break;
			}
			case 1126:	// monitor button state
			{
				RightMenu menu = activity.pcMenu;
				int monitorCount = menu.zookViewer.monitorCount;
				// A monitorCount value of 1 disables the monitor button. Any other value enables
				// it.
				if(monitorCount == 1) {
					menu.monitorButton.setBackgroundResource(R.drawable.i05_menu_monitor_dis);
					menu.monitorButton.setEnabled(false);
				}
				else {
					menu.monitorButton.setBackgroundResource(R.drawable.i05_menu_monitor);
					menu.monitorButton.setEnabled(true);
				}
				break;
			}
			case 1175:
			{
				Log.e("Activity_Remote", "ZOOKViewer.WM_CREATE_BITMAP");
				RemoteScreen screen = activity.remoteScreen;
				// The bitmap size comes from the viewer's remoteWidth and remoteHeight fields. The matrix is
				// rebuilt from reset every time, so each new bitmap starts from the identity.
				int width = activity.zookViewer.remoteWidth;
				int height = activity.zookViewer.remoteHeight;
				if (screen.bitmap != null) {
					screen.bitmap = null;
				}
				screen.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				screen.setImageBitmap(screen.bitmap);
				screen.displayMatrix.reset();
				boolean rotated = false;
				if (screen.viewer.remoteOS == 3) {
					float bitmapWidth = screen.bitmap.getWidth();
					float bitmapHeight = screen.bitmap.getHeight();
					float viewWidth = screen.getWidth();
					float viewHeight = screen.getHeight();
					// Example: a 1280x720 bitmap on a 1080x2000 view gives scale = min(1080/720,
					// 2000/1280) = 1.5. The 90-degree turn about the origin puts the image at x
					// from -1080 to 0, so the x shift is (1080-1080)/2 + 1080 = 1080 and the y
					// shift is (2000-1920)/2 = 40.
					if (viewWidth / viewHeight < 1.0F && bitmapWidth / bitmapHeight > 1.0F) {
						// landscape image on a portrait view: scale, rotate by 90 degrees and center
						float scale = Math.min(viewWidth / bitmapHeight, viewHeight / bitmapWidth);
						screen.displayMatrix.postScale(scale, scale, 0.0F, 0.0F);
						screen.displayMatrix.postRotate(90.0F, 0.0F, 0.0F);
						float scaledWidth = bitmapHeight * scale;
						screen.displayMatrix.postTranslate((viewWidth - scaledWidth) / 2.0F + scaledWidth,
								(viewHeight - scale * bitmapWidth) / 2.0F);
						rotated = true;
					}
					else {
						// fit inside the view and center
						float scale = Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight);
						screen.displayMatrix.postScale(scale, scale, 0.0F, 0.0F);
						screen.displayMatrix.postTranslate((viewWidth - bitmapWidth * scale) / 2.0F,
								(viewHeight - scale * bitmapHeight) / 2.0F);
					}
					screen.rotated = rotated;
					// imageWidth and imageHeight hold the on-screen size after scaling and any
					// rotation, found by mapping the bitmap bounds through the matrix.
					RectF src = new RectF(0.0F, 0.0F, bitmapWidth, bitmapHeight);
					RectF dst = new RectF();
					screen.displayMatrix.mapRect(dst, src);
					screen.imageWidth = dst.width();
					screen.imageHeight = dst.height();
				}
				else {
					float bitmapWidth = screen.bitmap.getWidth();
					float bitmapHeight = screen.bitmap.getHeight();
					float viewWidth = screen.getWidth();
					float viewHeight = screen.getHeight();
					// Only a bitmap smaller than the view in both sizes is enlarged, to fit with
					// its top-left at the origin; for example, 800x600 in 1080x1920 is scaled by
					// min(1.35, 3.2) = 1.35. Larger bitmaps keep the identity matrix, and in this
					// branch imageWidth and imageHeight stay at the unscaled bitmap size.
					if (bitmapWidth < viewWidth && bitmapHeight < viewHeight) {
						RectF src = new RectF(0.0F, 0.0F, bitmapWidth, bitmapHeight);
						RectF dst = new RectF(0.0F, 0.0F, viewWidth, viewHeight);
						screen.displayMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
					}
					screen.imageWidth = bitmapWidth;
					screen.imageHeight = bitmapHeight;
				}
				screen.setImageMatrix(screen.displayMatrix);
				screen.invalidate();
				break;
			}
			case 1184:
			{
				Log.e("Activity_Remote", "ZOOKViewer.WM_REMOTE_INIT_OK");
				
				activity.zookViewer.remoteHost = activity.zookViewer.GetRemoteComputerName();
				activity.zookViewer.remoteIP = activity.zookViewer.GetRemoteComputerIP();
				// The viewer fields are filled from the getters as named. remoteOS and useNewFileTransfer, set
				// here, decide the menu, orientation and file dialog kind for the rest of the
				// session.
				activity.zookViewer.remoteOS = activity.zookViewer.GetRemoteComputerOS();
				activity.zookViewer.useNewFileTransfer = activity.zookViewer.GetUseNewFileTransfer();
				activity.zookViewer.scaleFactor = activity.zookViewer.GetScaleFactor();
				
				String desc = activity.zookViewer.remoteHost;
				// OS 3 locks portrait and shows the Android menu with no mouse controls; other
				// OSes show the PC menu, and mouse mode 1 shows the button layout and hides the
				// pad.
				if (activity.zookViewer.remoteOS == 3) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					activity.androidMenu.toggleButton.setVisibility(View.GONE);
					activity.androidMenu.rootView.setVisibility(View.VISIBLE);
					activity.mouseLayout.hide();
					activity.padLayout.hide();
				}
				else {
					activity.pcMenu.showMenu();
					if (activity.mouseMode == 1) {
						activity.mouseLayout.root.setVisibility(View.VISIBLE);
						activity.mouseLayout.remote.padLayout.hide();
					}
					else {
						activity.mouseLayout.hide();
					}
				}
				
				// The tip dialog is kept in tipDialog so onConfigurationChanged can refresh
				// its pages.
				if (activity.ezHelpLib.showTip) {
					activity.tipDialog = new RemoteTipDialog(activity);
					activity.tipDialog.show();
				}
				break;
			}
			case 1329:	// open the file transfer dialog
			{
				// A dialog is created only when none is stored, so a repeated request while one is
				// open does nothing. The new kind starts with CheckVncFileTransfer and the old
				// kind with a streaming request, each behind its own progress dialog.
				if (activity.zookViewer.useNewFileTransfer) {
					if (activity.altFileTransferDialog == null) {
						activity.altFileTransferDialog = new RemoteFileDialog2(activity);
						activity.altFileTransferDialog.show();
						activity.altFileTransferDialog.progressDialog = ProgressDialog.show(
								new ContextThemeWrapper(activity.altFileTransferDialog.activity,
										android.R.style.Theme_Holo_Light_Dialog_MinWidth),
								"", activity.altFileTransferDialog.activity.getString(R.string.remote_file_transfer_msg1),
								true);
						activity.altFileTransferDialog.activity.zookViewer.CheckVncFileTransfer();
					}
				}
				else {
					if (activity.fileTransferDialog == null) {
						activity.fileTransferDialog = new RemoteFileDialog(activity);
						activity.fileTransferDialog.show();
						activity.fileTransferDialog.progressDialog = ProgressDialog.show(
								new ContextThemeWrapper(activity.fileTransferDialog.activity,
										android.R.style.Theme_Holo_Light_Dialog_MinWidth),
								"", activity.fileTransferDialog.activity.getString(R.string.remote_file_transfer_msg1),
								true);
						activity.fileTransferDialog.zookViewer.RemoteFileStreamingSetting(true);
					}
				}
				break;
			}
			case 1330:	// request the window list
			{
				// The stored window images are cleared before the count is requested; 1825 hides
				// the progress dialog when the list arrives.
				activity.showProgress("", activity.getString(R.string.dlg_progress_prepare));
				activity.zookViewer.exeWinImages.clear();
				activity.zookViewer.SendExeWinCountCmd();
				break;
			}
			case 1734:
			{
				// Messages 1734 to 1736 reach the new-kind dialog only while it is open and the
				// session is neither finishing nor in error.
				RemoteFileDialog2 dlg = activity.altFileTransferDialog;
				if (dlg != null && !activity.finishing && !activity.connectError) {
					String desc = (String) msg.obj;
					dlg.showAccessError();
				}
				break;
			}
			case 1735:
			{
				RemoteFileDialog2 dlg = activity.altFileTransferDialog;
				if (dlg != null && !activity.finishing && !activity.connectError) {
					dlg.onTransferEvent(msg.arg1, (String) msg.obj);
				}
				break;
			}
			case 1736:
			{
				RemoteFileDialog2 dlg = activity.altFileTransferDialog;
				if (dlg != null && !activity.finishing && !activity.connectError) {
					dlg.onTransferError(msg.arg1, (String) msg.obj);
				}
				break;
			}
			case 1634:
			{
				// Reaches the old-kind dialog only while it is open and the session is neither
				// finishing nor in error.
				RemoteFileDialog dlg = activity.fileTransferDialog;
				if (dlg != null && !activity.finishing && !activity.connectError) {
					dlg.onFileStreamingStart((String) msg.obj);
				}
				break;
			}
			case 1635:
			case 1636:	// remote folder navigation result
			{
				RemoteFileDialog dlg = activity.fileTransferDialog;
				if (dlg == null)
					break;
				int code = msg.arg1;
				String desc = (String) msg.obj;
				// A code of 0 reports the access failure and re-enables the list. Otherwise,
				// navMode sets the path stack (1 pushes currentPath, -1 pops the last entry, any
				// other value leaves it unchanged), and then RemoteListTask runs with desc.
				if (code == 0) {
					dlg.showMessage(dlg.activity.getString(R.string.remote_file_server_access_fail), false);
					dlg.remoteProgress.setVisibility(View.GONE);
					dlg.remoteListView.setEnabled(true);
				}
				else {
					if (dlg.navMode == 1) {
						dlg.pathStack.add(dlg.currentPath);
					}
					else if (dlg.navMode == -1) {
						dlg.pathStack.remove(dlg.pathStack.size() - 1);
					}
					dlg.new RemoteListTask().execute(desc);
				}
				break;
			}
			case 1637:	// remote file delete result
			{
				RemoteFileDialog dlg = activity.fileTransferDialog;
				if (dlg == null)
					break;
				// On failure, the error is shown only if the user has not cancelled. On success,
				// the item at transferIndex is removed from the remote list, the index advances,
				// and NextStepRunnable runs 500 ms later; for example, with 3 selected items the
				// third deletion moves the index from 2 to 3, and since 3 >= 3 the progress is set
				// to 100.
				if (msg.arg1 == 0) {
					if (!dlg.cancelled) {
						dlg.dismissProgress();
						dlg.showMessage(dlg.activity.getString(R.string.remote_file_delete_fail), false);
					}
				}
				else {
					RemoteFileDialog.FileItem deletedItem = dlg.selectedItems.get(dlg.transferIndex);
					dlg.remoteItems.remove(deletedItem);
					dlg.remoteAdapter.notifyDataSetChanged();
					if (!dlg.cancelled) {
						dlg.transferIndex++;
						if (dlg.transferIndex >= dlg.selectedItems.size()) {
							dlg.progressDialog.setProgress(100);
						}
						dlg.remoteListView.postDelayed(new NextStepRunnable(dlg), 500);
					}
				}
				break;
			}
			case 1638:	// receive file status
			{
				RemoteFileDialog dlg = activity.fileTransferDialog;
				if (dlg == null)
					break;
				int code = msg.arg1;
				String desc = (String) msg.obj;
				// Code 0 is a failure, after which LocalScanTask rescans whether or not the user
				// cancelled. Code 1 finishes an item, which is deselected and followed by
				// FinishStepRunnable after 500 ms. Code 2 sets the progress from desc via
				// parseInt, or to 100 for a zero-size item.
				if (code == 0) {
					if (!dlg.cancelled) {
						dlg.dismissProgress();
						dlg.showMessage(dlg.activity.getString(R.string.remote_file_transfer_fail), false);
					}
					dlg.new LocalScanTask().execute();
				}
				else if (code == 1) {
					dlg.selectedItems.get(dlg.transferIndex).selected = false;
					dlg.remoteAdapter.notifyDataSetChanged();
					if (!dlg.cancelled) {
						dlg.progressDialog.setProgress(100);
						dlg.transferIndex++;
						dlg.remoteListView.postDelayed(new FinishStepRunnable(dlg), 500);
					}
				}
				else if (code == 2 && !dlg.cancelled) {
					if (dlg.selectedItems.get(dlg.transferIndex).size == 0)
						dlg.progressDialog.setProgress(100);
					else
						dlg.progressDialog.setProgress(Integer.parseInt(desc));
				}
				break;
			}
			case 1639:	// send file status
			{
				RemoteFileDialog dlg = activity.fileTransferDialog;
				if (dlg == null)
					break;
				int code = msg.arg1;
				String desc = (String) msg.obj;
				// Same codes as 1638, for sending: a failure refreshes the remote list, and a
				// finished item is deselected in the local list and followed by CompleteRunnable.
				if (code == 0) {
					if (!dlg.cancelled) {
						dlg.dismissProgress();
						dlg.showMessage(dlg.activity.getString(R.string.remote_file_transfer_fail), false);
					}
					dlg.refreshRemoteList();
				}
				else if (code == 1) {
					dlg.selectedItems.get(dlg.transferIndex).selected = false;
					dlg.localAdapter.notifyDataSetChanged();
					if (!dlg.cancelled) {
						dlg.progressDialog.setProgress(100);
						dlg.transferIndex++;
						dlg.localListView.postDelayed(new CompleteRunnable(dlg), 500);
					}
				}
				else if (code == 2 && !dlg.cancelled) {
					if (dlg.selectedItems.get(dlg.transferIndex).size == 0)
						dlg.progressDialog.setProgress(100);
					else {
						dlg.progressDialog.setProgress(Integer.parseInt(desc));
					}
				}
				break;
			}
			default:
				break;
			}
		}
	}
	
	/**
	 * Reports the session close over HTTPS in the background while a progress dialog shows, then
	 * opens the next screen; onPreExecute, doInBackground and onPostExecute run in that AsyncTask
	 * order.
	 */
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	public class CloseAlertTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		public Integer doInBackground(Void... params) {
			try {
				String strURL;
				StringBuilder sb;
				// serviceSite values 1 and 2 each pick their own host, and any other value uses
				// the default host; the report number goes in ridx, and os is always 3.
				switch (mainServer.serviceSite) {
					case 1:
						sb = new StringBuilder();
						sb.append("https://www.helpdesk-jp.example/include/remote_close_alert.php?ridx=");
						sb.append(mainServer.GetReportNumber());
						break;
						
					case 2:
						sb = new StringBuilder();
						sb.append("https://www.helpdesk-vn.example/include/remote_close_alert.php?ridx=");
						sb.append(mainServer.GetReportNumber());
						break;
						
					default:
						sb = new StringBuilder();
						sb.append("https://www.helpdesk-kr.example/include/remote_close_alert.php?ridx=");
						sb.append(mainServer.GetReportNumber());
						break;
				}
				sb.append("&os=");
				sb.append(3);
				strURL = sb.toString();
				// Any non-null response counts as success (1); a null response or any exception
				// gives 0.
				String result = ezHelpLib.HttpsGet(strURL, "EUC-KR", 30);
				if (result != null)
					return 1;
			}
			catch (Exception e) {
			}
			return 0;
		}

		@Override
		public void onPostExecute(Integer result) {
			// This closes the dialog opened in onPreExecute, unless a message closed it first.
			hideProgress();
			// The result is not consulted: the report screen opens when the main server asks for a
			// user report, otherwise the waiting screen is brought to the front, and this activity
			// finishes either way.
			Intent intent;
			if (mainServer.GetShowUserReport()) {
				intent = new Intent(Activity_Remote.this, Activity_Report.class);
			}
			else {
				intent = new Intent(Activity_Remote.this, Activity_Waiting.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			startActivity(intent);
			finish();
		}

		@Override
		public void onPreExecute() {
			ContextThemeWrapper tw = new ContextThemeWrapper(
					Activity_Remote.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
			// Overwrites any progress dialog still stored in the field.
			progressDialog = ProgressDialog.show(tw, "", getText(R.string.dlg_progress_report), true);
		}
	}
}
