/*
 * Shows a web survey for the current report in a WebView. It returns to Activity_Waiting when the
 * user presses back, taps the close button, or the page navigates to a URL containing "ok.html".
 * onCreate marks the shared EzHelpLib session as being in the survey and registers
 * DuplicateLoginHandler as the library's message handler. It then builds the page URL from the
 * server site, the report number and the device language. Because onSaveInstanceState always
 * writes a flag, any later recreation of this screen from saved state relaunches the app and kills
 * the process instead of rebuilding it. Each way out switches the window back to full screen
 * before leaving.
 */
package com.brariro.ezhelp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.brariro.lib.EzHelpLib;
import com.brariro.lib.MainServer;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class Activity_Report extends Activity 
{
    /**
     * Receives the messages that EzHelpLib posts to its handler field and acts only on code 1057,
     * ignoring all others. For that code it frees the main server, then shows a modal dialog whose
     * only button goes to Activity_Login and finishes this screen.
     */
    public static class DuplicateLoginHandler extends Handler 
    { 
        public WeakReference<Activity_Report> reportRef;
        /**
         * Taken from reportRef once in the constructor and kept as a direct reference;
         * handleMessage uses this field, not reportRef.
         */
        public Activity_Report report;
        
        public DuplicateLoginHandler(Activity_Report activity) 
        {
            reportRef = new WeakReference<Activity_Report>(activity);
            report = reportRef.get();
        }
		
        @Override
        public void handleMessage(Message msg) 
        {
    		if(msg.what == 1057)
    		{
    	    	// 他の端末でログインが確認された場合
            	report.mainServer.Free();
            	
    		    // The server is freed before the dialog appears, so the connection is already
    		    // released whatever the user does next; the wrapper gives the dialog the Holo
    		    // light dialog style.
    		    AlertDialog.Builder msgDlg = new AlertDialog.Builder(new ContextThemeWrapper(report, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
    		    msgDlg.setTitle(R.string.dlg_title_info);
    		    msgDlg.setMessage(R.string.dlg_text_login_another);
    		    // Not cancelable, so neither back nor an outside tap dismisses it; the Yes button
    		    // is the only way out.
    		    msgDlg.setCancelable(false);
    		    msgDlg.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener()
    		    {
    		    	@Override
    		    	public void onClick(DialogInterface dialog, int which)
    		    	{
    		            dialog.dismiss();
    		         
	    				Intent intent = new Intent( report, Activity_Login.class );
	    	            // CLEAR_TOP with SINGLE_TOP reuses a login screen already in the task and
	    	            // removes the screens above it, rather than stacking a new one.
	    	            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
	    	            report.startActivity(intent);
	    	            report.finish();
    		    	}
    		    });
    		    msgDlg.show();		    
    		}
        }
    }
    
	public EzHelpLib ezHelpLib;
	public MainServer mainServer;
	/**
	 * Created during field initialisation with this activity; onCreate hands it to
	 * ezHelpLib.handler so that library messages reach this screen.
	 */
	public DuplicateLoginHandler messageHandler = new DuplicateLoginHandler(this);
	public WebView webView;
	public ProgressBar progressBar;
	
	/**
	 * Back does not simply close this screen: it leaves for the waiting screen in the same way as
	 * the close button and the "ok.html" redirect.
	 */
	@Override
	public void onBackPressed()
	{
		// 全画面表示に切り替える
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
  	
		Intent intent = new Intent(this, Activity_Waiting.class);
		// If a waiting screen is already in the task, CLEAR_TOP with SINGLE_TOP removes the
		// screens above it and delivers this intent to it instead of creating another.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

    @Override  
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }
    
	/**
	 * Silences lint for the JavaScript setting on the WebView below; no JavaScript interface
	 * object is added in this method.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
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

		setContentView(R.layout.activity_report);
		
    	// バックグランドで戻ったため区別
   		if (savedInstanceState != null) 
		{
			// onSaveInstanceState stores this flag as true every time, so any bundle from this
			// screen leads here. The app is restarted from its launcher intent and the process is
			// killed. The return keeps the rest of setup from running.
			if(savedInstanceState.getBoolean("ENTER_BACKGROUND"))
			{
				Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				android.os.Process.killProcess(android.os.Process.myPid());
				return;
			}
		}
   		// EZHelpLibのインスタンスを取得する
   		ezHelpLib = EzHelpLib.getInstance(this);
   		// セッション状態をアンケート中にセットする
   		ezHelpLib.sessionState = 3;
   		
    	// EZHelpLibのMainServerを取得する
    	mainServer = ezHelpLib.mainServer;
   		// メッセージ受信ハンドラーを登録する
   		ezHelpLib.handler = messageHandler;
   		
   		// 接続済み中は画面回転を許可する（接続中のみ許可する）
		if(ezHelpLib.largeScreen) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
    	// 接続先と端末の言語に応じてアンケートのURLを組み立てる
    	String langcd;
    	// serviceSite picks the host and the language codes: 1 uses jp/en, 2 uses vi/kr/en,
    	// anything else uses kr/jp/en. The app sends "jp" and "kr", not the locale codes "ja" and
    	// "ko". langcd holds the language code first and is then overwritten with the full URL.
    	// For example, with state 2, a Korean device and report 42 the URL ends in
    	// "popup_report.html?ridx=42&langcd=kr".
    	if(mainServer.serviceSite == 1)
		{
    		if(Locale.getDefault().getLanguage().equals((new Locale("ja")).getLanguage())) langcd = "jp";
    		else																			langcd = "en";
			langcd = "https://remote-jp.example/report/popup_report.html?ridx=" + String.valueOf(mainServer.GetReportNumber()) + "&langcd=" + langcd;
		}
   		else if(mainServer.serviceSite == 2)
   		{
   			if(Locale.getDefault().getLanguage().equals((new Locale("vi")).getLanguage())) langcd = "vi";
   			else if(Locale.getDefault().getLanguage().equals((new Locale("ko")).getLanguage())) langcd = "kr";
			else																			langcd = "en";
   			StringBuilder builder = new StringBuilder("https://remote-vn.example/report/popup_report.html");
   			builder.append("?ridx=");
   			builder.append(mainServer.GetReportNumber());
   			builder.append("&langcd=");
   			builder.append(langcd);
   			langcd = builder.toString();
		}
		else
		{
    		if(Locale.getDefault().getLanguage().equals((new Locale("ko")).getLanguage())) langcd = "kr";
    		else if(Locale.getDefault().getLanguage().equals((new Locale("ja")).getLanguage())) langcd = "jp";
			else																			langcd = "en";
			langcd = "https://remote-kr.example/report/popup_report.html?ridx=" + String.valueOf(mainServer.GetReportNumber()) + "&langcd=" + langcd;
		}

		// WebView Setting
		webView = (WebView)findViewById(R.id.report_webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		// Passing true also deletes the disk cache, so the survey page and its resources come from
		// the server and are not reused from an earlier visit.
		webView.clearCache(true);
		webView.requestFocusFromTouch();
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
		     @Override
		     public void onPageFinished(WebView view, String url) {
		    	 // progressBar is assigned after loadUrl, but WebViewClient callbacks run later on
		    	 // the UI thread, after onCreate has returned, so the field is set by the time
		    	 // this runs.
		    	 progressBar.setVisibility(View.GONE);
		     }
		     @Override
		     public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	 // Any URL containing "ok.html" anywhere, including in a longer path or a query,
		    	 // ends the survey. The method still returns the default result, so the WebView
		    	 // may start loading that page while the activity finishes.
		    	 if(url.contains("ok.html")){
		    		// 全画面表示に切り替える
		    		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    		 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		    	  	
		 			 Intent intent = new Intent(Activity_Report.this, Activity_Waiting.class);
		 			 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		 			 startActivity(intent);
		 			 finish();
		    	 }
		         return super.shouldOverrideUrlLoading(view, url);
		     }
		});

		// By this point langcd holds the full survey URL built above.
		webView.loadUrl(langcd);
		progressBar = (ProgressBar)findViewById(R.id.web_progressbar);
		// Stays visible until the first onPageFinished callback hides it.
		progressBar.setVisibility(View.VISIBLE);
		
	    // 閉じるボタン
	    final Button closeButton = (Button) findViewById(R.id.btn_close);
	    // Leaves in the same way as onBackPressed, restoring full screen first.
	    closeButton.setOnClickListener(new View.OnClickListener()
	    {
	        @Override
	        public void onClick(View v) 
	        {
	        	// 全画面表示に切り替える
	        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	      	
	    		Intent intent = new Intent(Activity_Report.this, Activity_Waiting.class);
	    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    		startActivity(intent);
	    		finish();
	        }
	    });
		
    	// 全画面表示を解除する
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    	// These flags are set last so that the survey screen shows the status bar; every way out
    	// reverses them before starting the waiting screen.
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	// バックグラウンドでの復帰を区別
    	outState.putBoolean("ENTER_BACKGROUND", true);
        // The flag is put before the call to super so that it is part of the bundle the system
        // keeps; onCreate reads it to restart the app.
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Only touches that reach the activity itself, and that no child view consumed, arrive
        // here. On press or release, focus goes back to the WebView, and the event still goes on
        // to the default handling.
        switch( ev.getAction())
        {
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_UP:
	            if (!webView.hasFocus()) 
	            {
	            	webView.requestFocus();
	            }
            break;
        }
        return super.onTouchEvent(ev);
    }
}
