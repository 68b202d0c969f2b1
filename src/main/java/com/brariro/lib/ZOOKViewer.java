/*
 * Wraps a native remote-control viewer: the native methods set up the session and send screen,
 * input, power and process commands, while the plain Java methods take incoming data and pass it
 * to the UI through the handler. addProcessListData and addExeWinImageListData build the shared
 * processNames and exeWinImages lists, then post MESSAGE_WHAT_PROCESSLIST or
 * MESSAGE_WHAT_EXEWINIMAGELIST. postMessage stores screen, monitor and driver state before
 * forwarding its code. The list methods call handler without a null check, so handler must be
 * assigned before they run. The constructor needs helpLib.context to get the clipboard services.
 */
package com.brariro.lib;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.ClipboardManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

public class ZOOKViewer {
	
	public boolean useNewFileTransfer;
	
	public int scaleFactor;
	public String remoteHost;
	public EzHelpLib helpLib;
	public int monitorCount;
	public int currentMonitor;
	public int remoteWidth;
	public int remoteHeight;

	public String remoteIP;
	public Handler handler  = null;
	public int remoteOS = 0;
	
	/**
	 * These values go out as the message's what field when a process list or a window image list
	 * is complete.
	 */
	public final int MESSAGE_WHAT_PROCESSLIST = 1824;
	public final int MESSAGE_WHAT_EXEWINIMAGELIST = 1825;
	
	public native void Connect(String host, int port, boolean bSound);
	public native void Free();


	public native String GetRemoteComputerName();
	public native String GetRemoteComputerIP();
	public native String GetRemoteComputerLocalIP();
	public native int GetRemoteComputerOS();
	
	public native boolean Load();
	public native void SetServiceType(int nType);
	public native void SetEzHelpAgentID(String s);
	public native void SetQuality(int nQuality);
	public native void SetReportNumber(String s);
	public native void SetZOOKID(String s);
	
	public native void CopyBitmapPixels(Bitmap bm);
	public native void SetResolution(int bpp);
	public native int GetScaleFactor();
	public native void SendSelectMonitor(int nIndex);
	
	public native void SendRefreshScreenCmd(boolean bFullScreen);
	public native void SendKeyEvent(int down, int key, boolean bUseScanCode);
	public native void SendChangeLangComposition(short sLang, String wstap);
	public native void SendChangeQuality(int nQuality);
	public native void SendUseDriver(boolean b);
	public native boolean GetUseNewFileTransfer();
	public native void CheckVncFileTransfer();

	public native String GetZookFileId();
	public native String GetZookSoundId();
	public native void RemoteSoundStreamingSetting(boolean bStart);
	public native void RemoteFileStreamingSetting(boolean bStart);
	public native void SendMouseEvent(int dwFlags, int dx, int dy);
	public native void SetSystemMouseBitmap(Bitmap bm);
	public native int GetMouseX();
	public native int GetMouseY();
	
	public native void SendWinCmdDesktop();
	public native void SendWinCmdLogoff();
	public native void SendWinCmdPoweroff();
	public native void SendWinCmdReboot();
	public native void SendWinCmdScreenlock();
	
	
	public native void SendMobileTouchEvent(String s);
	public native void SendMobileKeyEvent(int nKey);
	public native void SendScrollUp(int x, int y);
	public native void SendScrollDown(int x, int y);

	
	public native void SetOuterIP(String s);
	public native void SetButtonNumber(String s);

	public native void SendExeWinCountCmd(); 
	public native void SendProcessKillCmdByName(String sProcess);
	public native void SendProcessKillCmdById(int id);
	public native void SendProcessListCmd();
	
	/**
	 * Rebuilt on each addProcessListData call: cleared, filled with the names that pass the
	 * filter, then sorted.
	 */
	public ArrayList<String> processNames;
	
	public ClipboardManager legacyClipboard;
	/**
	 * Both clipboard fields come from the same CLIPBOARD_SERVICE lookup, cast to the legacy and
	 * current types; setClipboardText writes only through this one.
	 */
	public android.content.ClipboardManager clipboardManager;

	public class ExeWinImage {
		public int id;
		public Bitmap image;
		public Bitmap mask;

		public ExeWinImage() {
			id = 0;
			image = null;
			mask = null;
		}
	}

	public ArrayList<ExeWinImage> exeWinImages;

