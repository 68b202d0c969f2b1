/*
 * Wraps a native remote file session (drive and folder listing, download, upload, delete) and
 * reports results as Messages to the viewer's Handler.
 */
package com.brariro.lib;

import android.os.Handler;
import android.os.Message;

public class RemoteFile extends Thread {
	public EzHelpLib lib = null;
	public Handler handler = null;
	
	public native boolean New();
	public native void Free();
	
	public native boolean Start(String szSvrIP, String szZOOKServerID, int nSvrPort, boolean bUseDriver);
	public native boolean Stop();
	
	public native void SetCancel(boolean bCancelled);
	
	public native void GetDrive();
	public native void GetCurrentFilesInFolder(byte[] path);
	public native void GetFile(byte[] remotePath, byte[] localPath);
	public native void SendFile(byte[] filePath, byte[] remotePath, byte[] fileName);
	public native void DeleteFile(byte[] filePath);
	
	/**
	 * Copies the viewer's handler at construction, so it must be set on lib.zookViewer beforehand;
	 * later reassignment is not seen here.
	 */
	public RemoteFile(EzHelpLib parent)
	{
		this.lib = parent;
		
		this.handler = lib.zookViewer.handler;
	}
	
	/**
	 * Sends what with the error code in arg1, 0 in arg2 and the text in obj.
	 */
	public void SendMessage(int what, int nErrCode, String sMessage)
	{
		Message msg = Message.obtain(this.handler, what, nErrCode, 0, sMessage);
		handler.sendMessage(msg);
	}
}
