/*
 * Click handler that removes the chosen background: it empties the background text, shows the pick
 * button in place of the cancel button, and unchecks and hides the full-screen switch.
 */
package app.stamp;

import android.view.View;

import com.yl.fadr.datestamp.CardInfoActivity;

public class ClearTextListener implements View.OnClickListener{

    public final CardInfoActivity activity;

    @Override
    public void onClick(View v) {
        activity.backgroundText.setText("");
        activity.pickBackgroundButton.setVisibility(View.VISIBLE);
        activity.cancelBackgroundButton.setVisibility(View.GONE);
        activity.fullScreenSwitch.setChecked(false);
        activity.fullScreenSwitch.setVisibility(View.GONE);
    }

    public ClearTextListener(CardInfoActivity activity) {
        this.activity = activity;
    }
}
