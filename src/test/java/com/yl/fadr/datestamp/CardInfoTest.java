/*
 * Drives CardInfoActivity from the home list. Each test stores a stamp, launches the app, taps the
 * first card and then works the detail screen's colour panel, background image picker, share and
 * save buttons. openFirstCard records the tapped card's date text in cardDate, so the detail
 * screen can be compared with what the list showed. Results are read from seek bar progress, view
 * colours, window flags, started intents and written files.
 */
package com.yl.fadr.datestamp;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;


@RunWith(RobolectricTestRunner.class)
public class CardInfoTest extends AppTestBase {
    /**
     * Set by openFirstCard and compared against the detail screen's date afterwards.
     */
    String cardDate;

    /** Taps the first card of the home list and opens the CardInfoActivity it starts. */
    CardInfoActivity openFirstCard() {
        MainActivity main = launch();
        RecyclerView list = main.findViewById(R.id.main_view);
        // findViewByPosition returns null for an item that is not laid out, so this relies on
        // launch having drawn the list.
        View card = list.getLayoutManager().findViewByPosition(0);
        cardDate = ((TextView) card.findViewById(R.id.card_date)).getText().toString();
        // The click goes to the home_card view inside the item, not to the item's root view.
        card.findViewById(R.id.home_card).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CardInfoActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric only records started intents, so the intent is replayed into a newly built
        // CardInfoActivity.
        return Robolectric.buildActivity(CardInfoActivity.class, next).setup().get();
    }

