/*
 * Checks two things. A shared http or https link, on launch or on a later share, becomes a
 * DownloadManager request saved under its guessed name in the app's download folder, plus a row in
 * the list. A launch without a link, or a share whose text is not a link, adds no request or row
 * and shows the not_a_link toast.
 */
package brasalia.videodownload;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import brasalia.videodownload.adapter.CustomListAdapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Test
    public void sharedLinksBecomeDownloadRows() {
        launch(share("https://example.com/media/clip.mp4"));
        assertEquals("clip.mp4", text(row(0), R.id.id_text_filename));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals("https://example.com/media/clip.mp4", request.getUri().toString());
        File folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The destination is the file URI of the download folder joined with the guessed name.
        assertEquals(Uri.fromFile(new File(folder, "clip.mp4")), request.getDestination());

        // Delivered through onNewIntent. A plain http link is accepted too.
        controller.newIntent(share("http://example.com/second.mp4"));
        idle();
        assertEquals(2, CustomListAdapter.parentListView.getCount());
        assertEquals("second.mp4", text(row(1), R.id.id_text_filename));
    }

    @Test
    public void launchWithoutLinkAddsNoRow() {
        // ACTION_MAIN is not a share and is ignored silently. Only the later text share raises the
        // toast.
        launch(new Intent(Intent.ACTION_MAIN));
        controller.newIntent(share("not a link"));
        idle();
        assertEquals(0, CustomListAdapter.parentListView.getCount());
        assertEquals(0, downloads().getRequestCount());
        assertEquals(activity.getString(R.string.not_a_link), ShadowToast.getTextOfLatestToast());
    }
}
