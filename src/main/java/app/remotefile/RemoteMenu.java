/*
 * Drives a six-slot pop-up command panel for the remote session screen, whose meaning depends on
 * the current mode. showMode fills the same six TextViews differently for each mode and makes the
 * panel visible. The shared click listener then dispatches on mode plus the clicked view id, so
 * the slot layout in showMode and the branches in onClick must stay in step. Clicks flip flags on
 * the activity or EzHelpLib, repaint their slot through setItem, and may persist a preference,
 * send a viewer command or open a dialog. hideMenu returns mode to MENU_MAIN, which showMode also
 * reads to decide whether to play the slide-in animation.
 */
package app.remotefile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.brariro.ezhelp.Activity_Remote;
import com.brariro.ezhelp.R;
import com.brariro.lib.EzHelpLib;
import com.brariro.lib.ZOOKViewer;

/**
 * Holds no state of its own beyond the current mode, the slot views and the quality dialog's
 * working index; the toggled flags live on the activity and the library object.
 */
public class RemoteMenu
{
	public Activity_Remote activity = null;
	public EzHelpLib lib = null;
	public ZOOKViewer viewer = null;

	/**
	 * MENU_MAIN means the panel is hidden; the other four values select which set of items the six
	 * slots show.
	 */
	final int MENU_MAIN = 0;
	final int MENU_QUALITY = 1;
	final int MENU_WINCMD = 2;
	final int MENU_MANAGE = 3;
	final int MENU_FUNCTION = 4;

	public View menuView;
	public int mode = MENU_MAIN;

	/**
	 * Slot i is the view with id menu_cmd_txt(i+1), so items[0] is txt1 and items[5] is txt6;
	 * onClick matches on those ids while setItem uses the indices.
	 */
	public TextView[] items = new TextView[6];

	/**
	 * Working choice for the quality dialog; it starts at -1 and is reseeded from lib.qualityIndex
	 * each time that dialog opens.
	 */
	public int selectedIndex = -1;

	/**
	 * Must run before showMode or any click, because both index into items; the panel starts
	 * hidden, matching the initial MENU_MAIN mode.
	 */
	public RemoteMenu(Activity_Remote activity, View v)
	{
		this.activity = activity;
		lib = activity.ezHelpLib;
		viewer = activity.zookViewer;
		menuView = v;

		menuView.setVisibility(View.GONE);
		items[0] = (TextView)menuView.findViewById(R.id.menu_cmd_txt1);
		items[0].setOnClickListener(itemClickListener);
		items[1] = (TextView)menuView.findViewById(R.id.menu_cmd_txt2);
		items[1].setOnClickListener(itemClickListener);
		items[2] = (TextView)menuView.findViewById(R.id.menu_cmd_txt3);
		items[2].setOnClickListener(itemClickListener);
		items[3] = (TextView)menuView.findViewById(R.id.menu_cmd_txt4);
		items[3].setOnClickListener(itemClickListener);
		items[4] = (TextView)menuView.findViewById(R.id.menu_cmd_txt5);
		items[4].setOnClickListener(itemClickListener);
		items[5] = (TextView)menuView.findViewById(R.id.menu_cmd_txt6);
		items[5].setOnClickListener(itemClickListener);
	}

