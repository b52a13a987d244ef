/*
 * Shows one suggested app in a layout built in code: its title, its developer name and a button
 * that opens the app's link with ACTION_VIEW. Callers go through launch, which packs the
 * AppSuggest into the intent as a Serializable extra that onCreate reads back, so both must use
 * EXTRA_APP_SUGGEST.
 */
package com.appsflyer.adx.ads.suggest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows one suggested app full screen, with a button that opens its link.
 */
public class DetailSuggestAppActivity extends Activity {
    static final String EXTRA_APP_SUGGEST = "app_suggest";

    public interface OnLoadAppSuggestListener {
        void onLoadAppSuggestSuccess(AppSuggest appSuggest);

        void onLoadAppSuggestFail();
    }

    public static void launch(Context context, AppSuggest appSuggest) {
        Intent intent = new Intent(context, DetailSuggestAppActivity.class);
        intent.putExtra(EXTRA_APP_SUGGEST, appSuggest);
        // A context that is not an Activity, such as the application context, has no task to start
        // into, so the platform requires FLAG_ACTIVITY_NEW_TASK; AppUtils may pass such a context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast back from the Serializable extra; launch always sets this extra, and the views
        // below read it at once.
        final AppSuggest appSuggest = (AppSuggest) getIntent().getSerializableExtra(EXTRA_APP_SUGGEST);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        TextView title = new TextView(this);
        title.setTextSize(24);
        title.setText(appSuggest.getTitle());
        layout.addView(title);
        TextView developer = new TextView(this);
        developer.setText(appSuggest.getDevName());
        layout.addView(developer);
        Button open = new Button(this);
        open.setText("Get it");
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appSuggest.getLink())));
            }
        });
        layout.addView(open);
        setContentView(layout);
    }
}
