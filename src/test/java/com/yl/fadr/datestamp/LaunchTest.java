/*
 * Launches the main activity through the shared test base and checks its home screen twice. With
 * no stamps, it shows the home title, a hint that starts with "Nothing here yet." and the add
 * button. With one stored stamp, the list holds one card with that stamp's title and the hint is
 * gone.
 */
package com.yl.fadr.datestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

    @Test
    public void launcherOpensEmptyHomeList() {
        MainActivity main = launch();
        assertEquals(main.getString(R.string.datestamp_home), main.getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_word_ll).getVisibility());
        assertTrue(((TextView) main.findViewById(R.id.home_word)).getText().toString().startsWith("Nothing here yet."));
        assertEquals(View.VISIBLE, main.findViewById(R.id.add_new_stamp).getVisibility());
    }

    @Test
    public void storedStampShowsAsCard() {
        // The stamp is stored before launch, so the list has to load it when the activity starts.
        store(stamp("1", "Birthday", "20240210"));
        MainActivity main = launch();
        RecyclerView list = main.findViewById(R.id.main_view);
        assertEquals(1, list.getAdapter().getItemCount());
        View card = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Birthday", ((TextView) card.findViewById(R.id.card_title)).getText().toString());
        // The hint row is GONE rather than INVISIBLE, so it takes no space above the cards.
        assertEquals(View.GONE, main.findViewById(R.id.home_word_ll).getVisibility());
    }
}
