/*
 * Builds the collapsible right-side menu of the remote screen: a toggle button shows and hides a
 * two-page ViewFlipper. Its buttons exit, switch touch or mouse input, request the keyboard, cycle
 * monitors, show the window list, start file handling and open popup menu modes. menuState tracks
 * the toggle as 0 hidden, 1 first page and 2 more page. The buttons act on state shared with the
 * activity (mouseMode, popupMenu, windowMenu, eventHandler), the library (inputMode,
 * storagePermitted) and the viewer (currentMonitor). Once the constructor has done the wiring,
 * hideActionButtons and showMenu only change visibility.
 */
package app.remotefile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.brariro.ezhelp.Activity_Remote;
import com.brariro.ezhelp.R;
import com.brariro.lib.EzHelpLib;
import com.brariro.lib.ZOOKViewer;

public class RightMenu {
	public Activity_Remote activity = null;
	public EzHelpLib ezHelp = null;
	public ZOOKViewer zookViewer = null;

	/**
	 * Toggle presses move 0→1 (open), 1→0 (close) and 2→1 (back to the first page); the more
	 * button sets 2.
	 */
	public int menuState = 0;

	public View rootView;
	public Button toggleButton;
	public ViewFlipper menuFlipper;
	public Button exitButton;
	public Button inputModeButton;
	public Button keyboardButton;

	public Button moreButton;
	public Button monitorButton;
	public Button exeButton;
	public Button fileButton;
	public Button screenButton;
	public Button winButton;
	public Button toolsButton;
	public Button settingButton;