	/**
	 * Each call with data appends one entry to exeWinImages. A call where processName, image and
	 * mask are all null adds nothing and only signals the handler, so a list of n windows takes n
	 * + 1 calls.
	 */
	public void addExeWinImageListData(String processName, int processId,
			byte[] image, byte[] mask) {
		// all null marks the end of the image list
		if(processName == null && image == null && mask == null) {
			handler.sendEmptyMessage(MESSAGE_WHAT_EXEWINIMAGELIST);
		}
		else
		{
			ExeWinImage exeWinImage =  new ExeWinImage();

			exeWinImage.id = processId;
			if (image != null) {
				exeWinImage.image = BitmapFactory.decodeByteArray(image, 0,
						image.length);
				int w = exeWinImage.image.getWidth();
				int h = exeWinImage.image.getHeight();
			}
			// The mask is decoded without dithering and then copied to a mutable ARGB_8888 bitmap,
			// so it has a full alpha channel and its pixels can be changed later.
			if (mask != null) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inDither = false; // Disable Dithering mode

				exeWinImage.mask = BitmapFactory.decodeByteArray(mask, 0,
						mask.length, opt);
				exeWinImage.mask = exeWinImage.mask.copy(Bitmap.Config.ARGB_8888, true);
			}
			exeWinImages.add(exeWinImage);
		}

	}
	
	public ZOOKViewer(EzHelpLib lib)
	{
		processNames = new ArrayList<String>();
		exeWinImages = new ArrayList<ZOOKViewer.ExeWinImage>();
		helpLib = lib;
		
		legacyClipboard = (ClipboardManager) helpLib.context.getSystemService(
					Context.CLIPBOARD_SERVICE);
		clipboardManager = (android.content.ClipboardManager) helpLib.context.getSystemService(
					Context.CLIPBOARD_SERVICE);
		
	}
	
	
	@SuppressLint("DefaultLocale")
	/**
	 * 전달받은 프로세스 목록들에서 exe만 걸러별 처리한다. (ezhelp 제외)
	 * @param processes
	 */
	public void addProcessListData(byte[] processes)
	{	
		// Clearing first means a decoding failure leaves an empty list rather than stale names.
		processNames.clear();
		try {
			// The bytes are UTF-16LE text with names separated by colons. For example,
			// "notepad.exe:EzHelp.exe:svchost" keeps only "notepad.exe". The test is a
			// case-insensitive substring match, so any name containing "exe" anywhere is kept.
			String[] process = (new String(processes, "UTF-16LE")).split(":");
			
			for (String s : process) {
				if (s.toLowerCase().contains("exe") && !s.toLowerCase().contains("ezhelp")) {
					processNames.add(s);
				}
			}
			// Natural String order is case-sensitive, so uppercase names sort before lowercase
			// ones.
			Collections.sort(processNames);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The handler is signalled even after an encoding exception, with an empty list.
		handler.sendEmptyMessage(MESSAGE_WHAT_PROCESSLIST);
	}
	
	/**
	 * Stores the screen size (1175), monitor count and current monitor (1126) or driver state (1127),
	 * then forwards the message to the handler.
	 */
	public void postMessage(int message, int val1, int val2)
	{
		// With message 1175, val1 = 1920 and val2 = 1080, remoteWidth becomes 1920 and
		// remoteHeight 1080. Other codes store nothing and are only forwarded.
		if(message == 1175)
		{
			remoteWidth = val1;
			remoteHeight = val2;
		}
		else if(message ==1126)
		{
			monitorCount = val1;
			currentMonitor = val2;
		}
		else if (message == 1127)
		{
			// Only val1 == 1 turns the capture driver flag on; any other value turns it off.
			helpLib.captureDriver = (val1 == 1);
		}

		// The state above is stored even when no handler is set yet.
		if(handler != null)
		{
			handler.sendEmptyMessage(message);
		}
	}
	
	@SuppressLint("NewApi")
	public void setClipboardText(byte[] bytesValue) {
		try {
			// The clipboard text arrives as UTF-16LE bytes and is placed on the primary clip as
			// plain text labelled "PSRemote".
			String value = new String(bytesValue, "UTF-16LE");
			android.content.ClipData clip = android.content.ClipData
					.newPlainText("PSRemote", value);
			clipboardManager.setPrimaryClip(clip);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
}
