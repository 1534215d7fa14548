/*
 * Checks CustomListAdapter's row behaviour by driving MainActivity. It covers what a poll shows
 * for running, paused, successful and failed downloads, the cancel dialog, stopping and restarting
 * polls on pause and resume, the averaged total progress and the size formatting. Each test sets
 * what DownloadManager reports, runs the queued polls by hand, then runs the main looper and reads
 * the row views.
 */
package brasalia.videodownload;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import brasalia.videodownload.adapter.CustomListAdapter;
import brasalia.videodownload.model.ProgressCellInfo;
import brasalia.videodownload.view.Glob;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CustomListAdapterTest extends AppTest {

    /**
     * Matches MainActivity's two-second refresh, so one step of this length reaches exactly one
     * refresh.
     */
    private static final Duration REFRESH = Duration.ofSeconds(2);

    /** Runs the waiting polls and hands their first message (the progress) to the row. */
    private void pollAndShowProgress() {
        tasks.runAll();
        // Only one main looper task runs, so later messages from the same poll stay queued and the
        // row is seen mid-download.
        shadowOf(getMainLooper()).runOneTask();
    }

    @Test
    public void runningDownloadShowsProgressAndSizes() {
        launch(share("https://example.com/a.mp4"));
        // Shifts give exactly 3 GiB of 4 GiB. The row should then show 75 and 3 GB/4 GB.
        report(0, DownloadManager.STATUS_RUNNING, 3L << 30, 4L << 30);
        pollAndShowProgress();
        assertEquals("downloading", text(row(0), R.id.id_text_status));
        assertEquals(75, ((ProgressBar) row(0).findViewById(R.id.progress)).getProgress());
        assertEquals("3 GB/4 GB", text(row(0), R.id.id_text_size));
        // Stepping to the first refresh makes the title take the total progress.
        shadowOf(getMainLooper()).idleFor(REFRESH);
        assertEquals("Video Download 75%", activity.getTitle().toString());
    }

    /** Keeps each cursor that DownloadManager hands out, so a test can see that it was closed. */
    @Implements(DownloadManager.class)
    public static class ShadowKeepingCursors extends ShadowDownloadManager {
        final List<Cursor> cursors = new ArrayList<>();

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // The cursor is passed on unchanged, so the adapter behaves as usual and only its
            // closing is observed.
            Cursor cursor = super.query(query);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    @Config(shadows = ShadowKeepingCursors.class)
    public void pausedDownloadShowsBytesSoFarAndIsPolledAgainOnRefresh() {
        launch(share("https://example.com/a.mp4"));
        // Binary units: 300000 / 1024 is about 292.97, shown as 293 KB, and 1000000 / 1024 is
        // about 976.56, shown as 976.6 KB, so one decimal at most.
        report(0, DownloadManager.STATUS_PAUSED, 300000, 1000000);
        pollAndShowProgress();
        assertEquals("293 KB/976.6 KB", text(row(0), R.id.id_text_size));
        idle();
        // Once the poll has finished, nothing new is queued before the next refresh.
        assertFalse(tasks.hasQueuedTasks());

        // The refresh redraws the paused row, which should queue a new poll.
        shadowOf(getMainLooper()).idleFor(REFRESH);
        assertTrue(tasks.hasQueuedTasks());
        report(0, DownloadManager.STATUS_SUCCESSFUL, 1000000, 1000000);
        tasks.runAll();
        idle();
        assertEquals("Complate", text(row(0), R.id.id_text_status));
        List<Cursor> cursors = ((ShadowKeepingCursors) downloads()).cursors;
        // One query for each of the two polls, and each cursor is expected to be closed.
        assertEquals(2, cursors.size());
        for (Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void failedDownloadShowsFailed() {
        launch(share("https://example.com/a.mp4"));
        // DownloadManager reports a total of -1 when the size is not known.
        report(0, DownloadManager.STATUS_FAILED, 0, -1);
        // All main looper messages are run here, so the row reaches its final state.
        tasks.runAll();
        idle();
        assertEquals("failed", text(row(0), R.id.id_text_status));
    }

    @Test
    public void cancelAsksThenRemovesDownloadAndHidesRow() {
        launch(share("https://example.com/a.mp4"));
        // A second share to the running activity adds row 1, with id 1.
        controller.newIntent(share("https://example.com/b.mp4"));
        idle();

        row(0).findViewById(R.id.btnCancel).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button on row 0's dialog must leave that download alone.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        row(1).findViewById(R.id.btnCancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNotNull(downloads().getRequest(0));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.layout).getVisibility());
        assertNull(downloads().getRequest(1));
        assertEquals(View.GONE, row(1).findViewById(R.id.layout).getVisibility());
    }

    @Test
    public void leavingStopsPollsAndComingBackPollsAgain() {
        launch(share("https://example.com/a.mp4"));
        report(0, DownloadManager.STATUS_PENDING, 0, -1);
        tasks.runAll();
        shadowOf(getMainLooper()).idleFor(REFRESH);
        // The state object of row 0.
        ProgressCellInfo cell = CustomListAdapter.findCell(0);
        assertNotNull(cell.getThreadHandler());

        // Pausing should clear the task and keep the status pending. Two refresh periods later,
        // nothing should have restarted it.
        controller.pause();
        assertNull(cell.getThreadHandler());
        assertEquals(CustomListAdapter.DIALOG_DOWNLOAD_PENDING, cell.getStatus());
        shadowOf(getMainLooper()).idleFor(REFRESH.multipliedBy(2));
        assertNull(cell.getThreadHandler());

        // The first refresh after resume redraws the row and should start a new poll.
        controller.resume();
        shadowOf(getMainLooper()).idleFor(REFRESH);
        assertNotNull(cell.getThreadHandler());
    }

    @Test
    public void totalProgressAveragesUnfinishedRows() {
        assertEquals(0, CustomListAdapter.getTotalProgress());
        addCell(CustomListAdapter.DIALOG_DOWNLOAD_COMPLETE, 100);
        addCell(CustomListAdapter.DIALOG_DOWNLOAD_CANCELED, 10);
        // With only finished rows, complete and canceled, the total is 100 whatever their values.
        assertEquals(100, CustomListAdapter.getTotalProgress());
        addCell(CustomListAdapter.DIALOG_UPDATE_PROGRESS_BAR, 40);
        addCell(CustomListAdapter.DIALOG_DOWNLOAD_PENDING, 71);
        // Only unfinished rows are averaged with integer division: (40 + 71) / 2 = 55.
        assertEquals(55, CustomListAdapter.getTotalProgress());
    }

    private static void addCell(int status, int value) {
        // The position is the next index, so each cell matches its place in gCellList.
        ProgressCellInfo cell = new ProgressCellInfo(Glob.gCellList.size());
        cell.setStatus(status);
        cell.setValue(value);
        Glob.gCellList.add(cell);
    }

    @Test
    public void readableFileSizeUsesBinaryUnits() {
        // Zero gives a bare 0 with no unit, and 1023 stays in bytes with a grouping separator.
        // 1536 / 1024 gives 1.5 KB, and 3 << 30 is exactly 3 GB.
        assertEquals("0", CustomListAdapter.readableFileSize(0));
        assertEquals("1,023 B", CustomListAdapter.readableFileSize(1023));
        assertEquals("1.5 KB", CustomListAdapter.readableFileSize(1536));
        assertEquals("3 GB", CustomListAdapter.readableFileSize(3L << 30));
    }
}
