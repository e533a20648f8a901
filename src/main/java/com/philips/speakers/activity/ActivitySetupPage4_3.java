/*
 * A setup step with two exits. Next moves on to page 5, and the WPS text opens
 * ActivitySetupPage4_2 as an overlay that slides up over this screen. Both exits leave this screen
 * on the back stack, and the overlay returns here when it finishes.
 */
package com.philips.speakers.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.philips.airstudio.R;

public class ActivitySetupPage4_3 extends TemplateActivity {
    private Button next_btn;
    private TextView wps_setup_tv;
    private final View.OnClickListener clickWpsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(ActivitySetupPage4_3.this,ActivitySetupPage4_2.class);
            startActivity(intent);
            // overridePendingTransition must follow startActivity to apply to that transition. The
            // new screen slides in from the top while this one stays in place, and 4_2's finish
            // reverses the motion.
            overridePendingTransition(R.anim.push_top_in, R.anim.stay);
        }
    };
    
    private final View.OnClickListener clickNextBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Leads on to page 5. Without a finish call here, back from page 5 returns to this
            // step.
            Intent intent = new Intent(ActivitySetupPage4_3.this,ActivitySetupPage5.class);
            startActivity(intent);
        }
    };
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_setup_4_3);
        next_btn = (Button) findViewById(R.id.steps_next_btn);
        wps_setup_tv = (TextView)findViewById(R.id.wps_setup);
        next_btn.setOnClickListener(clickNextBtnListener);
        wps_setup_tv.setOnClickListener(clickWpsListener);
    }
}
