/*
 * Builds a popup from popup_login_option holding two buttons, both of which hand the clicked view
 * to one LoginOptionListener, so the receiver tells them apart by the view. The window sizes to
 * its content, takes focus and closes itself on a touch outside it. The class only configures
 * popupWindow and never shows it. listener is a public field that can be set at any time before a
 * click, and until then clicks are ignored.
 */
package app.remotefile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.brariro.ezhelp.R;

public class LoginOptionPopup
{
    public PopupWindow popupWindow;
    public View contentView;
    public LoginOptionListener listener;

    /**
     * Single callback for both buttons; the view passed in is the button that was clicked.
     */
    public interface LoginOptionListener
    {
        void onOptionClick(View view);
    }

    @SuppressLint({"NewApi", "InflateParams"}) public LoginOptionPopup(Context context)
    {
        popupWindow = new PopupWindow(context);
        // WRAP_CONTENT, so the popup takes the size of its content.
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        // Outside touches must be enabled for the interceptor below to receive ACTION_OUTSIDE at
        // all.
        popupWindow.setOutsideTouchable(true);
        // A transparent background leaves the look entirely to the inflated layout.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = layoutInflater.inflate(R.layout.popup_login_option, null);
        // Inflated with no parent, so the layout params are set here by hand.
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button settingButton = (Button)contentView.findViewById(R.id.login_setting_btn);
        settingButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no listener the click is dropped.
                if (listener != null)
                    listener.onOptionClick(v);
            }
        });

        Button localFileButton = (Button)contentView.findViewById(R.id.login_localfile_btn);
        localFileButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same null guard as the setting button.
                if (listener != null)
                    listener.onOptionClick(v);
            }
        });

        popupWindow.setContentView(contentView);
        popupWindow.setTouchInterceptor(new View.OnTouchListener()
        {
            @Override
            @SuppressLint({"ClickableViewAccessibility"})
            public boolean onTouch(View v, MotionEvent event)
            {
                // A touch outside (ACTION_OUTSIDE) closes the popup and is consumed,
                // and every other touch passes through.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
    }
}
