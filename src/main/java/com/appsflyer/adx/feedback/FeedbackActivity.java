/*
 * Gives the user a text box and sends its contents through an e-mail app. The send button builds a
 * SENDTO intent for "mailto:" with the app's label in the subject. It then shows a chooser, so
 * only apps that handle mailto: are offered, and closes this screen.
 */
package com.appsflyer.adx.feedback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A text box whose text the send button hands to an e-mail app.
 */
public class FeedbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText text = new EditText(this);
        text.setHint("Your feedback");
        text.setMinLines(4);
        layout.addView(text);
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                email.putExtra(Intent.EXTRA_SUBJECT, "Feedback: " + getApplicationInfo().loadLabel(getPackageManager()));
                email.putExtra(Intent.EXTRA_TEXT, text.getText().toString());
                startActivity(Intent.createChooser(email, "Send feedback"));
                // Closes as soon as the chooser starts, so going back from the e-mail app skips
                // this screen and the typed text is not kept.
                finish();
            }
        });
        layout.addView(send);
        setContentView(layout);
    }
}
