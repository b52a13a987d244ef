/*
 * Shows the privacy policy string resource as scrolling text. A padded TextView built in code sits
 * inside a ScrollView, which becomes the whole screen without any layout file.
 */
package com.pelnotra.equalizer.volumebooster;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public class PrivacyPolicyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.privacy_policy);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