	/**
	 * Every slot shares this listener, so one view id means different actions in different modes;
	 * in MENU_MAIN nothing matches and the click is ignored.
	 */
	public View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (mode)
			{
				case MENU_QUALITY :
				{
					if (v.getId() == R.id.menu_cmd_txt1)
					{
						final String[] qualityNames = {activity.getString(R.string.setting_remote_quality_high), activity.getString(R.string.setting_remote_quality_middle), activity.getString(R.string.setting_remote_quality_low)};

						// The theme wrapper forces a Holo light dialog style regardless of the
						// activity theme.
						AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
						builder.setTitle(R.string.zookremote_menu_quality);
						builder.setCancelable(false);
						// Seeds the working index with the current quality before the dialog
						// shows; the selection, confirm and reset listeners are all given this
						// menu instance.
						selectedIndex = lib.qualityIndex;
						builder.setSingleChoiceItems(qualityNames, lib.qualityIndex, new IndexSelectListener(RemoteMenu.this));
						builder.setPositiveButton(R.string.dlg_btn_yes, new QualityConfirmListener(RemoteMenu.this));
						builder.setNegativeButton(R.string.dlg_btn_no, new IndexResetListener(RemoteMenu.this));
						builder.show();
					}
					else if (v.getId() == R.id.menu_cmd_txt2)
					{
						// rotationLocked is the orientation-lock flag: true means
						// locked. Each click flips it, and the item shows the "off" icon while
						// locked.
						if (activity.rotationLocked)
						{
							activity.rotationLocked = false;
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
							setItem(1, R.string.zookremote_menu_rotate, R.drawable.i04_option_bu2_on);
							Toast.makeText(activity, R.string.zookremote_rotatefree, Toast.LENGTH_SHORT).show();
						}
						else
						{
							activity.rotationLocked = true;
							// Lock the orientation to the one currently shown
							Display display = activity.getWindowManager().getDefaultDisplay();
							// Rotation alone cannot tell portrait from landscape, because a
							// device's natural orientation may be either, so the current width and
							// height decide. For example, ROTATION_90 with a 1920 by 1080 size
							// gives LANDSCAPE, while ROTATION_90 with 1080 by 1920 gives
							// REVERSE_PORTRAIT.
							int rotation = display.getRotation();
							Point point = new Point();
							display.getSize(point);
							int screenHeight = point.y;
							int screenWidth = point.x;

							switch (rotation)
							{
								case Surface.ROTATION_90 :
								{
									if (screenWidth > screenHeight)
									{
										activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
									}
									else
									{
										activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
									}
								}
								break;
								case Surface.ROTATION_180 :
								{
									if (screenHeight > screenWidth)
									{
										activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
									}
									else
									{
										activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
									}
								}
								break;
								case Surface.ROTATION_270 :
								{
									if (screenWidth > screenHeight)
									{
										activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
									}
									else
									{
										activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
									}
								}
								break;
								// Covers ROTATION_0 and any other value: taller than wide locks to
								// PORTRAIT, otherwise LANDSCAPE.
								default :
								{
									if (screenHeight > screenWidth)
									{
										activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
									}
									else
									{
										activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
									}
								}
							}
							setItem(1, R.string.zookremote_menu_rotate, R.drawable.i04_option_bu2_off);
							Toast.makeText(activity, R.string.zookremote_rotatelock, Toast.LENGTH_SHORT).show();
						}
					}
					else if (v.getId() == R.id.menu_cmd_txt3)
					{
						viewer.handler.sendEmptyMessage(1924);
					}
				}
				break;
				case MENU_WINCMD :
				{
					// Only the desktop command is sent at once; the other four ask for
					// confirmation first, passing 1 to 4 for lock, logoff, reboot and power off.
					if (v.getId() == R.id.menu_cmd_txt1)
					{
						viewer.SendWinCmdDesktop();
					}
					else if (v.getId() == R.id.menu_cmd_txt2)
					{
						showConfirm(1);
					}
					else if (v.getId() == R.id.menu_cmd_txt3)
					{
						showConfirm(2);
					}
					else if (v.getId() == R.id.menu_cmd_txt4)
					{
						showConfirm(3);
					}
					else if (v.getId() == R.id.menu_cmd_txt5)
					{
						showConfirm(4);
					}
				}
				break;
				case MENU_MANAGE :
				{
					if (v.getId() == R.id.menu_cmd_txt1)
					{
						// The process-list command is sent before the dialog is shown, and a
						// network progress indicator with an empty title covers the wait for a
						// reply.
						activity.listDialog = new ProcessListDialog(activity);
						activity.listDialog.viewer.SendProcessListCmd();
						activity.listDialog.show();
						activity.listDialog.showProgress("", activity.listDialog.remote.getString(R.string.dlg_progress_network));
					}
					else if (v.getId() == R.id.menu_cmd_txt2)
					{
						activity.infoDialog = new RemoteInfoDialog(activity);
						activity.infoDialog.show();
					}
				}
				break;
				case MENU_FUNCTION :
				{
					if (v.getId() == R.id.menu_cmd_txt1)
					{
						// The flag is flipped first, so the icon, the stored preference and the
						// pad visibility below all reflect the new value.
						lib.twoWayMouse = !lib.twoWayMouse;

						if (lib.twoWayMouse)
						{
							setItem(0, R.string.zookremote_menu_2waymouse, R.drawable.i04_option_bu2_on);
						}
						else
						{
							setItem(0, R.string.zookremote_menu_2waymouse, R.drawable.i04_option_bu2_off);
						}

						SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
						prefEditor.putBoolean("2WAYMOUSE", lib.twoWayMouse);
						// commit writes synchronously, so the preference is on disk before the pad
						// is shown or hidden.
						prefEditor.commit();

						if (lib.twoWayMouse)
						{
							activity.padLayout.show();
						}
						else
						{
							activity.padLayout.hide();
						}
					}
					else if (v.getId() == R.id.menu_cmd_txt2)
					{
						lib.captureDriver = !lib.captureDriver;

						if (lib.captureDriver)
						{
							setItem(1, R.string.zookremote_menu_usedriver, R.drawable.i04_option_bu2_on);
						}
						else
						{
							setItem(1, R.string.zookremote_menu_usedriver, R.drawable.i04_option_bu2_off);
						}

						SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
						prefEditor.putBoolean("CAPTUREDRIVER", lib.captureDriver);
						prefEditor.commit();

						// Unlike the two-way mouse toggle, this choice is also pushed to the
						// remote side through the viewer.
						viewer.SendUseDriver(lib.captureDriver);
					}
					else if (v.getId() == R.id.menu_cmd_txt4)
					{
						// The sound toggle repaints its slot and posts one of two handler
						// messages; it writes no preference here.
						lib.useSound = !lib.useSound;

						if (lib.useSound)
						{
							setItem(3, R.string.zookremote_menu_usesound, R.drawable.i04_option_bu2_on);
							viewer.handler.sendEmptyMessage(1535);
						}
						else
						{
							setItem(3, R.string.zookremote_menu_usesound, R.drawable.i04_option_bu2_off);
							viewer.handler.sendEmptyMessage(1536);
						}
					}
					else if (v.getId() == R.id.menu_cmd_txt5)
					{
						// Slots 5 and 6 open the same dialog class; the second argument, 0 or 1,
						// is the only difference between them.
						activity.mouseSettingsDialog = new MouseSettingsDialog(activity, 0);
						activity.mouseSettingsDialog.show();
					}
					else if (v.getId() == R.id.menu_cmd_txt6)
					{
						activity.mouseSettingsDialog = new MouseSettingsDialog(activity, 1);
						activity.mouseSettingsDialog.show();
					}
				}
				break;
			}
		}
	};

	/**
	 * Does nothing if the panel is already in MENU_MAIN, so repeated calls do not replay the
	 * slide-out animation.
	 */
	public void hideMenu()
	{
		if (mode != MENU_MAIN)
		{
			mode = MENU_MAIN;
			menuView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_down_out));
			menuView.setVisibility(View.GONE);
		}
	}

	/**
	 * setItem always makes the slot visible, so each mode in showMode must explicitly hide any
	 * slot it does not use, or an item left over from the previous mode would remain visible and
	 * clickable.
	 */
	public void setItem(final int i, final int textId, final int drawableId)
	{
		items[i].setText(activity.getString(textId));
		items[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
		items[i].setVisibility(View.VISIBLE);
	}

	/**
	 * Repaints slot 3 only while the function menu is current, since in other modes that slot
	 * holds a different item or is hidden; other modes pick up lib.useSound the next time showMode
	 * builds the function menu.
	 */
	public void updateSoundItem(boolean enabled)
	{
		if (mode == MENU_FUNCTION)
		{
			setItem(3, R.string.zookremote_menu_usesound, enabled ? R.drawable.i04_option_bu2_on : R.drawable.i04_option_bu2_off);
		}
	}

	/**
	 * The slide-in animation plays only when opening from the hidden state; switching directly
	 * between two non-main modes just redraws the slots.
	 */
	public void showMode(int newMode)
	{
		if (mode == MENU_MAIN)
		{
			menuView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_up_in));
		}

		mode = newMode;

		switch (newMode)
		{
			case MENU_QUALITY :
			{
				setItem(0, R.string.zookremote_menu_quality, R.drawable.i04_option_bu4_down);

				// Rotation is offered only when the remote OS is 0. Otherwise the slot is
				// hidden.
				if (activity.zookViewer.remoteOS == 0)
				{
					if (activity.rotationLocked)
					{
						setItem(1, R.string.zookremote_menu_rotate, R.drawable.i04_option_bu2_off);
					}
					else
					{
						setItem(1, R.string.zookremote_menu_rotate, R.drawable.i04_option_bu2_on);
					}
				}
				else
				{
					items[1].setVisibility(View.GONE);
				}

				setItem(2, R.string.zookremote_menu_capture, R.drawable.i04_option_bu4_down);

				// In quality mode the rotation slot at index 1 may be hidden, yet the capture item
				// stays at index 2 so that its click still arrives as txt3.
				items[3].setVisibility(View.GONE);
				items[4].setVisibility(View.GONE);
				items[5].setVisibility(View.GONE);
			}
			break;
			case MENU_WINCMD :
			{
				setItem(0, R.string.zookremote_menu_desktop, R.drawable.i04_option_bu4_down);
				setItem(1, R.string.zookremote_menu_lock, R.drawable.i04_option_bu4_down);
				setItem(2, R.string.zookremote_menu_logoff, R.drawable.i04_option_bu4_down);
				setItem(3, R.string.zookremote_menu_reboot, R.drawable.i04_option_bu4_down);
				setItem(4, R.string.zookremote_menu_poweroff, R.drawable.i04_option_bu4_down);
				// Window-command mode uses five slots, which map one-to-one to the desktop command
				// and showConfirm actions 1 to 4 in onClick.
				items[5].setVisibility(View.GONE);
			}
			break;
			case MENU_MANAGE :
			{
				if (activity.zookViewer.remoteOS == 0)
				{
					setItem(0, R.string.zookremote_menu_process, R.drawable.i04_option_bu4_down);
				}
				else
				{
					// When the process item is hidden, remote info still stays at index 1 so that
					// it keeps matching the txt2 branch in onClick.
					items[0].setVisibility(View.GONE);
				}

				setItem(1, R.string.zookremote_menu_remoteinfo, R.drawable.i04_option_bu4_down);
				items[2].setVisibility(View.GONE);
				items[3].setVisibility(View.GONE);
				items[4].setVisibility(View.GONE);
				items[5].setVisibility(View.GONE);
			}
			break;
			case MENU_FUNCTION :
			{
				if (lib.twoWayMouse)
				{
					setItem(0, R.string.zookremote_menu_2waymouse, R.drawable.i04_option_bu2_on);
				}
				else
				{
					setItem(0, R.string.zookremote_menu_2waymouse, R.drawable.i04_option_bu2_off);
				}

				if (lib.captureDriver)
				{
					setItem(1, R.string.zookremote_menu_usedriver, R.drawable.i04_option_bu2_on);
				}
				else
				{
					setItem(1, R.string.zookremote_menu_usedriver, R.drawable.i04_option_bu2_off);
				}

				// Index 2 has no action in function mode, so it is always hidden there.
				items[2].setVisibility(View.GONE);

				if (activity.zookViewer.remoteOS == 0)
				{
					if (lib.useSound)
					{
						setItem(3, R.string.zookremote_menu_usesound, R.drawable.i04_option_bu2_on);
					}
					else
					{
						setItem(3, R.string.zookremote_menu_usesound, R.drawable.i04_option_bu2_off);
					}
				}
				else
				{
					items[3].setVisibility(View.GONE);
				}

				// The last two slots always show the same down-arrow icon because they open
				// dialogs rather than toggle a state.
				setItem(4, R.string.zookremote_menu_mousespeed, R.drawable.i04_option_bu4_down);
				setItem(5, R.string.zookremote_menu_mousewheel, R.drawable.i04_option_bu4_down);
			}
			break;
		}

		menuView.setVisibility(View.VISIBLE);
	}

	/**
	 * action must be 1 to 4. Any other value builds a dialog with no message whose Yes button
	 * sends nothing and only hides the menu.
	 */
	public void showConfirm(final int action)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_MinWidth));
		builder.setTitle(R.string.dlg_title_info);

		switch (action)
		{
			case 1 :
			{
				builder.setMessage(R.string.zookremote_text_screenlock);
			}
			break;
			case 2 :
			{
				builder.setMessage(R.string.zookremote_text_logoff);
			}
			break;
			case 3 :
			{
				builder.setMessage(R.string.zookremote_text_reboot);
			}
			break;
			case 4 :
			{
				builder.setMessage(R.string.zookremote_text_poweroff);
			}
			break;
		}

		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (action)
				{
					case 1 :
					{
						viewer.SendWinCmdScreenlock();
					}
					break;
					case 2 :
					{
						viewer.SendWinCmdLogoff();
					}
					break;
					case 3 :
					{
						// The flag is set before the reboot command is sent, so it is already in
						// place by the time anything the command triggers can read it.
						activity.waitingRedirect = true;
						viewer.SendWinCmdReboot();
					}
					break;
					case 4 :
					{
						viewer.SendWinCmdPoweroff();
					}
					break;
				}

				// Hides the panel only after a confirmed command; choosing No closes the dialog
				// and leaves the menu open.
				hideMenu();
			}
		});
		builder.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.show();
	}
}
