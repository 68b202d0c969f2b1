/*
 * Drives the remote pane of a two-pane file browser through a native transfer object that
 * onConnectResult creates and starts. requestRemoteList asks for a folder, and the activity hands
 * the answers back through onTransferEvent and onTransferError. A multi-item transfer is a chain:
 * a button fills selectedItems and sets transferIndex to 0, yes on the question starts the first
 * step, and each completion event moves transferIndex on and posts the next step half a second
 * later. Folder changes are deferred: a click only records navMode and currentPath, and pathStack
 * changes when that listing arrives. A true cancelled flag or a null fileTransfer turns late
 * events and posted steps into no-ops.
 */
package app.remotefile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.brariro.ezhelp.R;
import com.brariro.lib.VncFileTransfer;

import java.util.ArrayList;

/**
 * The file dialog of the new file transfer (ZOOKViewer.GetUseNewFileTransfer(), kept in
 * zookViewer.useNewFileTransfer). It is RemoteFileDialog with its layout, lists, limits and messages, but
 * talks to the customer's machine through VncFileTransfer instead of RemoteFile.
 */
public class RemoteFileDialog2 extends RemoteFileDialog
{
	// Codes agreed with the native VncFileTransfer. PostMessage(event, code, text) reaches
	// Activity_Remote as 1735 for event 1025 (onTransferEvent), 1736 for event 1026
	// (onTransferError) and 1734 for any other event, 1024 (access denied: showAccessError, also
	// sent when Start fails). Paths are Windows paths; RequestRemoteFileList("") lists the drives
	// with the DESKTOP and MYDOCUMENT records, like RemoteFile.GetDrive.
	public static final int EVENT_CONNECTED = 0;		// 1025: Start succeeded, text "connected" (ignored)
	public static final int EVENT_FILE_LIST = 1;		// 1025: text is the listing, in RemoteListTask's format
	public static final int EVENT_PROGRESS = 2;			// 1025: text is the percent as a decimal string
	public static final int EVENT_DOWNLOAD_DONE = 3;	// 1025: text is the local file path
	public static final int EVENT_UPLOAD_DONE = 4;		// 1025: text is the remote path
	public static final int EVENT_REMOVE_DONE = 5;		// 1025: text is the remote path
	public static final int ERROR_FILE_LIST = 1;		// 1026: listing failed, text is the path or reason
	public static final int ERROR_DOWNLOAD = 2;			// 1026: download failed
	public static final int ERROR_UPLOAD = 3;			// 1026: upload failed
	public static final int ERROR_REMOVE = 4;			// 1026: remove failed
	public static final int ERROR_CANCELLED = 5;		// 1026: stopped by SetUserCancel(true)
	
	/**
	 * Null before a successful connect result, after stopTransfer and after an access error.
	 * requestRemoteList, onTransferEvent and onTransferError return early while it is null, so
	 * events that arrive after a close are dropped.
	 */
	public VncFileTransfer fileTransfer = null;
	/**
	 * The question or message that showConfirm or showMessage opened last. Only that one is kept,
	 * so closeDialog can dismiss at most one of them.
	 */
	public AlertDialog alertDialog = null;
	
