package app.stamp;

import android.util.Log;
import android.widget.CompoundButton;

import com.yl.fadr.datestamp.CardInfoActivity;

/**
 * Keeps the activity's fullScreen flag equal to the switch state. ThemeColorListener reads it to
 * choose full screen.
 */
public class FlagToggleListener implements CompoundButton.OnCheckedChangeListener{

    public final CardInfoActivity activity;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.fullScreen = isChecked;
        Log.i("CardInfoActivity", "onCheckedChanged: " + activity.fullScreen);
    }

    public FlagToggleListener(CardInfoActivity activity) {
        this.activity = activity;
    }
}
