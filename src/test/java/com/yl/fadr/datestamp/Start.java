/*
 * Launches the main activity under Robolectric with native graphics and reports what the home
 * screen shows. It prints the empty-state text when that is visible, then one line per laid-out
 * card, then draws the whole window into a PNG.
 */
package com.yl.fadr.datestamp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not a test (the test run leaves it out): `mvn -q test -Dtest=Start` starts the app under
 * Robolectric as the launcher does, prints what the home screen shows and saves it as
 * target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = launch();
        System.out.println("Screen: " + main.getTitle());
        View emptyState = main.findViewById(R.id.home_word_ll);
        if (emptyState.getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) main.findViewById(R.id.home_word)).getText());
        }
        RecyclerView list = main.findViewById(R.id.main_view);
        // Only the cards the RecyclerView has laid out are its children, so cards beyond the
        // visible area are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            System.out.println("Card: " + HomeListTest.text(card, R.id.card_title) + " | " + HomeListTest.text(card, R.id.card_date) + " | "
                    + HomeListTest.text(card, R.id.card_time) + " " + HomeListTest.text(card, R.id.card_unit) + " " + HomeListTest.text(card, R.id.card_suffix));
        }
        View decor = main.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels into the bitmap.
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality value 100 has no effect. The path is relative to the
            // working directory.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/home.png");
    }
}
