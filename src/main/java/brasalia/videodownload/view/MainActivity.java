/*
 * Turns links shared to the app into DownloadManager downloads shown through CustomListAdapter,
 * and lists the video files already in the app's external download folder. Each accepted link is
 * enqueued, recorded in Glob.gFileList and handed back to the adapter. While the activity is
 * resumed, a handler task repeats every two seconds: it redraws the rows and puts the total
 * progress in the title. onPause removes that task and calls the adapter's stopDownload. The video
 * list is rebuilt from the folder on every resume.
 */
package brasalia.videodownload.view;

import android.app.DownloadManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.webkit.URLUtil;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import brasalia.videodownload.R;
import brasalia.videodownload.adapter.CustomListAdapter;
import brasalia.videodownload.adapter.VideoAdapter;
import brasalia.videodownload.model.FileInfo;
import brasalia.videodownload.model.Video;

/**
 * The launcher: downloads shared to the app as http or https links (top list) and the videos in
 * the app's download folder (bottom list).
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Two seconds. The tests step the clock by the same amount to reach exactly one refresh.
     */
    private static final long REFRESH_MILLIS = 2000;

    /**
     * Created with the activity on the main thread, so it posts to the main looper.
     */
    private final Handler handler = new Handler();
    private CustomListAdapter downloadAdapter;
    private RecyclerView videoList;

    /** Redraws the download rows, which starts the next poll of each pending one. */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            downloadAdapter.notifyDataSetChanged();
            // With a total progress of 75, the title reads the app name, a space and 75%.
            setTitle(getString(R.string.app_name) + " " + CustomListAdapter.getTotalProgress() + "%");
            // Reposting makes the task repeat until onPause removes it.
            handler.postDelayed(this, REFRESH_MILLIS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ListView downloadList = findViewById(R.id.listDownloads);
        // These static fields are set before the adapter is built or any download is added. The
        // tests read rows back through parentListView.
        CustomListAdapter.parentActivity = this;
        CustomListAdapter.parentListView = downloadList;
        downloadAdapter = new CustomListAdapter(this, Glob.gFileList);
        downloadList.setAdapter(downloadAdapter);
        videoList = findViewById(R.id.listVideos);
        videoList.setLayoutManager(new LinearLayoutManager(this));
        // The launching intent may itself be a share. Later shares to a running instance arrive
        // through onNewIntent instead.
        download(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        download(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<Video> videos = new ArrayList<Video>();
        // listFiles gives null when the folder can't be listed, and the loop then walks an empty
        // array.
        File[] files = folder().listFiles();
        for (File file : files == null ? new File[0] : files) {
            String mimeType = Utils.getMimeType(file.getName());
            // Only files whose extension maps to a video MIME type are kept. A file with no
            // extension gives null and is skipped, so clip.mp4 is kept and notes.txt is not.
            if (mimeType != null && mimeType.contains("video")) {
                // The size uses the same formatting as the download rows, so 1536 bytes shows as
                // 1.5 KB.
                videos.add(new Video(file.getName(), CustomListAdapter.readableFileSize(file.length()),
                        file.getAbsolutePath(), duration(file)));
            }
        }
        // A fresh adapter on each resume, so files added or deleted while away show up.
        videoList.setAdapter(new VideoAdapter(this, videos));
        // The first refresh comes two seconds after resume, not at once.
        handler.postDelayed(refresh, REFRESH_MILLIS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The refresh is removed first, so it cannot redraw rows and start new polls after the
        // polls are stopped.
        handler.removeCallbacks(refresh);
        downloadAdapter.stopDownload();
    }

    private File folder() {
        return getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /** Enqueues a link shared as text/plain and adds its row. */
    private void download(Intent intent) {
        // Any other intent, including the plain launcher one, is ignored without a toast.
        if (!Intent.ACTION_SEND.equals(intent.getAction()) || !"text/plain".equals(intent.getType())) {
            return;
        }
        String url = intent.getStringExtra(Intent.EXTRA_TEXT);
        // isNetworkUrl accepts only http and https and returns false for null, so a share with no
        // text also gets the toast.
        if (!URLUtil.isNetworkUrl(url)) {
            Toast.makeText(this, R.string.not_a_link, Toast.LENGTH_SHORT).show();
            return;
        }
        String name = URLUtil.guessFileName(url, null, null);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name);
        // The id the system assigns is kept as a decimal string in FileInfo. That id is what ties
        // the row to this download.
        long id = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        // The folder path gets a trailing separator, so the name can be appended directly.
        Glob.gFileList.add(new FileInfo(Long.toString(id), name, folder().getPath() + File.separator));
        downloadAdapter.setData(Glob.gFileList);
    }

    /** The video's length as m:ss, empty when unknown. */
    private static String duration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String millis = null;
        try {
            retriever.setDataSource(file.getAbsolutePath());
            millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
        } catch (Exception e) {
            // A file the retriever can't read gives an empty duration instead of an error.
            e.printStackTrace();
        }
        if (millis == null) {
            return "";
        }
        // Example: 75000 ms gives 75 seconds, shown as 1:15. Locale.US keeps the digits ASCII.
        long seconds = Long.parseLong(millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
