/*
 * Closes the colour picker panel without applying anything, so the card keeps the colours it
 * already had.
 */
package app.stamp;

import android.view.View;

import com.yl.fadr.datestamp.CardInfoActivity;

public class HideViewListener implements View.OnClickListener{

    public final CardInfoActivity activity;

    @Override
    public void onClick(View v) {
        activity.colorPickerLayout.setVisibility(View.GONE);
    }

    public HideViewListener(CardInfoActivity activity) {
        this.activity = activity;
    }
}
