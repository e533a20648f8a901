/*
 * A full-parent LinearLayout that centers one ProgressBar and starts out invisible. show, dismiss
 * and isShowing only set or read its visibility. Because INVISIBLE is used rather than GONE, the
 * view keeps its layout space while hidden. setIndeterminateDrawable swaps the spinner drawable,
 * given either a resource id or a Drawable.
 */
package com.philips.myremote;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class LoadingView extends LinearLayout {

    private ProgressBar mProgressBar;
    private Context mContext;

    public LoadingView(Context context) {
        super(context);
        mContext = context;
        initComponent();
    }

    private void initComponent(){
        // Set on the view itself, so callers can pass getLayoutParams() when adding it, as
        // addContentView does.
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        this.setGravity(Gravity.CENTER);

        mProgressBar = new ProgressBar(mContext);
        mProgressBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        this.addView(mProgressBar);
        // Hidden until show() is called.
        this.setVisibility(View.INVISIBLE);
    }

    public void show(){
        this.setVisibility(View.VISIBLE);
    }

    public void dismiss(){
        this.setVisibility(View.INVISIBLE);
    }

    public boolean isShowing(){
        return getVisibility() == View.VISIBLE;
    }

    public void setIndeterminateDrawable(int resId) {
        mProgressBar.setIndeterminateDrawable(this.getResources().getDrawable(resId));
    }

    public void setIndeterminateDrawable(Drawable drawable){
        mProgressBar.setIndeterminateDrawable(drawable);
    }
}
