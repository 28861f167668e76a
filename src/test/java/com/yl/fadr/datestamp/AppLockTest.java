/*
 * Checks the launch lock end to end. With a lock password stored in the Settings preferences,
 * SetUpActivity shows its password panel and starts nothing. A wrong password sets an animation on
 * the done button and leaves the screen open. The right password, submitted with the Enter key,
 * starts MainActivity, which then stays open.
 */
package com.yl.fadr.datestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.cardlist.data.AesCipher;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest extends AppTestBase {

    @Test
    public void lockedLaunchShakesOnAWrongPasswordAndOpensTheListOnTheRightOne() {
        // Stored as the settings screen stores a lock password.
        context.getSharedPreferences("Settings", 0).edit().putString("very_et", "ds")
                .putString("very", new String(new AesCipher().encrypt("1234"))).commit();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class, launcher).setup().get();
        assertEquals(View.VISIBLE, setUp.findViewById(R.id.setUp_CL).getVisibility());
        // While locked, SetUpActivity must not move on to any other screen.
        assertNull(shadowOf(setUp).getNextStartedActivity());

        EditText password = setUp.findViewById(R.id.setUp_password);
        View done = setUp.findViewById(R.id.setUp_done);
        password.setText("4321");
        done.performClick();
        // A wrong password gets an animation on the done button instead of a screen change.
        assertNotNull(done.getAnimation());
        assertNull(shadowOf(setUp).getNextStartedActivity());
        assertFalse(setUp.isFinishing());

        password.setText("1234");
        // Enter alone, without tapping done, must submit the password.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Intent next = shadowOf(setUp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building MainActivity from the started intent checks that it opens without finishing at
        // once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertFalse(main.isFinishing());
    }
}
