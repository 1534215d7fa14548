/*
 * Checks the video list built from the app's download folder and the dialog a card opens. It
 * covers which files become cards, the name, size and duration shown, when the preview shows, and
 * what play, share and delete do. Files are written into the real folder, then the activity is
 * paused and resumed, because the list is rebuilt only in onResume. Dialogs are found as the
 * latest one shown, so each button press follows the open that created it.
 */
package brasalia.videodownload;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import brasalia.videodownload.adapter.VideoAdapter;
import brasalia.videodownload.model.Video;
import brasalia.videodownload.view.Glob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoAdapterTest extends AppTest {

    private File folder;

    /**
     * Sets folder on every call, so later checks can look files up in it. The file holds size zero
     * bytes.
     */
    private File write(String name, int size) throws IOException {
        folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    private void resume() {
        // MainActivity reads the folder only in onResume, hence the pause and resume.
        controller.pause().resume();
        idle();
    }

    private RecyclerView videos() {
        return activity.findViewById(R.id.listVideos);
    }

    private View card(int position) {
        // findViewHolderForAdapterPosition gives null for a position not laid out, so cards are
        // read only after idling.
        return videos().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a card and returns the dialog it opens. */
    private Dialog open(int position) {
        card(position).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private File launchWithVideo() throws IOException {
        launch(new Intent(Intent.ACTION_MAIN));
        File video = write("clip.mp4", 1536);
        resume();
        return video;
    }

    @Test
    public void videoFilesInFolderShowAsCardsAfterResume() throws IOException {
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(0, videos().getAdapter().getItemCount());
        write("clip.mp4", 1536);
        // A text file, which the MIME filter should leave out.
        write("notes.txt", 10);
        resume();
        assertEquals(1, videos().getAdapter().getItemCount());
        assertEquals("clip.mp4", text(card(0), R.id.listview_path));
        assertEquals("1.5 KB", text(card(0), R.id.listview_size));
    }

    @Test
    public void tapOpensDialogWithDetailsAndBackClosesIt() throws IOException {
        launch(new Intent(Intent.ACTION_MAIN));
        // The shadow retriever reports 75000 ms for this path, which should show as 1:15.
        ShadowMediaMetadataRetriever.addMetadata(write("clip.mp4", 1536).getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "75000");
        resume();
        Dialog dialog = open(0);
        View view = dialog.getWindow().getDecorView();
        assertEquals("clip.mp4", text(view, R.id.textName));
        assertEquals("1.5 KB", text(view, R.id.textSize));
        assertEquals("1:15", text(view, R.id.textDuration));
        assertEquals(View.VISIBLE, view.findViewById(R.id.imageDialog).getVisibility());

        // Back should dismiss the dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void previewIsHiddenForOtherOrUnknownTypes() {
        launch(new Intent(Intent.ACTION_MAIN));
        // The adapter is set directly, bypassing the folder: notes.txt has a non-video type and
        // blob has no extension at all. The preview is expected to be invisible for both.
        videos().setAdapter(new VideoAdapter(activity, Arrays.asList(
                new Video("notes.txt", "1 B", "/sdcard/notes.txt", ""),
                new Video("blob", "1 B", "/sdcard/blob", ""))));
        idle();
        for (int position = 0; position < 2; position++) {
            assertEquals(View.INVISIBLE, open(position).findViewById(R.id.imageDialog).getVisibility());
        }
    }

    @Test
    public void playViewsFileWithItsTypeOrFallsBackToChooser() throws IOException {
        File video = launchWithVideo();
        open(0).findViewById(R.id.fab_play).performClick();
        // Activities are not checked yet, so the first play should start a view intent typed
        // video/mp4 for the file URI.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.fromFile(video), started.getData());
        assertEquals("video/mp4", started.getType());

        ShadowApplication application = shadowOf(activity.getApplication());
        application.checkActivities(true);
        ComponentName chooser = new ComponentName("android", "Chooser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chooser, filter);
        open(0).findViewById(R.id.fab_play).performClick();
        started = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        assertEquals("video/*", ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void shareSendsFileAndAppText() throws IOException {
        File video = launchWithVideo();
        open(0).findViewById(R.id.fab_share).performClick();
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The send intent is wrapped in the chooser. It should carry the file as EXTRA_STREAM,
        // plus the app name, Created By and the store link as text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(video), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(Glob.app_name + " Created By : " + Glob.app_link, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteAsksThenRemovesFileAndCard() throws IOException {
        launch(new Intent(Intent.ACTION_MAIN));
        write("a.mp4", 10);
        write("b.mp4", 10);
        resume();
        String first = text(card(0), R.id.listview_path);
        // Names are read from the cards rather than assumed, since the order of listFiles is not
        // fixed.
        String second = text(card(1), R.id.listview_path);

        open(0).findViewById(R.id.fab_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(new File(folder, first).exists());
        assertEquals(2, videos().getAdapter().getItemCount());

        open(0).findViewById(R.id.fab_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(folder, first).exists());
        // A media scan broadcast is expected after the delete.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals(1, videos().getAdapter().getItemCount());
        // The card that remains belongs to the other file.
        assertEquals(second, text(card(0), R.id.listview_path));
    }

    @Test
    public void deleteKeepsCardOfFileThatCannotBeRemoved() throws IOException {
        launch(new Intent(Intent.ACTION_MAIN));
        folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // A folder that still holds a file can't be deleted, not even by root.
        File locked = new File(folder, "locked.mp4");
        // A folder named .mp4 passes the MIME filter, so it is listed as a video card.
        assertTrue(locked.mkdir());
        // A file inside is what makes deleting the folder fail.
        write("locked.mp4/part", 10);
        resume();

        open(0).findViewById(R.id.fab_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(locked.exists());
        // The failed delete must keep the card.
        assertEquals(1, videos().getAdapter().getItemCount());
    }
}