	public RemoteFileDialog2(Context context)
	{
		super(context);
		// The twin's list and buttons call RemoteFile, so they are given listeners of this
		// transfer. The back button and the row delete buttons reach closeDialog, deleteCurrent
		// and showProgress, which are overridden below.
		remoteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				FileItem item = remoteItems.get(position);
				String top = pathStack.get(pathStack.size() - 1);
				// Type 0 goes up. The target is the second entry from the top of pathStack, and
				// navMode -1 tells onTransferEvent to pop the top entry once the listing arrives.
				if(item.type == 0){
					navMode = -1;
					currentPath = pathStack.get(pathStack.size() - 2);
				}else{
					navMode = 1;
					// Types 1 and 2 jump to the desktop and documents folders, and type 3 takes
					// the name as a full path, as a drive does. Any other type is a child of the
					// shown folder: with top D:\Docs and name Old, the target is D:\Docs\Old.
					currentPath = item.type == 1 ? desktopPath : item.type == 2 ? documentPath : item.type == 3 ? item.name : top + "\\" + item.name;
				}
				// pathStack is not touched here. If the listing fails, the folder that was shown
				// stays on top.
				requestRemoteList();
			}
		});
		// Remote -> Phone
		findViewById(R.id.remotefile_ptom_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// selectItems also resets transferIndex and cancelled. A result of -1 means
				// nothing was checked and the toast has already been shown.
				long total = selectItems(remoteItems);
				if(total < 0)
					return;
				if(total > 20 * 1024 * 1024L){	// The sum of the selected items must be under 20 MiB
					showMessage(activity.getString(R.string.remote_file_size_is_too_big),false);
				}else if(Math.min(helper.getAvailableStorage(), storageQuota - helper.getFolderSize(helper.getAppDirectory())) < total){
					showMessage(activity.getString(R.string.remote_file_storage_is_full),false);
				}else{
					showConfirm(R.string.dlg_title_recv, R.string.remote_file_transfer_to_local, new ConfirmClearListener(RemoteFileDialog2.this));
				}
			}
		});
		// Phone -> Remote
		findViewById(R.id.remotefile_mtop_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				long total = selectItems(localItems);
				if(total < 0)
					return;
				if(total > 20 * 1024 * 1024L){
					showMessage(activity.getString(R.string.remote_file_size_is_too_big),false);
				}else if(pathStack.get(pathStack.size() - 1).equals(homePath)){
					showMessage(activity.getString(R.string.remote_file_cant_transfer_location),false);
				}else{
					showConfirm(R.string.dlg_title_send, R.string.remote_file_transfer_to_mycom, new ClearRetryListener(RemoteFileDialog2.this));
				}
			}
		});
	}
	
	/**
	 * Puts the checked rows of items into selectedItems and returns their total size, or -1 (after
	 * a toast) when nothing is checked.
	 */
	public long selectItems(ArrayList<FileItem> items){
		selectedItems.clear();
		long total = 0;
		for(FileItem item:items){
			if(item.selected){
				selectedItems.add(item);
				total += item.size;
			}
		}
		if(selectedItems.size() <= 0){
			Toast.makeText(activity, activity.getString(R.string.remote_file_transfer_no_select), Toast.LENGTH_SHORT).show();
			return -1;
		}
		// Every chain starts at the first selected item, with no cancel left over from an earlier
		// chain.
		transferIndex = 0;
		cancelled = false;
		return total;
	}
	
	/**
	 * Asks before a transfer: yes runs the given listener, no only closes the question.
	 */
	public void showConfirm(int titleId, int messageId, DialogInterface.OnClickListener yesListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
		builder.setTitle(titleId);
		builder.setMessage(messageId);
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.dlg_btn_yes), yesListener);
		builder.setNegativeButton(R.string.dlg_btn_no, new ClearPendingListener(this));
		// Kept so that closeDialog can dismiss the question if the dialog closes while the
		// question is open.
		alertDialog = builder.show();
	}
	
	@Override
	public void showMessage(String msg,final boolean closeDialog){
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
		builder.setTitle(R.string.dlg_title_info);
		builder.setMessage(msg);
		builder.setCancelable(false);
		// With closeDialog true, yes also closes the whole file dialog. alertDialog is cleared
		// first so that closeDialog does not dismiss it a second time.
		if(closeDialog){
			builder.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					alertDialog = null;
					closeDialog();
				}
			});
		}else{
			builder.setPositiveButton(R.string.dlg_btn_yes, new DismissOnlyListener(this));
		}
		// Overwrites any earlier reference without dismissing that earlier dialog.
		alertDialog = builder.show();
	}
	
	@Override
	public void closeDialog(){
		// Set first, so that any step or runnable already posted stops at stepCancelled instead of
		// starting a new request.
		cancelled = true;
		if(alertDialog != null){
			alertDialog.dismiss();
			alertDialog = null;
		}
		if(confirmDialog != null){
			confirmDialog.dismiss();
			confirmDialog = null;
		}
		dismissProgress();
		// This nulls fileTransfer, so later transfer messages find nothing to act on.
		stopTransfer();
		dismiss();
		activity.altFileTransferDialog = null;
	}
	
	/**
	 * Stop, then Free, then drop the reference. Once fileTransfer is null, further calls do
	 * nothing.
	 */
	public void stopTransfer(){
		if(fileTransfer != null){
			fileTransfer.Stop();
			fileTransfer.Free();
			fileTransfer = null;
		}
	}
	
	/**
	 * Message 1734: the customer's machine refused the transfer. Later events of that session are
	 * ignored, and the dialog closes once the message is acknowledged.
	 */
	public void showAccessError(){
		dismissProgress();
		stopTransfer();
		showMessage(activity.getString(R.string.remote_file_server_access_fail),true);
	}
	
	// Messages 1625 (1) and 1624 (0), after CheckVncFileTransfer
	@Override
	public void onConnectResult(int result){
		// 0 means the machine refused. No transfer object is created, and the dialog closes after
		// the message.
		if(result == 0){
			showAccessError();
			return;
		}
		fileTransfer = new VncFileTransfer(helper);
		fileTransfer.New();
		// Direct sessions reach the machine through the ZOOK server, others through the relay.
		String serverIP = helper.isZookServer ? server.GetZOOKServerIP() : server.GetRelayServerIP();
		// The last argument is true exactly when the session goes through the relay.
		fileTransfer.Start(serverIP, zookViewer.GetZookFileId(), 8081, !helper.isZookServer);
		// The first listing closes the connecting progress of message 1329.
		refreshRemoteList();
		// The phone side is scanned alongside the first remote listing.
		new LocalScanTask().execute();
	}
	
	@Override
	public void refreshRemoteList(){
		// navMode 0 lists the top of the stack again without pushing or popping.
		navMode = 0;
		currentPath = pathStack.get(pathStack.size() - 1);
		requestRemoteList();
	}
	
	/**
	 * Asks for currentPath; the home entry is the drive list. The list stays disabled until the
	 * listing or its error arrives.
	 */
	public void requestRemoteList(){
		// Before connect or after a close there is no one to ask, and the list keeps its current
		// state.
		if(fileTransfer == null)
			return;
		// The drive list is asked for with an empty path. Every other folder is asked for by its
		// full Windows path.
		fileTransfer.RequestRemoteFileList(currentPath.equals(homePath) ? "" : currentPath);
		remoteProgress.setVisibility(View.VISIBLE);
		remoteListView.setEnabled(false);
	}
	
	public String remotePath(String name){
		// Remote paths use a backslash: a top of C:\Work and the name a.txt give C:\Work\a.txt.
		return pathStack.get(pathStack.size() - 1) + "\\" + name;
	}
	
	/**
	 * Names the item in progress as "name(number/count)" over the given text. The first step
	 * opens the progress dialog and later steps reuse it at the given value.
	 */
	public void showStep(FileItem item, int number, int messageId, int value){
		// For the second of three selected items, named a.txt, the text is a.txt(2/3), followed by
		// the step's message on the next line.
		String currentMsg = String.format("%s(%d/%d)", item.name, number, selectedItems.size()) + "\n" + activity.getString(messageId);
		// A null progressDialog marks the first step of a chain. value only applies to later
		// steps.
		if(progressDialog == null){
			showProgress(currentMsg);
		}else{
			updateProgress(currentMsg, value);
		}
	}
	
	// The twin's step runnables and row buttons call these, so they lead to this transfer.
	@Override
	public void downloadCurrent(){
		downloadCurrentFile();
	}
	
	@Override
	public void uploadCurrent(){
		uploadCurrentFile();
	}
	
	@Override
	public void deleteCurrent(){
		deleteCurrentRemoteFile();
	}
	
	/**
	 * A step posted before a cancel or a close can still run; it then only closes the progress.
	 */
	public boolean stepCancelled(){
		if(cancelled || fileTransfer == null){
			dismissProgress();
			return true;
		}
		return false;
	}
	
	// Download selectedItems[transferIndex] into the app directory
	public void downloadCurrentFile(){
		// Later calls come after EVENT_DOWNLOAD_DONE has advanced transferIndex and posted the
		// next step.
		if(stepCancelled())
			return;
		FileItem item = selectedItems.get(transferIndex);
		showStep(item, transferIndex + 1, R.string.remote_file_transfer_msg, 0);
		// Files land in the app directory, the same folder whose size the download button checks
		// against storageQuota.
		fileTransfer.RequestDownloadStart(remotePath(item.name), helper.getAppDirectory().getAbsolutePath());
	}
	
	// Upload selectedItems[transferIndex] from the app directory into the remote folder shown
	public void uploadCurrentFile(){
		if(stepCancelled())
			return;
		FileItem item = selectedItems.get(transferIndex);
		showStep(item, transferIndex + 1, R.string.remote_file_transfer_msg, 0);
		// The source is looked up by name in the app directory, and the target is the remote
		// folder currently shown.
		String srcPath = helper.getAppDirectory().getAbsolutePath() + "/" + item.name;
		fileTransfer.RequestUploadStart(srcPath, remotePath(item.name), item.size);
	}
	
	/**
	 * transferIndex walks remoteItems here and skips the rows that are not in selectedItems. A
	 * removed row leaves remoteItems, so the index then already points at the next row.
	 */
	public void deleteCurrentRemoteFile(){
		if(stepCancelled())
			return;
		while(transferIndex < remoteItems.size() && !selectedItems.contains(remoteItems.get(transferIndex))){
			transferIndex++;
		}
		// Past the end means every selected row has been removed or skipped, so the chain ends
		// here and the progress closes.
		if(transferIndex >= remoteItems.size()){
			dismissProgress();
			return;
		}
		FileItem item = remoteItems.get(transferIndex);
		// number is the item's position among the selected items. For the second of four it is 2,
		// and the bar is set to 2*100/4 = 50 before the request.
		int number = selectedItems.indexOf(item) + 1;
		showStep(item, number, R.string.remote_file_transfer_msg3, number * 100 / selectedItems.size());
		fileTransfer.RequestRemoteRemoveFile(remotePath(item.name));
	}
	
	// Message 1735
	public void onTransferEvent(int code, String text){
		if(fileTransfer == null)
			return;
		switch(code){
		case EVENT_FILE_LIST:
			// navMode 1 pushes the requested path and -1 pops the top one before the listing is
			// parsed.
			if(navMode == 1){
				pathStack.add(currentPath);
			}else if(navMode == -1){
				pathStack.remove(pathStack.size() - 1);
			}
			navMode = 0;
			new RemoteListTask().execute(text);
			break;
		case EVENT_PROGRESS:
			// Progress is applied only while a step runs. The index check keeps a late event after
			// the last item from reading past selectedItems.
			if(!cancelled && progressDialog != null && transferIndex < selectedItems.size()){
				// A zero-length file shows as complete at once.
				if(selectedItems.get(transferIndex).size == 0){
					progressDialog.setProgress(100);
				}else{
					try {
						// The percent may be fractional, so it is parsed as a double and
						// truncated: "42.7" sets 42. Text that cannot be parsed leaves the bar as
						// it was.
						progressDialog.setProgress((int)Double.parseDouble(text.trim()));
					} catch (NumberFormatException e) {
					}
				}
			}
			break;
		case EVENT_DOWNLOAD_DONE:
		case EVENT_UPLOAD_DONE:
			// A completion that arrives after the chain has ended is ignored.
			if(transferIndex >= selectedItems.size())
				break;
			// The row is unchecked even after a cancel, so that selectItems does not pick the
			// finished item again.
			selectedItems.get(transferIndex).selected = false;
			remoteAdapter.notifyDataSetChanged();
			localAdapter.notifyDataSetChanged();
			if(!cancelled){
				if(progressDialog != null)
					progressDialog.setProgress(100);
				// transferIndex is advanced before the delayed runnable runs, so the next step
				// sees the next item.
				transferIndex++;
				// After the last item a download reloads the local list and an upload the remote one.
				if(code == EVENT_DOWNLOAD_DONE){
					remoteListView.postDelayed(new FinishStepRunnable(this), 500);
				}else{
					localListView.postDelayed(new CompleteRunnable(this), 500);
				}
			}
			break;
		case EVENT_REMOVE_DONE:
			if(transferIndex >= remoteItems.size())
				break;
			// Removing the row makes transferIndex point at the next row, which is where
			// deleteCurrentRemoteFile resumes its scan.
			FileItem item = remoteItems.remove(transferIndex);
			remoteAdapter.notifyDataSetChanged();
			if(!cancelled){
				// The bar is set to full only for the last selected item. Earlier items keep the
				// percentage that showStep gave them.
				if(progressDialog != null && selectedItems.indexOf(item) == selectedItems.size() - 1)
					progressDialog.setProgress(100);
				remoteListView.postDelayed(new StepCheckRunnable(this), 500);
			}
			break;
		default:
			break;
		}
	}
	
	// Message 1736
	public void onTransferError(int code, String text){
		if(fileTransfer == null)
			return;
		switch(code){
		case ERROR_FILE_LIST:
			// The path stack is left as it was, so the shown folder stays current.
			navMode = 0;
			dismissProgress();
			showMessage(activity.getString(R.string.remote_file_server_access_fail),false);
			remoteProgress.setVisibility(View.GONE);
			remoteListView.setEnabled(true);
			break;
		case ERROR_DOWNLOAD:
		case ERROR_UPLOAD:
			// While cancelled, no failure message is shown, and closing the progress is left to
			// the cancel path.
			if(!cancelled){
				dismissProgress();
				showMessage(activity.getString(R.string.remote_file_transfer_fail),false);
			}
			// The side that was written is reloaded to show any partial result.
			if(code == ERROR_DOWNLOAD){
				new LocalScanTask().execute();
			}else{
				refreshRemoteList();
			}
			break;
		case ERROR_REMOVE:
			if(!cancelled){
				dismissProgress();
				showMessage(activity.getString(R.string.remote_file_delete_fail),false);
			}
			break;
		// Both sides are reloaded because a cancel can stop either direction partway through.
		case ERROR_CANCELLED:
			dismissProgress();
			new LocalScanTask().execute();
			refreshRemoteList();
			break;
		default:
			break;
		}
	}
	
	/**
	 * As in the twin: the cancel flags are cleared for the new operation, and the cancel button
	 * asks the transfer to stop and closes the progress a second later. The bar keeps the
	 * dialog's defaults, 0 of 100.
	 */
	@Override
	public void showProgress(String msg){
		cancelled = false;
		if(fileTransfer != null)
			fileTransfer.SetUserCancel(false);
		// A new dialog is built each time. showStep reuses it only while progressDialog is still
		// non-null.
		progressDialog = new ProgressDialog(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(false);
		progressDialog.setButton(Dialog.BUTTON_NEGATIVE, activity.getString(R.string.dlg_btn_no), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelTransfer();
			}
		});
		progressDialog.show();
	}
	
	/**
	 * The progress's cancel button: the transfer is asked to stop (it answers with
	 * ERROR_CANCELLED) and the progress stays up one more second.
	 */
	public void cancelTransfer(){
		cancelled = true;
		if(fileTransfer != null)
			fileTransfer.SetUserCancel(true);
		// Posting on the list view runs dismissLater on the main thread a second later, whether or
		// not ERROR_CANCELLED arrives.
		remoteListView.postDelayed(dismissLater, 1000);
	}
	
	/**
	 * Kept as a field, so every cancel posts this same Runnable object.
	 */
	public Runnable dismissLater = new Runnable()
	{
		@Override
		public void run()
		{
			dismissProgress();
		}
	};
}