	public RightMenu(Activity_Remote activity, View view, Button button) {
		this.activity = activity;
		this.ezHelp = activity.ezHelpLib;
		this.zookViewer = activity.zookViewer;
		this.rootView = view;
		this.toggleButton = button;
		// Attaching the listener before menuFlipper is assigned is fine, because menuFlipper is
		// read only on a click, after the constructor has finished.
		this.toggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switch (menuState) {
					case 0:
						menuState = 1;
						toggleButton.setBackgroundResource(R.drawable.i05_view_rightmenu_closebu);
						menuFlipper.setVisibility(View.VISIBLE);
						break;
					case 1:
						menuState = 0;
						toggleButton.setBackgroundResource(R.drawable.i05_view_rightmenu_openbu);
						menuFlipper.setVisibility(View.GONE);
						break;
					// From the more page, the toggle returns to page 0 and closes the popup but
					// keeps the flipper visible.
					case 2:
						menuState = 1;
						toggleButton.setBackgroundResource(R.drawable.i05_view_rightmenu_closebu);
						menuFlipper.setDisplayedChild(0);
						activity.popupMenu.hideMenu();
						break;
					default:
						break;
				}
			}
		});

		this.menuFlipper = (ViewFlipper)view.findViewById(R.id.menu_viewflipper);

		// The menu starts collapsed with the open icon, which matches menuState 0.
		menuFlipper.setVisibility(View.GONE);
		button.setBackgroundResource(R.drawable.i05_view_rightmenu_openbu);

		this.exitButton = (Button)view.findViewById(R.id.btn_menu_exit);
		this.exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.popupMenu.hideMenu();
				AlertDialog.Builder build = new AlertDialog.Builder((new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth)));
				build.setTitle(R.string.dlg_title_info);
				build.setMessage(R.string.zookremote_text_quit);
				build.setCancelable(false);
				build.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finishing = true;
						activity.disconnect();
					}
				});
				build.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				build.show();
			}
		});

		// mouse mode 0: touch, 1: mouse
		this.inputModeButton = (Button)view.findViewById(R.id.btn_menu_inputmode);
		// The icon starts from the activity's current mouseMode, 0 showing touch and any other
		// value showing mouse.
		this.inputModeButton.setBackgroundResource(activity.mouseMode == 0 ? R.drawable.btn_menu_touch : R.drawable.btn_menu_mouse);
		inputModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Switching to mouse mode shows the mouse layout but hides its pad; switching to
				// touch hides the whole layout.
				if (activity.mouseMode == 0) {
					activity.mouseMode = 1;
					// ezHelp.inputMode mirrors activity.mouseMode, and that mirrored value is what
					// gets saved below.
					ezHelp.inputMode  = activity.mouseMode;
					activity.mouseLayout.root.setVisibility(View.VISIBLE);
					activity.mouseLayout.remote.padLayout.hide();
					inputModeButton.setBackgroundResource(R.drawable.btn_menu_mouse);
					Toast.makeText(activity, R.string.zookremote_mousemode, Toast.LENGTH_SHORT).show();
				} else {
					activity.mouseMode = 0;
					ezHelp.inputMode = activity.mouseMode;
					activity.mouseLayout.hide();
					inputModeButton.setBackgroundResource(R.drawable.btn_menu_touch);
					Toast.makeText(activity, R.string.zookremote_touchmode, Toast.LENGTH_SHORT).show();
				}

				// Saved under "INPUTMODE"; commit() writes synchronously and its result is
				// ignored.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
				editor.putInt("INPUTMODE", ezHelp.inputMode);
				editor.commit();
			}
		});

		this.keyboardButton = (Button)view.findViewById(R.id.btn_menu_keyboard);
		keyboardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				zookViewer.postMessage(1325, 0, 0);
			}
		});

		this.moreButton = (Button)view.findViewById(R.id.btn_menu_more);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				menuState = 2;
				// The close icon plus menuState 2 make the next toggle press take the
				// return-to-first-page branch.
				toggleButton.setBackgroundResource(R.drawable.i05_view_rightmenu_closebu);
				menuFlipper.setDisplayedChild(1);
			}
		});

		HorizontalScrollView moreScrollView = (HorizontalScrollView)view.findViewById(R.id.menu_more_scrollview);

		this.monitorButton = (Button)view.findViewById(R.id.btn_menu_monitor);
		monitorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.popupMenu.hideMenu();

				// cycle through the monitors, wrapping back to the first
				zookViewer.currentMonitor = (zookViewer.currentMonitor + 1);
				// currentMonitor steps up by one and wraps to 1 once it passes monitorCount. For
				// example, with monitorCount 2 it goes 1, 2, 1.
				if (zookViewer.currentMonitor > zookViewer.monitorCount) {
					zookViewer.currentMonitor = 1;
				}
				// The new monitor number is formatted into the string resource and shown before
				// the selection is sent.
				Toast.makeText(activity, String.format(activity.getString(R.string.zookremote_monitor), zookViewer.currentMonitor), Toast.LENGTH_SHORT).show();
				zookViewer.SendSelectMonitor(zookViewer.currentMonitor);
			}
		});

		this.exeButton = (Button)view.findViewById(R.id.btn_menu_exe);
		exeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.popupMenu.hideMenu();

				// The window list opens only when it is gone; it is emptied and redrawn before
				// message 1330 goes to the activity handler, and a second press hides it.
				if (activity.windowMenu.view.getVisibility() == View.GONE) {
					activity.windowMenu.windows.clear();
					activity.windowMenu.adapter.notifyDataSetChanged();
					activity.windowMenu.view.setVisibility(View.VISIBLE);
					activity.eventHandler.sendEmptyMessage(1330);
				} else {
					activity.windowMenu.hide();
				}
			}
		});

		this.fileButton = (Button)view.findViewById(R.id.btn_menu_file);
		fileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// On API 23 and above the storage grant is checked again on each press until it is
				// stored as true; below 23 the stored flag is used as is.
				if (Build.VERSION.SDK_INT >= 23 && !activity.ezHelpLib.storagePermitted) {
					if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						activity.ezHelpLib.storagePermitted = true;
					} else {
						activity.ezHelpLib.storagePermitted = false;
					}
				}

				// With permission, the menus close and message 1329 goes to the activity handler;
				// without it, a one-button info dialog appears whose yes only dismisses it.
				if (activity.ezHelpLib.storagePermitted) {
					activity.popupMenu.hideMenu();
					activity.windowMenu.hide();
					activity.eventHandler.sendEmptyMessage(1329);
				} else {
					AlertDialog.Builder build = new AlertDialog.Builder((new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth)));
					build.setTitle(R.string.dlg_title_info);
					build.setMessage(R.string.permission_externalstorage_reject);
					build.setCancelable(false);
					build.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					build.show();
				}
			}
		});

		// popup menu modes: 1 screen, 2 window, 3 tools, 4 setting
		this.screenButton = (Button)view.findViewById(R.id.btn_menu_screen);
		screenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.windowMenu.hide();

				// As with the other mode buttons, a second press in the same mode closes the
				// popup, and the window list is always hidden first.
				if (activity.popupMenu.mode != activity.popupMenu.MENU_QUALITY)
					activity.popupMenu.showMode(activity.popupMenu.MENU_QUALITY);
				else
					activity.popupMenu.hideMenu();
			}
		});

		this.winButton = (Button)view.findViewById(R.id.btn_menu_win);
		winButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.windowMenu.hide();

				// Same toggle pattern for the window-command mode.
				if (activity.popupMenu.mode != activity.popupMenu.MENU_WINCMD)
					activity.popupMenu.showMode(activity.popupMenu.MENU_WINCMD);
				else
					activity.popupMenu.hideMenu();
			}
		});

		this.toolsButton = (Button)view.findViewById(R.id.btn_menu_tools);
		toolsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.windowMenu.hide();

				// Same toggle pattern for the manage mode.
				if (activity.popupMenu.mode != activity.popupMenu.MENU_MANAGE)
					activity.popupMenu.showMode(activity.popupMenu.MENU_MANAGE);
				else
					activity.popupMenu.hideMenu();
			}
		});

		this.settingButton = (Button)view.findViewById(R.id.btn_menu_setting);
		settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.windowMenu.hide();

				// Same toggle pattern for the function mode, reached from the setting button.
				if (activity.popupMenu.mode != activity.popupMenu.MENU_FUNCTION)
					activity.popupMenu.showMode(activity.popupMenu.MENU_FUNCTION);
				else
					activity.popupMenu.hideMenu();
			}
		});
	}

	/**
	 * Hides four of the action buttons; nothing in this class makes them visible again.
	 */
	public void hideActionButtons() {
		this.monitorButton.setVisibility(View.GONE);
		this.exeButton.setVisibility(View.GONE);
		this.fileButton.setVisibility(View.GONE);
		this.winButton.setVisibility(View.GONE);
	}

	/**
	 * Only the toggle and root become visible; menuState and the flipper are left as they were, so
	 * the menu reappears collapsed or on its last page.
	 */
	public void showMenu() {
		this.toggleButton.setVisibility(View.VISIBLE);
		this.rootView.setVisibility(View.VISIBLE);
	}
}
