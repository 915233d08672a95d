/*
 * Shows the guide screen. Tapping the done button only closes it, while a long press also records
 * the guide in preferences before closing. Tapping the more-info text replaces it with a longer
 * string resource.
 */
package com.mh.appclean;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class GuideActivity extends Activity {
    /**
     * Built without a context, which is enough here because markGuideShown takes the activity as
     * its own context argument.
     */
    private PreferenceHelper prefs=new PreferenceHelper();
    private TextView moreInfoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        View done= findViewById(R.id.guide_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        done.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                prefs.markGuideShown(GuideActivity.this);
                finish();
                return true;
            }
        });

        moreInfoText = findViewById(R.id.guide_more_info);
        moreInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreInfoText.setText(getString(R.string.GuideMoreInfo));
            }
        });
    }
}
