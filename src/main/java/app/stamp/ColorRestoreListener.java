/*
 * Opens the colour picker and loads it from what the card shows now: the red, green and blue bars
 * from the card background, and the text bar and preview from the title's text colour.
 */
package app.stamp;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.yl.fadr.datestamp.CardInfoActivity;

public class ColorRestoreListener implements View.OnClickListener{

    public final CardInfoActivity activity;

    @Override
    public void onClick(View v) {
        activity.colorPickerLayout.setVisibility(View.VISIBLE);
        // Assumes the card background is a ColorDrawable; any other drawable makes this cast
        // throw.
        int backgroundColor = ((ColorDrawable) activity.cardLayout.getBackground()).getColor();
        // Zero needs its own branch, since its hex string is just "0" and the substring below
        // would throw.
        if (backgroundColor != 0)
        {
            // Drop the alpha byte, keep RRGGBB
            String hexColor = Integer.toHexString(backgroundColor).substring(2, 8);
            activity.redSeekBar.setProgress(Integer.parseInt(hexColor.substring(0,2), 16));
            activity.greenSeekBar.setProgress(Integer.parseInt(hexColor.substring(2,4), 16));
            activity.blueSeekBar.setProgress(Integer.parseInt(hexColor.substring(4,6), 16));
        } else {
            activity.redSeekBar.setProgress(0);
            activity.greenSeekBar.setProgress(0);
            activity.blueSeekBar.setProgress(0);
        }
        activity.colorPreview.setColorFilter(backgroundColor);
        String hexTextColor = Integer.toHexString(activity.titleText.getCurrentTextColor());
        // Reads the red byte only, which is enough for a grey such as ThemeColorListener sets;
        // e.g. ff808080 gives 0x80, that is 128.
        activity.textColorSeekBar.setProgress(Integer.parseInt(hexTextColor.substring(2, 4), 16));
        activity.colorTextPreview.setTextColor(Color.parseColor("#" + hexTextColor));
    }

    public ColorRestoreListener(CardInfoActivity activity) {
        this.activity = activity;
    }
}
