package app.remotefile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.brariro.ezhelp.R;

/**
 * Wrap-sized popup with the login setting and local-file buttons; it dismisses itself on outside
 * touches.
 */
public class LoginOptionPopup
{
    public PopupWindow popupWindow;
    public View contentView;
    public LoginOptionListener listener;

    public interface LoginOptionListener
    {
        void onOptionClick(View view);
    }

    @SuppressLint({"NewApi", "InflateParams"}) public LoginOptionPopup(Context context)
    {
        WindowManager windowManager = (WindowManager)context.getSystemService("window");
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);

        popupWindow = new PopupWindow(context);
        // -2 is WRAP_CONTENT, so the popup takes the size of its content.
        popupWindow.setWidth(-2);
        popupWindow.setHeight(-2);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Fully transparent background (0), so only the content is visible.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService("layout_inflater");
        contentView = layoutInflater.inflate(R.layout.popup_login_option, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));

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
                // Action 4 is ACTION_OUTSIDE: a touch outside closes the popup and is consumed,
                // and every other touch passes through.
                if (event.getAction() == 4)
                {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
    }
}
