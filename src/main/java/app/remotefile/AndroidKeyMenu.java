/*
 * Wires up a menu of Android-device key buttons inside the given view; all the wiring is done in
 * the constructor. Back, home and menu send mobile key events through the activity's ZOOKViewer.
 * More and close switch the ViewFlipper between pages 1 and 0, and focus flips the activity's
 * remoteFocus flag. Screen and tools open or close modes of the activity's popup menu, and exit
 * asks for confirmation before disconnecting. zookViewer is read from the activity once, at
 * construction, so it must already be set; popupMenu and windowMenu are read only when a button is
 * clicked.
 */
package app.remotefile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.brariro.ezhelp.Activity_Remote;
import com.brariro.ezhelp.R;
import com.brariro.lib.ZOOKViewer;

public class AndroidKeyMenu {
	public Activity_Remote activity = null;
	public ZOOKViewer zookViewer = null;
	
	/**
	 * Set to 2 while the more page (flipper child 1) is shown and to 1 after closing back to page
	 * 0; it stays 0 until one of those buttons is pressed.
	 */
	public int menuState = 0;
	
	public View rootView;
	public Button toggleButton;
	public ViewFlipper menuFlipper;
	public Button exitButton;
	public Button backButton;
	public Button homeButton;
	public Button menuKeyButton;
	public Button moreButton;
	public Button closeSubMenuButton;
	
	public Button focusButton;
	public Button screenButton;
	public Button toolsButton;
	public Button keyboardButton;
	
	/**
	 * The view must hold the flipper and every button id looked up below; button is stored as
	 * toggleButton but gets no listener here.
	 */
	public AndroidKeyMenu(Activity_Remote activity, View view, Button button) {
		this.activity = activity;
		this.zookViewer = activity.zookViewer;
		
		this.rootView = view;
		this.toggleButton = button;
		this.menuFlipper = (ViewFlipper)view.findViewById(R.id.menu_viewflipper);
		
		this.exitButton = (Button)view.findViewById(R.id.btn_menu_exit);
		this.exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The popup menu is closed first, so only the confirmation dialog remains on
				// screen.
				activity.popupMenu.hideMenu();

				AlertDialog.Builder build = new AlertDialog.Builder((new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth)));
				build.setTitle(R.string.dlg_title_info);
				build.setMessage(R.string.zookremote_text_quit);
				// Not cancelable, so the dialog ends only through its yes or no button, not
				// through back or an outside touch.
				build.setCancelable(false);
				build.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// finishing is already true when disconnect() runs.
						activity.finishing = true;
						activity.disconnect();
					}
				});
				// No does nothing beyond the dialog's own dismissal, leaving the session
				// connected.
				build.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				build.show();
			}
		});
		
		// mobile key codes: 9 back, 10 home, 11 menu
		this.backButton = (Button)view.findViewById(R.id.btn_menu_android_back);
		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				zookViewer.SendMobileKeyEvent(9);
			}
		});
		
		this.homeButton = (Button)view.findViewById(R.id.btn_menu_android_home);
		this.homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				zookViewer.SendMobileKeyEvent(10);
			}
		});
		
		this.menuKeyButton = (Button)view.findViewById(R.id.btn_menu_android_menu);
		this.menuKeyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				zookViewer.SendMobileKeyEvent(11);
			}
		});
		
		this.moreButton = (Button)view.findViewById(R.id.btn_menu_more);
		this.moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// menuState 2 records that the more submenu is the visible page.
				menuState = 2;
				menuFlipper.setDisplayedChild(1);
			}
		});
		
		this.closeSubMenuButton = (Button)view.findViewById(R.id.btn_menu_back);
		this.closeSubMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Going back to page 0 also closes any popup opened from the submenu.
				menuState = 1;
				menuFlipper.setDisplayedChild(0);
				activity.popupMenu.hideMenu();
			}
		});

		this.focusButton = (Button)view.findViewById(R.id.btn_menu_android_focus);
		// The icon starts from activity.remoteFocus, so it matches the focus state already held by the
		// activity.
		this.focusButton.setBackgroundResource(activity.remoteFocus ? R.drawable.btn_menu_android_focus02 : R.drawable.btn_menu_android_focus01);
		this.focusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.popupMenu.hideMenu();

				// The assignment flips activity.remoteFocus, and the branch follows the new value: true
				// shows the remote-device focus icon and message.
				if (activity.remoteFocus = !activity.remoteFocus) {
					focusButton.setBackgroundResource(R.drawable.btn_menu_android_focus02);
					Toast.makeText(activity, activity.getString(R.string.android_focus_remote_device), Toast.LENGTH_SHORT).show();
				} else {
					focusButton.setBackgroundResource(R.drawable.btn_menu_android_focus01);
					Toast.makeText(activity, activity.getString(R.string.android_focus_agent_device), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// popup menu modes: 1 screen, 3 tools
		this.screenButton = (Button)view.findViewById(R.id.btn_menu_screen);
		screenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.windowMenu.hide();
				
				// Pressing screen while quality mode is showing closes the popup; in any other
				// mode, or with no popup, it switches to quality mode, so repeated presses
				// alternate open and closed.
				if (activity.popupMenu.mode != activity.popupMenu.MENU_QUALITY)
					activity.popupMenu.showMode(activity.popupMenu.MENU_QUALITY);
				else
					activity.popupMenu.hideMenu();
			}
		});
		
		this.toolsButton = (Button)view.findViewById(R.id.btn_menu_tools);
		toolsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.windowMenu.hide();
				
				if (activity.popupMenu.mode != activity.popupMenu.MENU_MANAGE)
					activity.popupMenu.showMode(activity.popupMenu.MENU_MANAGE);
				else
					activity.popupMenu.hideMenu();
			}
		});
		
		this.keyboardButton = (Button)view.findViewById(R.id.btn_menu_keyboard);
		keyboardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.popupMenu.hideMenu();
				
				// The keyboard request is posted to the viewer as a message, after the popup has
				// been hidden.
				zookViewer.postMessage(1325, 0, 0);
			}
		});
	}
}
