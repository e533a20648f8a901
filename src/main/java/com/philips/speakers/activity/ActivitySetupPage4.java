/*
 * Fourth setup screen, whose Next button opens ActivitySetupPage4_3, skipping 4_2, while this page
 * stays on the back stack.
 */
package com.philips.speakers.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.philips.airstudio.R;

public class ActivitySetupPage4 extends TemplateActivity {
    private Button next_btn;
    
    /**
     * The next screen is 4_3. Page 4_2 is reached only as an overlay from 4_3.
     */
    private final View.OnClickListener clickNextBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(ActivitySetupPage4.this,
                    ActivitySetupPage4_3.class);
               startActivity(intent);
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_setup_4);
        next_btn = (Button) findViewById(R.id.steps_next_btn);
        next_btn.setOnClickListener(clickNextBtnListener);
    }

}
