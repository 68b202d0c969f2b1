/*
 * Runs the idle screen of a remote support session. It shows the user id, the waiting number, a
 * six-digit connect number, the support page and the days left until the service ends. It also
 * reacts to messages that the shared MainServer posts to its MessageHandler. onCreate binds the
 * EzHelpLib singleton and its server to this screen's handler and sets sessionState to 1. onResume
 * registers the handler again and shows any disconnect or reconnect notice that was held back
 * while a screen with state 2 or 3 was in front. Server messages open dialogs and progress
 * spinners, start the remote screen or run ReportTask; confirmed logout, disconnect and
 * logged-in-elsewhere dialogs free the server and return to Activity_Login.
 */
package com.brariro.ezhelp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.remotefile.ReportTouchListener;
import app.remotefile.WaitingExitListener;

import com.brariro.lib.EzHelpLib;
import com.brariro.lib.MainServer;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Activity_Waiting extends Activity {
	public EzHelpLib ezHelpLib;
	public MainServer server;

	public TextView idText;
	public TextView agentNumberText;
	public TextView connectNumberText;
	public TextView supportLinkText;
	public TextView serviceEndText;
	/**
	 * Holds at most one spinner at a time; dismissProgress closes it and clears the field, so
	 * anything that opens a new spinner should call that first or the old one can no longer be
	 * reached.
	 */
	public ProgressDialog progressDialog;

	public MessageHandler handler;
	/**
	 * Set only on the restore path of onCreate, where ezHelpLib and server stay unassigned;
	 * onResume checks it so it never touches those null fields.
	 */
	public boolean inBackground;

	/**
	 * Kept so that a later connect-request message (1044) can close the reconnect notice opened in
	 * onResume.
	 */
	public AlertDialog reconnectDialog;

	/**
	 * Set before the server is freed on a confirmed logout, so that a connection-closed message
	 * arriving afterwards is ignored instead of raising a disconnect dialog.
	 */
	public boolean loggedOut;

	/**
	 * Set when a connection-closed message arrives while another screen is in front (sessionState
	 * not 1); onResume then shows the disconnect dialog once this screen is visible again.
	 */
	public boolean disconnectPending;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keep the screen on and show over the lock screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		inBackground = false;

		setContentView(R.layout.activity_waiting);

		handler = new MessageHandler(this);
		reconnectDialog = null;
		loggedOut = false;
		disconnectPending = false;

		// onSaveInstanceState always writes ENTER_BACKGROUND as true, so any recreation that
		// carries a saved bundle takes the else branch; only a fresh start binds to the shared
		// library.
		if (savedInstanceState == null || savedInstanceState.getBoolean("ENTER_BACKGROUND") == false) {

			ezHelpLib = EzHelpLib.getInstance(this);
			ezHelpLib.sessionState = 1;
			server = ezHelpLib.mainServer;
			// Server messages are delivered to this activity's handler from here on.
			server.handler = handler;

			if (ezHelpLib.largeScreen == true) {
				// Rotation follows the sensor only on a large screen; otherwise the screen is fixed
				// to portrait.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

		} else {

			// Restore path: relaunches the app's launcher activity in a cleared task and kills
			// this process, so the app restarts from the beginning instead of resuming this screen
			// without a server.
			Intent restartApp = getPackageManager().getLaunchIntentForPackage(getPackageName());
			restartApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(restartApp);

			inBackground = true;
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}

		// Setup text fields
		idText = (TextView)findViewById(R.id.waiting_id_txt);
        idText.setText(ezHelpLib.userId);

		agentNumberText = (TextView)findViewById(R.id.waiting_agent_number_txt);
        agentNumberText.setText(Integer.toString(server.GetWaitNo()));

		connectNumberText = (TextView)findViewById(R.id.waiting_connect_number_txt);
        // Pads the certificate number to six digits, for example 4271 becomes "004271".
        connectNumberText.setText(String.format("%06d", server.GetCertNo()));

		supportLinkText = (TextView)findViewById(R.id.waiting_support_link_txt);
        supportLinkText.setText(server.GetClientPage());

		serviceEndText = (TextView)findViewById(R.id.waiting_service_end_txt);
		// Stays 0 when the expiry date cannot be parsed, so the label still shows with zero days.
		long dday = 0;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Date today = new Date();
			// The parsed date is midnight at the start of the expiry day in the default time zone.
			Date serviceEndDate = dateFormat.parse(server.GetExpireDate());
			long gap = serviceEndDate.getTime() - today.getTime();
			// Integer division truncates toward zero. Example: expiry 3 days ahead at midnight and
			// now 10:00 gives a gap of 2 days 14 hours, so dday is 2; expiry today with now 10:00
			// gives minus 10 hours, so dday is 0.
			dday = gap / (24*60*60*1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		serviceEndText.setText(String.format(getString(R.string.waiting_service_end_format), server.GetExpireDate(), dday));

		// 탐색기 버튼
		Button button = (Button)findViewById(R.id.waiting_localfile_btn);
		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Activity_Waiting.this, Activity_LocalFile.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing file screen in the task instead of
				// stacking a second one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
			}
		});

		// 접속종료 버튼
		button = (Button)findViewById(R.id.waiting_cancel_btn);
	    button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialog;

				ContextThemeWrapper ctw = new ContextThemeWrapper( Activity_Waiting.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
				alertDialog = new AlertDialog.Builder(ctw);

				alertDialog.setTitle(R.string.dlg_title_info);
				alertDialog.setMessage(R.string.waiting_logout_text);
				alertDialog.setCancelable(false);
				// Same logout confirmation as onBackPressed: it marks the logout, frees the server
				// and returns to the login screen, clearing the screens above it.
				alertDialog.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						loggedOut = true;

						server.Free();
						Intent intent = new Intent(Activity_Waiting.this, Activity_Login.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						finish();
					}
				});
				alertDialog.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
				alertDialog.setCancelable(false);
				alertDialog.show();
			}
	    });
	}

	@Override
	public void onResume() {
		super.onResume();

		if (inBackground) {
			return;
		}

		// Registered again on every return to the front, so server messages reach this screen's
		// handler after another screen has been shown.
		server.handler = handler;
		// Back in front after a remote session or the report screen, which set states 2 and 3.
		ezHelpLib.sessionState = 1;

		// A disconnect that was held back takes priority over the reconnect notice; this dialog
		// has no negative button, so the only way on is back to login.
		if (disconnectPending) {
			AlertDialog.Builder alertDialog;

			ContextThemeWrapper ctw = new ContextThemeWrapper( Activity_Waiting.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
			alertDialog = new AlertDialog.Builder(ctw);

			alertDialog.setTitle(R.string.dlg_title_info);
			alertDialog.setMessage(R.string.waiting_diconnect_text);
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();

					server.Free();
					Intent intent = new Intent(Activity_Waiting.this, Activity_Login.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				}
			});
			alertDialog.show();

		} else if (ezHelpLib.reconnecting == true) {
			AlertDialog.Builder alertDialog;

			ContextThemeWrapper ctw = new ContextThemeWrapper( Activity_Waiting.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
			alertDialog = new AlertDialog.Builder(ctw);

			alertDialog.setTitle(R.string.dlg_title_info);
			alertDialog.setMessage(R.string.waiting_reconnect_text);
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			alertDialog.setCancelable(false);
			// The shown dialog is kept so that message 1044 can close it; its Yes button does
			// nothing beyond the default dismiss.
			reconnectDialog = alertDialog.show();

			// Cleared so the reconnect notice appears only once per reconnect.
			ezHelpLib.reconnecting = false;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Always true, which is what sends any later recreation of this activity down the restart
		// path in onCreate.
		outState.putBoolean("ENTER_BACKGROUND", true);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Safe to call repeatedly or with no spinner open; the field is cleared so a second call does
	 * nothing.
	 */
	public void dismissProgress() {
		if ( progressDialog != null ) {
			progressDialog.dismiss();
			progressDialog = null ;
		}
	}

	@Override
	public void onBackPressed() {
		// Back never leaves directly; it asks for logout confirmation, and No keeps the screen
		// open.
		AlertDialog.Builder alertDialog;

		ContextThemeWrapper ctw = new ContextThemeWrapper( Activity_Waiting.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
		alertDialog = new AlertDialog.Builder(ctw);

		alertDialog.setTitle(R.string.dlg_title_info);
		alertDialog.setMessage(R.string.waiting_logout_text);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				loggedOut = true;

				server.Free();
				Intent intent = new Intent(Activity_Waiting.this, Activity_Login.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
		alertDialog.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * Runs on the thread whose looper created it (the UI thread here, since onCreate builds it)
	 * and turns server message codes into dialogs and screen changes.
	 */
	public static class MessageHandler extends Handler {
        public WeakReference<Activity_Waiting> activityRef;
        public Activity_Waiting activity;

        public MessageHandler(Activity_Waiting activity) {
        	activityRef = new WeakReference<Activity_Waiting>(activity);
        	// Every case below works through this field, which is captured once at construction.
        	this.activity = activityRef.get();
        }

        @SuppressWarnings("deprecation")
		@Override
        public void handleMessage(Message msg) {
        	switch ( msg.what ) {
    		case 1037: // connection closed
    			{
    				if (activity.loggedOut) {
    					return;
    				}

    				// While a remote or report screen is in front, no dialog is shown here; the
    				// flag makes onResume show it later.
    				if (activity.ezHelpLib.sessionState != 1) {
    					activity.disconnectPending = true;
    				} else {
	    				// Any connecting spinner is closed before the disconnect dialog so the two
	    				// don't stack.
	    				activity.dismissProgress();

	    				AlertDialog.Builder alertDialog;

	    				ContextThemeWrapper ctw = new ContextThemeWrapper( activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
	    				alertDialog = new AlertDialog.Builder(ctw);

	    				alertDialog.setTitle(R.string.dlg_title_info);
	    				alertDialog.setMessage(R.string.waiting_diconnect_text);
	    				alertDialog.setCancelable(false);
	    				alertDialog.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
	    					@Override
	    					public void onClick(DialogInterface arg0, int arg1) {
	    						arg0.dismiss();

	    						activity.server.Free();
	    						Intent intent = new Intent(activity, Activity_Login.class);
	    						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    						activity.startActivity(intent);
	    						activity.finish();
	    					}
	    				});
	    				alertDialog.show();
    				}
    			}
    			break;

        	case 1055: // unknown id
        		{
        			activity.dismissProgress();

        			AlertDialog.Builder alertDialog;

    				ContextThemeWrapper ctw = new ContextThemeWrapper( activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    				alertDialog = new AlertDialog.Builder(ctw);
        			alertDialog.setTitle(R.string.dlg_title_info);
        			alertDialog.setMessage(R.string.dlg_text_id_none);
        			alertDialog.setCancelable(false);
        			alertDialog.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface arg0, int arg1) {
        					arg0.dismiss();

		    				// Frees the server but stays on this screen, unlike the disconnect and
		    				// logged-in-elsewhere cases.
		    				activity.server.Free();
        				}
        			});
        			alertDialog.show();
        		}
        		break;

        	case 1054: // wrong password
        		{
        			activity.dismissProgress();

        			AlertDialog.Builder alertDialog;

    				ContextThemeWrapper ctw = new ContextThemeWrapper( activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    				alertDialog = new AlertDialog.Builder(ctw);
        			alertDialog.setTitle(R.string.dlg_title_info);
        			alertDialog.setMessage(R.string.dlg_text_password_error);
        			alertDialog.setCancelable(false);
        			alertDialog.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface arg0, int arg1) {
        					arg0.dismiss();

		    				activity.server.Free();
        				}
        			});
        			alertDialog.show();
        		}
        		break;

        	case 1056: // ask to log in again
        		{
        			activity.dismissProgress();

        			AlertDialog.Builder alertDialog;

    				ContextThemeWrapper ctw = new ContextThemeWrapper( activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    				alertDialog = new AlertDialog.Builder(ctw);
        			alertDialog.setTitle(R.string.dlg_title_info);
        			alertDialog.setMessage(R.string.dlg_text_login_again);
        			alertDialog.setCancelable(false);
        			alertDialog.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface arg0, int arg1) {
        					arg0.dismiss();

        					// Yes opens a connecting spinner and resends the connect request; No
        					// frees the server instead.
        					activity.progressDialog = ProgressDialog.show(
        							new ContextThemeWrapper(
      	    								activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth), "", activity.getText(R.string.dlg_progress_connect), true);

							activity.server.SendWantConnectCmd(true);
        				}
        			});
        			alertDialog.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();

		    				activity.server.Free();
						}
					});
        			alertDialog.show();
        		}
        		break;

        	case 1057: // logged in elsewhere
        		{
        			EzHelpLib ezHelpLib = activity.ezHelpLib;

        			// Passed on to whichever screen is in front: state 3 goes to the library's
        			// handler, state 2 to the viewer's handler, and only state 1 shows the dialog
        			// here.
        			if (ezHelpLib.sessionState == 3) {
        				ezHelpLib.handler.sendEmptyMessage(1057);

        			} else if (ezHelpLib.sessionState == 2) {
        				activity.ezHelpLib.zookViewer.handler.sendEmptyMessage(1057);

        			} else {
            			activity.dismissProgress();
	        			AlertDialog.Builder alertDialog;

	    				ContextThemeWrapper ctw = new ContextThemeWrapper( activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
	    				alertDialog = new AlertDialog.Builder(ctw);
	        			alertDialog.setTitle(R.string.dlg_title_info);
	        			alertDialog.setMessage(R.string.dlg_text_login_another);
	        			alertDialog.setCancelable(false);
	        			alertDialog.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
	        				@Override
	        				public void onClick(DialogInterface arg0, int arg1) {
	        					arg0.dismiss();

			    				activity.server.Free();
			    				Intent intent = new Intent(activity, Activity_Login.class);
			    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    				activity.startActivity(intent);
			    				activity.finish();
	        				}
	        			});
	        			alertDialog.show();
        			}
        		}
        		break;

        	case 1047: // send the session report
        		{
        			// The report task has to be built from an activity instance because ReportTask
        			// is an inner, non-static class.
        			activity.new ReportTask().execute();
        		}
        		break;

            case 1044: // connect request received
    			// Any spinner that is already open is closed first, so progressDialog always
    			// refers to the one on screen.
    			activity.dismissProgress();
    			activity.progressDialog = ProgressDialog.show(
    					new ContextThemeWrapper(
    	    					activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth), "", activity.getText(R.string.dlg_progress_connect), true);

				if (activity.reconnectDialog != null) {
					activity.reconnectDialog.dismiss();
					activity.reconnectDialog = null;
				}

				// Cleared so that a later onResume does not show the reconnect notice once a
				// connection is under way.
				activity.ezHelpLib.reconnecting = false;

        		break;

            case 1045: // start remote session
				{
					activity.dismissProgress();

					// The two start-session cases differ only in the value of this flag, set
					// before the remote screen is started.
					activity.ezHelpLib.isZookServer = true;
					Intent intent = new Intent(activity, Activity_Remote.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					activity.startActivity(intent);
				}
				break;

            case 1046: // start remote session (other server type)
				{
					activity.dismissProgress();

					activity.ezHelpLib.isZookServer = false;
					Intent intent = new Intent(activity, Activity_Remote.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					activity.startActivity(intent);
				}
				break;
        	}
        }
    }

	/**
	 * Reports a finished session. onPreExecute shows a spinner on the UI thread, doInBackground
	 * sends an HTTPS GET carrying the report number, and onPostExecute closes the spinner and
	 * either shows the user report or finishes the activity.
	 */
	public class ReportTask extends AsyncTask<Void, String, Integer> {
		public Activity_Waiting activity = Activity_Waiting.this;

		@Override
		public Integer doInBackground(Void... params) {
			// Becomes 1 only when the GET returns a non-null response; a null response or any
			// exception leaves it 0.
			int result = 0;

			// do-while(false) acts as a block that break can leave early when the response is
			// null.
			do {
				try {
					String strDestinationURL;

					// serviceSite chooses the host: 1 and 2 select their own host, and every
					// other value falls back to the third.
					if (server.serviceSite == 1) {
						strDestinationURL = "https://www.support-jp.example/include/remote_close_alert.php?ridx=" + server.GetReportNumber();
					} else if ( server.serviceSite == 2) {
						strDestinationURL = "https://www.support-vn.example/include/remote_close_alert.php?ridx=" + server.GetReportNumber();
					} else {
						strDestinationURL = "https://www.support-kr.example/include/remote_close_alert.php?ridx=" + server.GetReportNumber();
					}

					// Appended after the report number in every case, so each of the three URLs
					// ends with the same os parameter.
					strDestinationURL += "&os=3";

					String response = ezHelpLib.HttpsGet(strDestinationURL, "EUC-KR", 30);
					if (response == null) {
						break;
					}
					result = 1;

				} catch (Exception e) {
				}
			} while(false);

			return result;
		}

	    @Override
	    public void onPostExecute(Integer result) {
			// Closes the dialog opened in onPreExecute, unless a server message has closed it
			// meanwhile.
			dismissProgress();

			// The server decides whether the user sees a report page; if it doesn't, the activity
			// finishes right away.
			if (server.GetShowUserReport()) {
				String userLanguage;
				String url;

				// The device language picks the report language code: Japanese gives jp,
				// Vietnamese vi, Korean kr and anything else en. The site is picked separately, so
				// a Japanese device on site 2 gets the site-2 page with langcd=jp.
				if (Locale.getDefault().getLanguage().equals( new Locale("ja").getLanguage())) {
					userLanguage = "jp";
				} else if (Locale.getDefault().getLanguage().equals( new Locale("vi").getLanguage())) {
					userLanguage = "vi";
				} else if (Locale.getDefault().getLanguage().equals( new Locale("ko").getLanguage())) {
					userLanguage = "kr";
				} else {
					userLanguage = "en";
				}

				if (server.serviceSite == 1) {
					url = "https://support-jp.example/report/popup_report.html?ridx=" + server.GetReportNumber() + "&langcd=" + userLanguage;
				} else if (server.serviceSite == 2) {
					url = "https://support-vn.example/report/popup_report.html?ridx=" + server.GetReportNumber() + "&langcd=" + userLanguage;
				} else {
					url = "https://support-kr.example/report/popup_report.html?ridx=" + server.GetReportNumber() + "&langcd=" + userLanguage;
				}
				// The page is loaded into a WebView that is built in code and placed inside the
				// dialog.
				WebView webView = new WebView(Activity_Waiting.this);

				webView.loadUrl(url);
				webView.requestFocus();
				webView.setFocusable(true);
				webView.setFocusableInTouchMode(true);
				webView.setOnTouchListener(new ReportTouchListener(this));

				AlertDialog.Builder alertDialog;

				ContextThemeWrapper ctw = new ContextThemeWrapper( Activity_Waiting.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
				alertDialog = new AlertDialog.Builder(ctw);
				alertDialog.setTitle(R.string.dlg_title_report);
				alertDialog.setView(webView);
				alertDialog.setCancelable(false);
				// Both listeners receive this task rather than the activity.
				alertDialog.setPositiveButton(R.string.dlg_btn_yes, new WaitingExitListener(this));
				alertDialog.setCancelable(false);
				alertDialog.show();
			} else {
				finish();
			}
		}

		@Override
		public void onPreExecute() {
			// Stored in the shared field, so a server message that closes spinners while the GET
			// runs also closes this one, and onPostExecute's dismissProgress then does nothing.
			progressDialog = ProgressDialog.show(
					new ContextThemeWrapper(
							Activity_Waiting.this, android.R.style.Theme_Holo_Light_Dialog_MinWidth), "", getText(R.string.dlg_progress_report), true);

	    }
	}
}
