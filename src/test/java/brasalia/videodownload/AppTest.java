/*
 * Base for the Robolectric tests. Each test starts from empty global state, launches MainActivity
 * with a chosen intent, and reaches DownloadManager and the list rows through shadows. AsyncTask
 * work goes to a paused executor, so polls run only when a test calls runAll, and main looper work
 * runs only when a test idles or steps the clock. Helpers build share intents, set what a download
 * reports, and read row texts.
 */
package brasalia.videodownload;

import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import brasalia.videodownload.adapter.CustomListAdapter;
import brasalia.videodownload.view.Glob;
import brasalia.videodownload.view.MainActivity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as Android would; the download polls wait in {@link #tasks} until run. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected PausedExecutorService tasks;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void reset() {
        // Glob and the adapter fields are static and outlive a test, so they are cleared first to
        // keep one test's rows out of the next.
        Glob.gFileList.clear();
        Glob.gCellList.clear();
        CustomListAdapter.parentActivity = null;
        CustomListAdapter.parentListView = null;
        tasks = new PausedExecutorService();
        // From here on, every AsyncTask queues on tasks instead of running.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    protected static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    protected void launch(Intent intent) {
        // setup runs create, start and resume, so a shared link is already enqueued and the first
        // refresh is posted.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Runs the main looper work that is due now, but not the delayed refresh.
        idle();
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    protected ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(MainActivity.DOWNLOAD_SERVICE));
    }

    /** Sets what DownloadManager reports for the download with this id. */
    protected void report(long id, int status, long soFar, long total) {
        // The tests rely on ids counting from 0 in enqueue order, so the first shared link is id
        // 0.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        request.setStatus(status);
        request.setBytesSoFar(soFar);
        request.setTotalSize(total);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected View row(int position) {
        // Counts among the list's child views, which match adapter positions only while every row
        // is on screen.
        return CustomListAdapter.parentListView.getChildAt(position);
    }
}
