/*
 * Runnable that turns off the refreshing indicator of the main activity's refresh layout.
 */
package app.stamp;

import com.yl.fadr.datestamp.MainActivity;

public class RefreshStopper implements Runnable {

    public final MainActivity activity;

    @Override
    public void run() {
        activity.refreshLayout.setRefreshing(false);
    }

    public RefreshStopper(MainActivity activity) {
        this.activity = activity;
    }
}
