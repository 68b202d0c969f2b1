/*
 * Runs the login screen: it restores the saved id, password, auto-login flag and service region
 * from the shared EzHelpLib instance, saves user choices to default SharedPreferences, and starts
 * the connection to the shared MainServer. Login, whether from the button or from auto-login in
 * onCreate, posts a message to MessageHandler and shows a progress dialog. The handler later
 * receives the server's outcome codes through the handler field that onResume installs on
 * MainServer, and either opens Activity_Waiting or shows a result dialog. Storage permission state
 * is kept in helpLib flags that onCreate, onResume, requestStoragePermission and the permission
 * callback read and clear.
 */
package com.brariro.ezhelp;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.remotefile.LoginOptionPopup;

import com.brariro.lib.EzHelpLib;
import com.brariro.lib.MainServer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Activity_Login extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Turns message codes into UI actions on the main thread. Some codes come from this activity's
	 * own posts, and the others arrive through MainServer, which holds this handler. The
	 * no-argument Handler constructor binds it to the looper of the thread that builds the
	 * activity.
	 */
	public static class MessageHandler extends Handler {
		/**
		 * Only read once, in the constructor, to fill activity; every case in handleMessage then
		 * goes through activity.
		 */
		public WeakReference<Activity_Login> activityRef;
		public Activity_Login activity;
		
		/**
		 * Built during field initialisation of Activity_Login, so the activity passed in is the
		 * one under construction.
		 */
		public MessageHandler(Activity_Login activity) {
			activityRef = new WeakReference<Activity_Login>(activity);
			this.activity = activityRef.get();
		}
		
		/**
		 * Most cases only fill in a dialog builder, and the shared show at the end displays it.
		 * Case 1036 shows its own dialog and returns early, and case 1034 builds no dialog. Codes
		 * not listed here are ignored.
		 */
		@Override
		public void handleMessage(Message msg) {
			AlertDialog.Builder dialog = null;
			
			switch (msg.what) {
			case 1000:	// user id is empty
				dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
				dialog.setTitle(R.string.dlg_title_info);
				dialog.setMessage(R.string.dlg_text_id_input);
				dialog.setCancelable(false);
				dialog.setPositiveButton(R.string.dlg_btn_yes, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				break;
			case 1001:	// password is empty
				dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
				dialog.setTitle(R.string.dlg_title_info);
				dialog.setMessage(R.string.dlg_text_pw_input);
				dialog.setCancelable(false);
				dialog.setPositiveButton(R.string.dlg_btn_yes, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				break;
				
			case 1034:	// connect to the server
				// Load, service type and capture driver are set before Connect. Connect uses the
				// id and password that the login button or the stored preferences put into
				// helpLib.
				activity.mainServer.Load();
				activity.mainServer.SetServiceType(256);
				activity.mainServer.SetUseDriver(activity.helpLib.captureDriver);
				activity.mainServer.Connect(activity.helpLib.userId, activity.helpLib.userPassword);
				break;
				
			case 1035:	// connected
				// Two-pass hand-off. If a progress dialog is still showing, it is dismissed and
				// the same code is reposted 500 ms later. On that second pass progressDialog is
				// null, so the else branch runs and the waiting screen opens.
				if (activity.progressDialog != null) {
					activity.dismissProgress();
					sendEmptyMessageDelayed(1035, 500);
				} else {
					// Copies the server's login account into serviceSite before the next screen
					// starts.
					activity.mainServer.serviceSite = activity.mainServer.GetLoginAcount();
					
					Intent intent = new Intent(activity, Activity_Waiting.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
									Intent.FLAG_ACTIVITY_SINGLE_TOP);
					activity.startActivity(intent);
				}
				break;
				
			case 1036:	// connection failed
				activity.dismissProgress();
				
				dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
				dialog.setTitle(R.string.dlg_title_info);
				dialog.setMessage(R.string.dlg_text_login_fail);
				dialog.setCancelable(false);
				dialog.setPositiveButton(R.string.dlg_btn_yes, new OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// Unlike the other failure cases, the server is freed right after the dialog
				// appears, not when the button is pressed.
				dialog.show();
				activity.mainServer.Free();
				return;
				
			case 24:	// license exceeded
				activity.dismissProgress();
				
				dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
				dialog.setTitle(R.string.dlg_title_info);
				dialog.setMessage(R.string.dlg_text_license_over);
				dialog.setCancelable(false);
				// The server is released only when the user presses Yes. The same holds for the
				// version-mismatch case below.
				dialog.setPositiveButton(R.string.dlg_btn_yes, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.mainServer.Free();
					}
				});
				break;

			case 25:	// version mismatch
				activity.dismissProgress();
				
				dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
				dialog.setTitle(R.string.dlg_title_info);
				dialog.setMessage(R.string.dlg_text_version_error);
				dialog.setCancelable(false);
				dialog.setPositiveButton(R.string.dlg_btn_yes, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.mainServer.Free();
					}
				});
				break;
				
			case 21:	// already logged in, ask to log in again
				activity.dismissProgress();
				
				dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
				dialog.setTitle(R.string.dlg_title_info);
				dialog.setMessage(R.string.dlg_text_login_again);
				dialog.setCancelable(false);
				// Yes shows the connect progress again and resends the certify command with true.
				// The outcome returns through this handler, so it lands back in case 1035 or a
				// failure case. No frees the server instead.
				dialog.setPositiveButton(R.string.dlg_btn_yes, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.showProgress("", activity.getString(R.string.dlg_progress_connect));
						activity.mainServer.SendCertifyCmd(true);
					}
				});
				dialog.setNegativeButton(R.string.dlg_btn_no, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.mainServer.Free();
					}
				});
				break;
			}
			
			// One show for the cases that only built a dialog. Case 1034 leaves dialog null and so
			// shows nothing.
			if (dialog != null)
				dialog.show();
		}
	}
	
	/**
	 * Views and helpers are assigned in onCreate and are null before it runs.
	 */
	public EditText loginIdEdit;
	public EditText loginPwEdit;
	public TextView autoLoginText;
	public TextView regionText;
	
	public LoginOptionPopup optionMenu;
	
	/**
	 * Created with the activity, so its handler exists before onCreate. onResume hands it to
	 * mainServer.
	 */
	public MessageHandler messageHandler = new MessageHandler(this);
	
	/**
	 * Shared singleton holding credentials, flags and the MainServer. onBackPressed frees it and
	 * clears EzHelpLib.instance.
	 */
	public EzHelpLib helpLib;
	public MainServer mainServer;
	
	public ProgressDialog progressDialog;
	
	/**
	 * Display names in index order 0 Korea, 1 Japan, 2 Vietnam. This order matches regionIndex and
	 * the single-choice dialog positions.
	 */
	public String[] serviceNames;
	/**
	 * Index of the region currently applied, set only by updateRegion.
	 */
	public int regionIndex;
	
	/**
	 * Starts as granted and is set again in onCreate. Below Android M it stays granted, so the
	 * permission check never blocks auto-login there.
	 */
	public int permissionState = PackageManager.PERMISSION_GRANTED;
	/**
	 * Holds the choice made in the region dialog until Yes applies it or the dialog is dismissed.
	 */
	public int pendingRegionIndex;
	
	/**
	 * The order matters: views are bound and listeners installed before the permission check,
	 * because that check can return early and skip auto-login.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// Lets the login screen wake the device and appear over the lock screen, and keeps the
		// display on while it is open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
							 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
							 WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );
		setContentView(R.layout.activity_login);
		
		helpLib = EzHelpLib.getInstance(this);
		
		// Reset to 0 each time the login screen is created.
		helpLib.sessionState = 0;
		mainServer = helpLib.mainServer;
		
		View lay = findViewById(R.id.login_title_layout);
		String sw = lay.getTag().toString();

		// the layout tag tells which screen-width resource set was loaded
		if (sw.contains("sw")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

			// Saved in the shared helpLib, so the screen size class stays available beyond this
			// activity.
			helpLib.largeScreen = true;
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			helpLib.largeScreen = false;
		}
			
		loginIdEdit = (EditText)findViewById(R.id.login_id_edit);
		if (helpLib.userId != null && helpLib.userId.length() > 0)
			loginIdEdit.setText(helpLib.userId);
		// Places the cursor after any restored id. With an empty field, length 0 puts it at the
		// start.
		loginIdEdit.setSelection(loginIdEdit.length());
		
		loginPwEdit = (EditText)findViewById(R.id.login_pw_edit);
		if (helpLib.userPassword != null && helpLib.userPassword.length() > 0)
			loginPwEdit.setText(helpLib.userPassword);
		
		autoLoginText = (TextView)findViewById(R.id.login_autocheck_txt);
		autoLoginText.setCompoundDrawablesWithIntrinsicBounds(helpLib.autoLogin ? R.drawable.i01_login_chkbg_chk : R.drawable.i01_login_chkbg1, 0, 0, 0);
		autoLoginText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Flips the in-memory flag, updates the checkbox icon, and saves the new value
				// under AUTOLOGIN. commit writes the preference synchronously.
				boolean bChecked = !helpLib.autoLogin;
				
				helpLib.autoLogin = bChecked;
				autoLoginText.setCompoundDrawablesWithIntrinsicBounds(bChecked ? R.drawable.i01_login_chkbg_chk : R.drawable.i01_login_chkbg1, 0, 0, 0);
				
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Activity_Login.this).edit();
				editor.putBoolean("AUTOLOGIN", bChecked);
				editor.commit();
			}
		});

		serviceNames = new String[] {
			getResources().getString(R.string.login_service_korea),
			getResources().getString(R.string.login_service_japan),
			getResources().getString(R.string.login_service_vietnam)
		};
		
		regionText = (TextView)findViewById(R.id.login_region_txt);
		// Sets regionIndex and the icon and label from the stored region string before any dialog
		// uses regionIndex as its checked item.
		updateRegion(helpLib.serviceRegion);
		regionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(Activity_Login.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
				dialog.setTitle(R.string.login_service_region);
				// Resets the pending choice to the applied region each time the dialog opens, so a
				// choice made earlier and then cancelled does not carry over.
				pendingRegionIndex = regionIndex;
				dialog.setSingleChoiceItems(serviceNames, regionIndex, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pendingRegionIndex = which;
					}
				});
				dialog.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Nothing changes if the user confirms the region already in use.
						// Otherwise the index maps back to a code, for example pendingRegionIndex
						// 1 becomes "ja", and any index other than 0 or 1 becomes "vi".
						if (pendingRegionIndex != regionIndex) {
							if (pendingRegionIndex == 0)
								helpLib.serviceRegion = "ko";
							else if (pendingRegionIndex == 1)
								helpLib.serviceRegion = "ja";
							else
								helpLib.serviceRegion = "vi";
							
							updateRegion(helpLib.serviceRegion);
							// The new region is applied to the label, then the language, then the
							// stored SERVICE_REGION preference, in that order.
							helpLib.SetLanguage(helpLib.serviceRegion);
							
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Activity_Login.this).edit();
							editor.putString("SERVICE_REGION", helpLib.serviceRegion);
							editor.commit();
						}
					}
				});
				dialog.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.show();
			}
		});
		
		// Shows a plain information dialog. Its Yes button only closes it.
		Button helpButton = (Button)findViewById(R.id.login_region_help_btn);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(Activity_Login.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
				dialog.setMessage(R.string.login_region_help_text);
				dialog.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.show();
			}
		});
		
		// Validates, saves and then starts the connection. If both fields are empty, only the id
		// message (1000) is posted, because the id check returns first.
		Button loginButton = (Button)findViewById(R.id.login_btn);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides the soft keyboard first so it does not cover the dialogs that follow.
				InputMethodManager inputManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);                
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				
				String userId, userPassword;
				
				userId = loginIdEdit.getText().toString();
				if (userId.length() <= 0) {
					messageHandler.sendEmptyMessage(1000);
					return;
				}
				
				userPassword = loginPwEdit.getText().toString();
				if (userPassword.length() <= 0) {
					messageHandler.sendEmptyMessage(1001);
					return;
				}
				
				// The credentials go into helpLib because case 1034 reads them from there when it
				// calls Connect.
				helpLib.userId = userId;
				helpLib.userPassword = userPassword;
				
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Activity_Login.this).edit();
				// Both values pass through EzHelpLib.encrypt before they are stored under USERID
				// and USERPW.
				editor.putString("USERID", EzHelpLib.encrypt(userId));
				editor.putString("USERPW", EzHelpLib.encrypt(userPassword));
				editor.commit();
				
				// The message is only queued. The progress dialog is therefore shown before case
				// 1034 runs on the same looper.
				messageHandler.sendEmptyMessage(1034);
				showProgress("", getString(R.string.dlg_progress_connect));
			}
		});
		
		// optionMenu is assigned further down in onCreate. This listener reads it only when
		// clicked, after onCreate has finished.
		findViewById(R.id.login_option_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// show the popup right-aligned with the button, just below it
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				optionMenu.contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				int popupWidth = optionMenu.contentView.getMeasuredWidth();
				// Right-aligns the popup with the button. For a button at screen x 600 with width
				// 100 and a popup 300 wide, x is 600 + 100 - 300 = 400. y is the button's top plus
				// its height, so the popup sits just below it.
				int x = location[0] + view.getWidth() - popupWidth;
				int y = location[1] + view.getHeight();
				optionMenu.popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
			}
		});
		
		// Clicks on the popup's buttons come back through listener.
		optionMenu = new LoginOptionPopup(this);
		optionMenu.listener = new LoginOptionPopup.LoginOptionListener() {
			@Override
			public void onOptionClick(View view) {
				Intent intent = null;
				
				// The settings and local file buttons open their screens. For any other view the
				// popup only closes.
				if (view.getId() == R.id.login_setting_btn) {
					intent = new Intent(Activity_Login.this, Activity_Setting.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							       	Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else if (view.getId() == R.id.login_localfile_btn) {
					intent = new Intent(Activity_Login.this, Activity_LocalFile.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					   				Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
				
				// Runs for every option click, including ids that match neither branch.
				optionMenu.popupWindow.dismiss();
			}
        };
		
		// Reset to granted so the result reflects only the current check. From M on it takes the
		// actual WRITE_EXTERNAL_STORAGE state.
		permissionState = PackageManager.PERMISSION_GRANTED;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			permissionState = PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		// Without the storage permission, onCreate stops here. That skips auto-login and also
		// leaves permissionRequestPending and storagePermitted as they were.
		if (permissionState != PackageManager.PERMISSION_GRANTED)
			return;
		
		// Auto-login runs only while autoLoginPending is set. The flag is cleared even when the
		// stored id or password is empty, so the attempt happens at most once until the flag is
		// set again elsewhere.
		if (helpLib.autoLoginPending && helpLib.autoLogin &&
			helpLib.userId != null && helpLib.userPassword != null) {
			// The outer check makes sure both values are non-null. This inner check skips the
			// attempt when either value is empty, but the pending flag is still cleared below.
			if (helpLib.userId.length() > 0 && helpLib.userPassword.length() > 0) {
				messageHandler.sendEmptyMessage(1034);
				showProgress("", getString(R.string.dlg_progress_connect));
			}
			helpLib.autoLoginPending = false;
		}
		// Reached only when the storage permission is granted. Any pending request is dropped and
		// storage is marked usable.
		helpLib.permissionRequestPending = false;
		helpLib.storagePermitted = true;
	}
		
	/**
	 * Only the first denied WRITE_EXTERNAL_STORAGE entry is handled. The break after its dialog
	 * ends the loop, so later entries are not checked. Granted results and other permissions cause
	 * no action here.
	 */
	@SuppressLint({ "NewApi", "Override" })
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int i;
		
		for (i = 0; i < permissions.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					AlertDialog.Builder dialog = null;
					boolean showRationale = false;
					
					// Below M, showRationale stays false, so the settings-page branch is used.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
						showRationale = shouldShowRequestPermissionRationale(permissions[i]);
					
					// If a rationale can be shown, the app explains and asks again. Otherwise the
					// user can no longer be prompted in-app, so Yes opens the system settings page
					// instead. In both branches No turns storagePermitted off.
					if (showRationale) {
						dialog = new AlertDialog.Builder(new ContextThemeWrapper(Activity_Login.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
						dialog.setTitle(R.string.dlg_title_info);
						dialog.setMessage(R.string.permission_externalstorage_request);
						dialog.setCancelable(false);
						dialog.setPositiveButton(R.string.dlg_btn_yes, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								requestStoragePermission();
							}
						});
						dialog.setNegativeButton(R.string.dlg_btn_no, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								helpLib.storagePermitted = false;
							}
						});
					} else {
						dialog = new AlertDialog.Builder(new ContextThemeWrapper(Activity_Login.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
						dialog.setTitle(R.string.dlg_title_info);
						dialog.setMessage(R.string.permission_externalstorage_request);
						dialog.setCancelable(false);
						dialog.setPositiveButton(R.string.dlg_btn_yes, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
								// open the app's system settings page so the user can grant the permission
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								intent.setData(Uri.fromParts("package", getPackageName(), null));
								startActivity(intent);
							}
						});
						dialog.setNegativeButton(R.string.dlg_btn_no, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								helpLib.storagePermitted = false;
							}
						});
					}
					dialog.show();
					break;
				}
			}
		}
	}
	
	/**
	 * Runs after onCreate and on every return to this screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Set again on each resume so MainServer's handler field points back at this screen's
		// handler whenever it comes to the foreground.
		mainServer.handler = messageHandler;
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// permissionRequestPending triggers a single permission request, after which the flag is
			// cleared.
			if (helpLib.permissionRequestPending) {
				requestStoragePermission();
				// Cleared right after the request. The request's result arrives later in
				// onRequestPermissionsResult.
				helpLib.permissionRequestPending = false;
			}
		}
	}
	
	@SuppressLint("NewApi")
	public void requestStoragePermission() {
		// Request code 1 is ignored by onRequestPermissionsResult. If the permission is already
		// granted, no request is made and storagePermitted is switched on directly.
		int ret = PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ArrayList<String> permissions = new ArrayList<String>();
		
		if (ret != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Only the one missing permission is requested. The array is built from the list, so
			// it has exactly one entry here.
			ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1);
		} else
			helpLib.storagePermitted = true;
	}
	
	/**
	 * Maps a region code to regionIndex, icon and label. "ja" gives 1 and "vi" gives 2. Any other
	 * value, including "ko", falls back to 0 (Korea). region must not be null, because equals is
	 * called on it.
	 */
	public void updateRegion(String region) {
		if (region.equals("ja")) {
			regionIndex = 1;
			regionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.jp_ico, 0, 0, 0);
			regionText.setText(R.string.login_service_japan);
		} else if (region.equals("vi")) {
			regionIndex = 2;
			regionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ve_ico, 0, 0, 0);
			regionText.setText(R.string.login_service_vietnam);
		} else {
			regionIndex = 0;
			regionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.korea_ico, 0, 0, 0);
			regionText.setText(R.string.login_service_korea);
		}
	}
	
	/**
	 * Shows an indeterminate progress dialog and keeps it in progressDialog. Case 1035 uses the
	 * non-null state of that field to choose its first pass.
	 */
	public void showProgress(String title, String message) {
		progressDialog = ProgressDialog.show(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_MinWidth),
                                             title, message, true);
    }
	
	/**
	 * Calling it again when no dialog is showing does nothing. Clearing the field is what lets
	 * case 1035 move on to opening the waiting screen.
	 */
	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
    }
	
	/**
	 * Confirms before quitting. Quit frees the server and the EzHelpLib singleton, then finishes
	 * the activity. No leaves everything as it was.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
		dialog.setTitle(R.string.dlg_title_info);
		dialog.setMessage(R.string.dlg_text_quit);
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.dlg_btn_quit, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				mainServer.Free();
				// Clearing the static instance means that a later getInstance call cannot reuse
				// the freed object.
				if (EzHelpLib.instance != null) {
					EzHelpLib.instance.Free();
					EzHelpLib.instance = null;
				}
				
				finish();
			}
		});
		dialog.setNegativeButton(R.string.dlg_btn_no, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		dialog.show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
