/*
 * Third setup screen, with a single Next button that opens page 4 and keeps this page on the back
 * stack.
 */
package com.philips.speakers.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.philips.airstudio.R;

public class ActivitySetupPage3 extends TemplateActivity {
    private Button next_btn;

    /**
     * This screen does not finish, so back from page 4 returns here.
     */
    private final View.OnClickListener clickNextBtnListener = new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    Intent in = new Intent(
                                                                            ActivitySetupPage3.this,
                                                                            ActivitySetupPage4.class);
                                                                    startActivity(in);
                                                                }
                                                            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_setup_3);
        
        next_btn = (Button) findViewById(R.id.steps_next_btn);
        next_btn.setOnClickListener(clickNextBtnListener);
    }
}
