/*
 * Applies the picker's colours to the card screen and closes the picker. The background comes from
 * the three colour bars and is also used for the status bar. The text and icon colour is a grey
 * taken from the single text bar. Full screen depends on the switch's visibility and the
 * fullScreen flag that FlagToggleListener keeps.
 */
package app.stamp;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.yl.fadr.datestamp.CardInfoActivity;
import com.yl.fadr.datestamp.R;

public class ThemeColorListener implements View.OnClickListener{

    public final CardInfoActivity activity;

    @Override
    public void onClick(View v) {
        // Each bar's progress becomes two uppercase hex digits, e.g. 10 gives "0A"; progress must
        // stay within 0 to 255 to give two digits.
        String red = String.format("%02X", activity.redSeekBar.getProgress());
        String green = String.format("%02X", activity.greenSeekBar.getProgress());
        String blue = String.format("%02X", activity.blueSeekBar.getProgress());
        // Six digits parse as an opaque colour: bars at 51, 102 and 204 give "#3366CC".
        int backgroundColor = Color.parseColor("#" + red + green + blue);
        activity.cardLayout.setBackgroundColor(backgroundColor);
        // A visible pick button means no background is chosen, as ClearTextListener leaves it, so
        // the image is cleared; otherwise the stored bitmap is shown.
        activity.backgroundImage.setImageBitmap(activity.pickBackgroundButton.getVisibility() == View.VISIBLE ? null : activity.backgroundBitmap);
        // ClearTextListener hides and unchecks this switch, so clearing the background also ends
        // full screen here.
        if (activity.fullScreenSwitch.getVisibility() == View.VISIBLE && activity.fullScreen) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        // Grey text colour: the same byte for red, green and blue
        String textAlpha = String.format("%02X", activity.textColorSeekBar.getProgress());
        // e.g. progress 128 gives "80" and the colour "#808080".
        int textColor = Color.parseColor("#" + textAlpha + textAlpha + textAlpha);
        activity.timeText.setTextColor(textColor);
        activity.timeUnitText.setTextColor(textColor);
        activity.timeSuffixText.setTextColor(textColor);
        activity.timeDetailText.setTextColor(textColor);
        activity.descriptionText.setTextColor(textColor);
        activity.titleText.setTextColor(textColor);
        activity.dateText.setTextColor(textColor);
        activity.titleIcon.setColorFilter(textColor);
        activity.dateIcon.setColorFilter(textColor);
        activity.descriptionIcon.setColorFilter(textColor);
        activity.shareButton.setImageTintList(ColorStateList.valueOf(textColor));
        activity.saveButton.setImageTintList(ColorStateList.valueOf(textColor));
        activity.toolbar.setTitleTextColor(textColor);
        // The back arrow is tinted with the same colour and set as the up indicator, so it matches
        // the title.
        Drawable backArrow = activity.getResources().getDrawable(R.drawable.ic_back);
        backArrow.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        activity.getSupportActionBar().setHomeAsUpIndicator(backArrow);
        activity.shareButton.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        activity.saveButton.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        if (activity.showLowestSwitch.isChecked()) {
            activity.timeDetailText.setVisibility(View.VISIBLE);
        } else {
            activity.timeDetailText.setVisibility(View.GONE);
        }
        Window window = activity.getWindow();
        // setStatusBarColor works only with translucent status cleared and system bar backgrounds
        // drawn, so both flags are set first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(backgroundColor);
        activity.colorPickerLayout.setVisibility(View.GONE);
    }
    public ThemeColorListener(CardInfoActivity activity) {
        this.activity = activity;
    }
}
