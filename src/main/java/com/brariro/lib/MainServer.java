/*
 * Declares the native main-server connection (connect, send commands, read back the received
 * values) and forwards event ids through postMessage to whichever Handler has been assigned.
 */
package com.brariro.lib;

import android.os.Handler;

public class MainServer {
	public Handler handler = null;
	
	public int serviceSite = 0;
	
	public native boolean Load();
	public native void Free();
	
	public native void Connect(String ip, String port);
	
	public native void SendWantConnectCmd(boolean sound);
	public native void SendCertifyCmd(boolean chatFtp);
	public native void SendConnectRelayServer();
	
	
	public native String GetExpireDate();
	public native int GetWaitNo();
	public native int GetReportNumber();
	public native int GetLoginAcount();
	public native int GetCertNo();
	
	public native String GetOuterIP();
	
	public native String GetZOOKServerIP();
	public native String GetZOOKServerName();
	public native String GetZOOKServerOS();
	public native int GetZOOKServerPORT();
	
	public native String GetRelayServerIP();
	
	public native String GetClientPage();
	
	public native boolean GetShowUserReport();
	
	public native void SetServiceType(int serviceType);
	public native void SetUseDriver(boolean flag);
	
	/**
	 * The parent reference is not kept.
	 */
	public MainServer(EzHelpLib parent)
	{
	}
	
	/**
	 * Only what is forwarded; arg0 and arg1 are dropped, and nothing is sent while handler is
	 * null.
	 */
	public void postMessage(int what, int arg0, int arg1)
	{
		if(handler != null)
			handler.sendEmptyMessage(what);
	}
}
