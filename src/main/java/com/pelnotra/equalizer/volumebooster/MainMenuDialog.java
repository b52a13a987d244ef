/*
 * Shows a single-choice list of the main screen's five pages in a dialog, with the current page
 * checked. Tapping an item calls onPick, which by default moves the activity's viewPager to that
 * position, and then closes the dialog. Every dismissal, by a pick or otherwise, turns the
 * activity's dark overlay off. Subclasses can pass their own items through the protected
 * constructor and override onPick.
 */
package com.pelnotra.equalizer.volumebooster;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnotra.equalizer.volumebooster.main.MainAppActivity;

/**
 * Lists the five pages with the current one marked; picking one moves the pager there. Closing
 * it clears the screen's dark overlay.
 */
public class MainMenuDialog extends Dialog {
    protected final MainAppActivity activity;

    public MainMenuDialog(MainAppActivity activity, int currentPage) {
        // The string order must match the pager's page order, because a row's position is used as
        // the page index.
        this(activity, new String[] {activity.getString(R.string.main_visualizer),
                activity.getString(R.string.main_mode), activity.getString(R.string.main_boost),
                activity.getString(R.string.main_equalizer), activity.getString(R.string.main_effect)},
                currentPage);
    }

    protected MainMenuDialog(MainAppActivity activity, String[] items, int checked) {
        super(activity, R.style.dialog);
        this.activity = activity;
        ListView list = new ListView(activity);
        list.setBackgroundColor(0xFF37474F);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, items));
        // checked is a row position, the same index as the pager's current page.
        list.setItemChecked(checked, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPick(position);
                dismiss();
            }
        });
        setContentView(list);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MainMenuDialog.this.activity.setDarkOverlay(false);
            }
        });
    }

    protected void onPick(int position) {
        activity.viewPager.setCurrentItem(position);
    }
}
