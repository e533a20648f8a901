/*
 * Compound view that inflates the menu_context layout into itself and turns clicks on its refresh,
 * help and setting buttons into TabItem values for a single registered listener. Both constructors
 * store the context and then call setupViews, so the child fields are set before any other method
 * runs. showSetting shows or hides the setting button together with its fading line.
 */
package com.philips.airstudio.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.philips.airstudio.R;

public class TabMenuItemView extends FrameLayout implements View.OnClickListener{

    private static final String TAG = "TapMenuItemView";

    private Context context;
    private LinearLayout btn_refresh;
    private LinearLayout btn_help;
    private LinearLayout btn_setting;
    private ImageView fading_line;

    private TabMenuItemClickListener tabMenuItemClickListener;

    public TabMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must be assigned before setupViews, which reads it to get the inflater.
        this.context = context;
        setupViews();
    }

    public TabMenuItemView(Context context) {
        super(context);

        this.context = context;
        setupViews();
    }

    private void setupViews() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated views as children, so the findViewById
        // calls below can find them.
        inflater.inflate(R.layout.menu_context, this);

        btn_refresh = (LinearLayout) findViewById(R.id.menu_context_btn_refresh);
        btn_help = (LinearLayout) findViewById(R.id.menu_context_btn_help);
        btn_setting = (LinearLayout) findViewById(R.id.menu_context_btn_setting);
        fading_line =(ImageView)findViewById(R.id.menu_context_last_fading_line);

        // This view is the only click handler for all three buttons; onClick tells them apart by
        // id.
        btn_setting.setOnClickListener(this);
        btn_help.setOnClickListener(this);
        btn_refresh.setOnClickListener(this);
    }

    /**
     * GONE, unlike INVISIBLE, frees the layout space, so the other buttons close up.
     */
    public void showSetting(boolean isShow){
        if(isShow){
            fading_line.setVisibility(VISIBLE);
            btn_setting.setVisibility(VISIBLE);
        }else{
            fading_line.setVisibility(GONE);
            btn_setting.setVisibility(GONE);
        }
    }

    public void setTabMenuItemClickListener(TabMenuItemClickListener tabMenuItemClickListener) {
        this.tabMenuItemClickListener = tabMenuItemClickListener;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks are ignored.
        if (tabMenuItemClickListener != null) {
            TabItem item = null;
            if (v.getId() == R.id.menu_context_btn_help) {
                item = TabItem.Help;
            } else if (v.getId() == R.id.menu_context_btn_setting) {
                item = TabItem.Setting;
            } else if (v.getId() == R.id.menu_context_btn_refresh) {
                item = TabItem.Refresh;
            }
            // Only the three buttons register this handler, so item is normally set; a call with
            // any other view passes null.
            tabMenuItemClickListener.onClick(item);
        }
    }

    /**
     * One value per menu button, sent to the listener on a click.
     */
    public enum TabItem {
        Refresh,
        Help,
        Setting
    }
}
