/*
 * Wraps a native file transfer session (remote listing, upload, download, removal, cancel) and
 * relays its events to the viewer's Handler as Messages.
 */
package com.brariro.lib;

import android.os.Handler;
import android.os.Message;

public class VncFileTransfer extends Thread {
	public EzHelpLib lib = null;
	public Handler handler = null;
	
	public native void Start(String szSvrIP, String szPash, int nSvrPort, boolean bUseDriver);
	public native boolean RequestRemoteFileList(String path);
	
	public native boolean RequestUploadStart(String localFile, String remotePath, long fileSize);
	public native boolean RequestDownloadStart(String remoteFile, String localPath);
	public native boolean New();
	public native void Free();
	public native void Stop();
	public native void SetUserCancel(boolean bCancel);
	public native boolean RequestRemoteRemoveFile(String path);
	
	/**
	 * Copies lib.zookViewer.handler at construction, so it must be set before this object is
	 * created.
	 */
	public VncFileTransfer(EzHelpLib parent)
	{
		this.lib = parent;
		
		this.handler = lib.zookViewer.handler;
	}
	
	/**
	 * For example, nEvent 1025 with code 5 becomes what 1735, arg1 5, obj info; any other event
	 * uses 1734.
	 */
	public void PostMessage(int nEvent, int nCode, String info)
	{
		// Map native transfer events to handler message ids
		int eventId = 1734;
		if(nEvent == 1025)
			eventId = 1735;
		else if(nEvent == 1026)
			eventId = 1736;
		
        Message msg = Message.obtain(this.handler, eventId, nCode, 0, info);
        handler.sendMessage(msg);
	}
}
