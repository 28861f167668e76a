/*
 * Starts picking a background image. Without read-storage permission it asks for write-storage
 * permission, and the answer reaches the activity's permission callback with code 256. With that
 * permission it opens a chooser for any image type, and the result returns to the activity with
 * request code 6811.
 */
package app.stamp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.yl.fadr.datestamp.CardInfoActivity;

public class ImagePickListener implements View.OnClickListener{

    public final CardInfoActivity activity;

    @Override
    public void onClick(View v) {
        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(activity,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 256);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.startActivityForResult(intent, 6811);
        }
    }

    public ImagePickListener(CardInfoActivity activity) {
        this.activity = activity;
    }
}