    static String text(CardInfoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingCardShowsItsDetailsAndTheColourPanelRestylesIt() {
        // In the stamp row, index 5 is Description, 8 is Tag and 15 is Lunar, so this card has a
        // description, two tags and a lunar date.
        ArrayList<String> s = stamp("1", "New year", "20240210");
        s.set(5, "Dumplings");
        s.set(8, "#family#food");
        s.set(15, "true");
        store(s);
        CardInfoActivity info = openFirstCard();

        assertEquals("New year", text(info, R.id.cardInfo_title));
        // 20240210 is lunar New Year's day. The stem index is (2024 − 4) mod 10 = 0, giving 甲, and
        // the branch index is 2020 mod 12 = 4, giving 辰.
        assertEquals("甲辰年正月初一", text(info, R.id.cardInfo_date));
        // The list card may show more after the date, so only a prefix match is required.
        assertTrue(cardDate.startsWith(text(info, R.id.cardInfo_date)));
        assertEquals("Dumplings", text(info, R.id.cardInfo_description));
        assertEquals(info.getString(R.string.ago), text(info, R.id.cardInfo_time_suffix));
        LinearLayout tags = info.findViewById(R.id.cardInfo_tag);
        // The stored tag text #family#food splits into two tag views, and the second reads #food.
        assertEquals(2, tags.getChildCount());
        assertEquals("#food", ((TextView) tags.getChildAt(1).findViewById(R.id.tag_text)).getText().toString());

        info.findViewById(R.id.cardInfo_colorPicker).performClick();
        assertEquals(View.VISIBLE, info.colorPickerLayout.getVisibility());
        assertEquals(255, info.redSeekBar.getProgress());
        assertEquals(0x21, info.textColorSeekBar.getProgress());

        // Each bar is one channel. Red 5, green 160 and blue 255 are 0x05, 0xA0 and 0xFF, which
        // gives 0xFF05A0FF once applied.
        info.redSeekBar.setProgress(5);
        info.greenSeekBar.setProgress(160);
        info.blueSeekBar.setProgress(255);
        // Text progress 64 is 0x40, repeated in each channel to give the grey 0xFF404040.
        info.textColorSeekBar.setProgress(64);
        info.showLowestSwitch.performClick();
        // OK closes the panel and applies the colours to the card background, title text and
        // toolbar navigation icon.
        info.findViewById(R.id.colorPicker_ok).performClick();
        assertEquals(View.GONE, info.colorPickerLayout.getVisibility());
        assertEquals(0xFF05A0FF, ((ColorDrawable) info.cardLayout.getBackground()).getColor());
        assertEquals(0xFF404040, info.titleText.getCurrentTextColor());
        assertEquals(0xFF404040, ((PorterDuffColorFilter) info.toolbar.getNavigationIcon().getColorFilter()).getColor());
        assertEquals(View.VISIBLE, info.timeDetailText.getVisibility());

        info.findViewById(R.id.cardInfo_colorPicker).performClick();
        // Reopening the panel loads the applied values, not the starting ones.
        assertEquals(5, info.redSeekBar.getProgress());
        assertEquals(160, info.greenSeekBar.getProgress());
        assertEquals(255, info.blueSeekBar.getProgress());
        assertEquals(64, info.textColorSeekBar.getProgress());
        info.redSeekBar.setProgress(200);
        // Cancel closes the panel and discards the red change to 200, so the background stays
        // 0xFF05A0FF.
        info.findViewById(R.id.colorPicker_cancel).performClick();
        assertEquals(View.GONE, info.colorPickerLayout.getVisibility());
        assertEquals(0xFF05A0FF, ((ColorDrawable) info.cardLayout.getBackground()).getColor());

        // The toolbar's back arrow closes the screen.
        for (int i = 0; i < info.toolbar.getChildCount(); i++) {
            // The back arrow is reached by scanning the toolbar's children for an ImageButton and
            // clicking each one found.
            if (info.toolbar.getChildAt(i) instanceof ImageButton) info.toolbar.getChildAt(i).performClick();
        }
        assertTrue(info.isFinishing());
    }

    /** The colour on screen at the left edge, half way down: the card's background there. */
    static int backgroundPixel(CardInfoActivity info) {
        View whole = info.findViewById(R.id.cardInfo_whole);
        // Renders the whole screen view into an offscreen bitmap of the same size. Real pixels
        // come only under native graphics mode, which the test using this sets.
        Bitmap screen = Bitmap.createBitmap(whole.getWidth(), whole.getHeight(), Bitmap.Config.ARGB_8888);
        whole.draw(new Canvas(screen));
        return screen.getPixel(2, whole.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageButtonAsksPermissionThenPickedImageGoesFullScreenAndClearUndoesIt() throws Exception {
        store(stamp("1", "Trip", "20240210"));
        CardInfoActivity info = openFirstCard();
        info.findViewById(R.id.cardInfo_colorPicker).performClick();
        info.pickBackgroundButton.performClick();
        // Without storage permission, the first tap only requests it (request code 256, through
        // the permission request activity) and opens no picker.
        assertEquals(256, shadowOf(info).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(info).getNextStartedActivity().getAction());

        shadowOf(info.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        info.pickBackgroundButton.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picker is started for a result; receiveResult below answers it by passing the same
        // intent back.
        assertEquals(6811, pick.requestCode);
        File png = new File(info.getCacheDir(), "picked.png");
        // A 4×4 PNG of solid 0xFF00C853 is written to the cache, so its colour can be recognised
        // on screen later.
        Bitmap picked = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        picked.eraseColor(0xFF00C853);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries a content URI from the same FileProvider authority that sharing uses.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(
                FileProvider.getUriForFile(info, "com.yl.fadr.datestamp.CardInfoActivity", png)));
        assertEquals(info.getString(R.string.image_selected), info.backgroundText.getText().toString());
        assertEquals(View.VISIBLE, info.cancelBackgroundButton.getVisibility());
        assertEquals(View.VISIBLE, info.fullScreenSwitch.getVisibility());

        // Full screen is switched on before OK. Afterwards the image is drawn, its colour is at
        // the sampled pixel and FLAG_FULLSCREEN is set on the window.
        info.fullScreenSwitch.performClick();
        info.findViewById(R.id.colorPicker_ok).performClick();
        assertNotNull(((BitmapDrawable) info.backgroundImage.getDrawable()).getBitmap());
        assertEquals(0xFF00C853, backgroundPixel(info));
        assertTrue((info.getWindow().getAttributes().flags & FLAG_FULLSCREEN) != 0);

        info.findViewById(R.id.cardInfo_colorPicker).performClick();
        // Clearing brings the pick button back and hides the full-screen switch. OK then drops the
        // bitmap, the sampled pixel matches the card colour again and the fullscreen flag is
        // cleared.
        info.cancelBackgroundButton.performClick();
        assertEquals(View.VISIBLE, info.pickBackgroundButton.getVisibility());
        assertEquals(View.GONE, info.fullScreenSwitch.getVisibility());
        info.findViewById(R.id.colorPicker_ok).performClick();
        assertNull(((BitmapDrawable) info.backgroundImage.getDrawable()).getBitmap());
        assertEquals(((ColorDrawable) info.cardLayout.getBackground()).getColor(), backgroundPixel(info));
        assertEquals(0, info.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
    }

    @Test
    public void shareOffersPngThroughFileProviderAndSaveWritesDownloadsOncePermitted() {
        store(stamp("1", "Trip", "20240210"));
        CardInfoActivity info = openFirstCard();
        // Sharing first writes share_stamp.png to the cache, then opens a chooser around a send
        // intent. That intent's stream is a content URI from the FileProvider authority, with read
        // permission granted.
        info.shareButton.performClick();
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.yl.fadr.datestamp.CardInfoActivity", uri.getAuthority());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(info.getCacheDir(), "share_stamp.png").length() > 0);
        assertEquals(View.VISIBLE, info.shareButton.getVisibility());

        // The folder is created first so list() returns an array rather than null.
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        info.saveButton.performClick();
        // Without write permission, save only requests it and writes nothing.
        assertEquals(256, shadowOf(info).getLastRequestedPermission().requestCode);
        assertEquals(0, downloads.list().length);
        shadowOf(info.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        info.saveButton.performClick();
        String[] saved = downloads.list();
        assertEquals(1, saved.length);
        // Once permitted, save writes exactly one Datestamp_….png file and shows a toast starting
        // with the success string.
        assertTrue(saved[0].startsWith("Datestamp_") && saved[0].endsWith(".png"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(info.getString(R.string.successed)));
    }

    @Test
    public void draggedBarsPreviewAsTwoHexDigitsPerChannel() {
        store(stamp("1", "Trip", "20240210"));
        CardInfoActivity info = openFirstCard();
        info.findViewById(R.id.cardInfo_colorPicker).performClick();
        info.redSeekBar.setProgress(0);
        info.greenSeekBar.setProgress(160);
        info.blueSeekBar.setProgress(5);
        info.textColorSeekBar.setProgress(63);
        // A key press moves a bar one step as a user change, as a drag does.
        KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Each key press adds one step as a user change. Red goes from 0 to 1 and text from 63 to
        // 64, so the preview is 0xFF01A005 (01, A0, 05) and the text is 0xFF404040.
        info.redSeekBar.onKeyDown(right.getKeyCode(), right);
        info.textColorSeekBar.onKeyDown(right.getKeyCode(), right);
        assertEquals(0xFF01A005, ((PorterDuffColorFilter) info.colorPreview.getColorFilter()).getColor());
        assertEquals(0xFF404040, info.colorTextPreview.getCurrentTextColor());
    }
}
