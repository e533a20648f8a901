/*
 * An overlay screen opened from ActivitySetupPage4_3, whose only working action is closing itself.
 * Tapping the non-WPS text finishes it with a slide-down animation, and the Next button does
 * nothing.
 */
package com.philips.speakers.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.philips.airstudio.R;

public class ActivitySetupPage4_2 extends TemplateActivity {
    private Button next_btn;
    private TextView not_wps_setup_tv;
    private final View.OnClickListener clickWpsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ActivitySetupPage4_2.this.finish();
        }
    };
    
    /**
     * The listener body is empty, so tapping Next has no effect on this screen.
     */
    private final View.OnClickListener clickNextBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_setup_4_2);
        
        next_btn = (Button) findViewById(R.id.steps_next_btn);
        not_wps_setup_tv = (TextView)findViewById(R.id.not_wps_setup);
        next_btn.setOnClickListener(clickNextBtnListener);
        not_wps_setup_tv.setOnClickListener(clickWpsListener);
    }
    
    /**
     * The animations are applied right after super.finish: the screen underneath stays still while
     * this one slides out downward. This mirrors the push_top_in used when 4_3 opens this screen.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.stay, R.anim.push_bottom_out);
    }
    
    

}
