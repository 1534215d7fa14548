/*
 * Runs and shows a list of downloads handed to the system DownloadManager, with one row per entry
 * in Glob.gFileList and one progress record per row in Glob.gCellList. Each DownloadFileAsync
 * polls the manager once, writes bytes, percent and speed into the row's cell, and ends with a
 * status code. When the status is pending, the next getView for that row starts a fresh poll.
 * Cells hold the state across redraws, so getView rebuilds each row from its cell. The cancel
 * button and stopDownload end tasks and change cell status. The static parentActivity and
 * parentListView must be set before any row is drawn.
 */
package brasalia.videodownload.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import brasalia.videodownload.R;
import brasalia.videodownload.model.FileInfo;
import brasalia.videodownload.model.ProgressCellInfo;
import brasalia.videodownload.view.Glob;

public class CustomListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Status codes kept in ProgressCellInfo and returned by DownloadFileAsync; getView, showResult
     * and getTotalProgress branch on them.
     */
    public static final int DIALOG_DOWNLOAD_STARTED = 1000;
    public static final int DIALOG_DOWNLOAD_COMPLETE = 1001;
    public static final int DIALOG_UPDATE_PROGRESS_BAR = 1002;
    public static final int DIALOG_DOWNLOAD_CANCELED = 1003;
    public static final int DIALOG_CONNECTING_STARTED = 1004;
    public static final int DIALOG_ENCOUNTERED_ERROR = 1005;
    public static final int DIALOG_DOWNLOAD_PENDING = 1006;

    /**
     * Static, so they are shared by every adapter instance. getView reads parentActivity for the
     * download service, and the tasks read parentListView to find on-screen rows.
     */
    public static Activity parentActivity;
    public static ListView parentListView;
    /**
     * Overwritten by each getView call, so they point at the views of the most recently built row
     * only.
     */
    RelativeLayout layout;
    ProgressBar progressBar;
    TextView statusText, sizeText;
    private DownloadManager downloadManager;

    private ArrayList<FileInfo> data = new ArrayList<FileInfo>();
    private LayoutInflater inflater;

    public CustomListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Copies the entries, so later changes to dataArg do not reach this adapter's list.
     */
    public CustomListAdapter(Context context, ArrayList<FileInfo> dataArg) {
        inflater = LayoutInflater.from(context);
        for (int i = 0; i < dataArg.size(); i++) {
            data.add(dataArg.get(i));
        }
    }

    /**
     * Replaces the contents with a copy of dataArg and asks the list to redraw.
     */
    public void setData(ArrayList<FileInfo> dataArg) {
        data.clear();
        for (int i = 0; i < dataArg.size(); i++) {
            data.add(dataArg.get(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) throws IndexOutOfBoundsException {
        // Returns the position itself when it is in range and 0 otherwise, so an out-of-range
        // position gets the same id as row 0 and does not throw.
        return (position < getCount() && position >= 0) ? position : 0;
    }


    @SuppressLint("WrongConstant")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are taken from Glob.gFileList, not from data, so the two lists must line up by
        // position.
        final FileInfo fileInfo = Glob.gFileList.get(position);
        downloadManager = (DownloadManager) parentActivity.getSystemService("download");

        // A new row is inflated on every call, and convertView is never reused.
        View vi = inflater.inflate(R.layout.item_app, null);

        layout = vi.findViewById(R.id.layout);

        progressBar = vi.findViewById(R.id.progress);

        TextView appName = vi.findViewById(R.id.id_text_filename);
        statusText = vi.findViewById(R.id.id_text_status);
        sizeText = vi.findViewById(R.id.id_text_size);

        // A cell that already exists means the row was drawn before, so its progress and status
        // are restored from the cell instead of starting a new download.
        ProgressCellInfo cell = findCell(position);
        if (cell != null) {
            progressBar.setProgress(cell.getValue());
            String fileName;
            switch (cell.getStatus()) {
                case DIALOG_DOWNLOAD_COMPLETE:
                    statusText.setText("Complate");
                    sizeText.setText("");
                    break;
                case DIALOG_ENCOUNTERED_ERROR:
                    statusText.setText("failed");
                    sizeText.setText("");
                    break;
                case DIALOG_DOWNLOAD_CANCELED:
                    layout.setVisibility(View.GONE);
                    break;
                case DIALOG_UPDATE_PROGRESS_BAR:
                    statusText.setText("downloading");
                    sizeText.setText(cell.getSize());
                    break;
                // A pending cell is set to the downloading status before its next poll starts, so
                // a redraw made while that poll runs does not start a second task.
                case DIALOG_DOWNLOAD_PENDING:
                    fileName = fileInfo.getFileId();
                    cell.setStatus(DIALOG_UPDATE_PROGRESS_BAR);
                    cell.setThreadHandler(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                            ? new DownloadFileAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, //use the thread pool executor here
                            fileName, position)
                            : new DownloadFileAsync().execute(fileName, position)); //executes "normally"
                    break;
                default:
                    break;
            }
        }
        appName.setText(fileInfo.getFileName());

        final Button btnCancel = vi.findViewById(R.id.btnCancel);
        btnCancel.setTag(position);

        // First draw of this row. findCell matches on list index, so the new cell is found at this
        // position later only if gCellList held exactly position cells before the add.
        if (cell == null) {
            cell = new ProgressCellInfo(position);
            cell.setFileInfo(fileInfo);
            Glob.gCellList.add(cell);
            // Any file already at the target path is deleted before polling starts.
            File file = new File(fileInfo.getFilePath() + fileInfo.getFileName());
            if (file.exists()) {
                file.delete();
            }
            final String fileName = fileInfo.getFileId();
            cell.setStatus(DIALOG_DOWNLOAD_STARTED);
            cell.setThreadHandler(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                    ? new DownloadFileAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, //use the thread pool executor here
                    fileName, position)
                    : new DownloadFileAsync().execute(fileName, position)); //executes "normally"
        }
        // The position is read back from the button's tag, set above, and not from the enclosing
        // position.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final FileInfo fileInfo = Glob.gFileList.get((int) v.getTag());
                AlertDialog.Builder alert = new AlertDialog.Builder(parentActivity)
                        .setTitle(R.string.confirm_label)
                        .setMessage(R.string.download_cancel)
                        .setPositiveButton(R.string.confirm_label, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int whichButton) {
                                ProgressCellInfo cell = findCell((int) v.getTag());
                                if (cell.getThreadHandler() != null) {
                                    cell.getThreadHandler().cancel(true);
                                    cell.setThreadHandler(null);
                                }
                                // The file id is parsed as the DownloadManager id, so removing it
                                // stops the system download as well as the local poll.
                                downloadManager.remove(Long.parseLong(fileInfo.getFileId()));
                                // getChildAt takes an index among visible children, so the adapter
                                // position is offset by the first visible position. It returns
                                // null when the row is scrolled off screen.
                                View vi = parentListView.getChildAt((int) v.getTag() - parentListView.getFirstVisiblePosition());
                                cell.setStatus(DIALOG_DOWNLOAD_CANCELED);
                                if (vi != null) {
                                    RelativeLayout layout = vi.findViewById(R.id.layout);
                                    layout.setVisibility(View.GONE);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        });
        return vi;
    }

    /**
     * Returns the element of gCellList at index, or null when the index is past the end. The loop
     * compares the loop counter and not any field of the cell.
     */
    public static ProgressCellInfo findCell(int index) {
        ProgressCellInfo ret = null;
        for (int i = 0; i < Glob.gCellList.size(); i++) {
            ProgressCellInfo cell = Glob.gCellList.get(i);
            if (i == index) {
                ret = cell;
                break;
            }
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Cancels every running poll. Cells that were downloading go back to pending, so the next
     * getView for each row starts polling again.
     */
    public void stopDownload() {
        for (int i = 0; i < Glob.gCellList.size(); i++) {
            ProgressCellInfo cell = Glob.gCellList.get(i);
            if (cell.getThreadHandler() != null) {
                cell.getThreadHandler().cancel(true);
                cell.setThreadHandler(null);
            }
            if (cell.getStatus() == DIALOG_UPDATE_PROGRESS_BAR) {
                cell.setStatus(DIALOG_DOWNLOAD_PENDING);
            }
        }
    }

    //readable File Size
    public static String readableFileSize(long size) {
        // Sizes of zero or less return "0" with no unit.
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // Picks the unit from the base-1024 logarithm. For 1536 bytes, log10(1536)/log10(1024) is
        // about 1.06, truncated to 1, and 1536/1024 formats as "1.5 KB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Averages the percent of cells that are neither cancelled nor complete, using integer
     * division. With cells at 40 and 60 and one complete, the result is (40+60)/2 = 50. It returns
     * 100 when every cell is cancelled or complete, and 0 when there are no cells.
     */
    public static int getTotalProgress() {
        int ret = 0;
        int progress = 0;
        int count = 0;
        if (Glob.gCellList.size() != 0) {
            for (int i = 0; i < Glob.gCellList.size(); i++) {
                ProgressCellInfo cell = Glob.gCellList.get(i);
                if (cell.getStatus() != DIALOG_DOWNLOAD_CANCELED && cell.getStatus() != DIALOG_DOWNLOAD_COMPLETE) {
                    progress += cell.getValue();
                    count++;
                }
            }
            ret = count == 0 ? 100 : progress / count;
        }
        return ret;
    }

    /**
     * One task makes one DownloadManager poll. params[0] is the download id and params[1] the row
     * position. doInBackground runs off the UI thread, and the progress and result callbacks run
     * on it.
     */
    class DownloadFileAsync extends AsyncTask {
        /**
         * Kept as a string and parsed again wherever a row or cell is looked up.
         */
        String position;
        long downloadedBytes = 0l;
        long lastBytes = 0l;
        boolean downloading = true;
        /**
         * Byte count stored in the cell by the previous poll. updateProgress subtracts it to get
         * this poll's bytes.
         */
        long bytesSoFar = 0;
        long totalBytes = 0;
        long speed = 0;
        long lastTime = 0;

        protected Object doInBackground(Object... params) {
            return doDownload(params);
        }

        protected void onPostExecute(Object result) {
            showResult((Integer) result);
        }

        protected void onProgressUpdate(Object[] values) {
            updateProgress((String[]) values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Integer doDownload(Object... params) {
            Cursor cursor = null;
            try {
                DownloadManager.Query q = null;
                position = params[1].toString();

                ProgressCellInfo cell = findCell(Integer.parseInt(position));
                // The previous poll's start time and byte count are the baseline for the speed.
                lastTime = cell.getStartTime();
                // The new start time is stored before the query, so the next poll measures speed
                // from this moment.
                cell.setStartTime(new Date().getTime());
                q = new DownloadManager.Query();
                q.setFilterById(Long.parseLong(params[0].toString()));

                // No row in the cursor returns pending, and any exception returns error. The
                // finally block closes the cursor on every path.
                cursor = downloadManager.query(q);
                // get current download values

                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor
                            .getColumnIndex(DownloadManager.COLUMN_STATUS));
                    int reason = cursor.getInt(cursor
                            .getColumnIndex(DownloadManager.COLUMN_REASON));
                    long soFar = cursor.getLong(cursor
                            .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long total = cursor.getLong(cursor
                            .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    bytesSoFar = cell.getBytesSoFar();
                    cell.setBytesSoFar(soFar);
                    switch (status) {
                        // download finished successfully
                        case DownloadManager.STATUS_SUCCESSFUL:
                            downloading = false;
                            return DIALOG_DOWNLOAD_COMPLETE;
                        case DownloadManager.STATUS_FAILED:
                            downloading = false;
                            return DIALOG_ENCOUNTERED_ERROR;

                        // download is running
                        case DownloadManager.STATUS_RUNNING:
                            downloading = true;
                            // Percent is 100*soFar/total. For 250 of 1000 bytes this gives 25. The
                            // two byte counts are passed as strings for updateProgress to parse.
                            publishProgress(new String[]{"" + (int) (100 * soFar / total), Long.toString(soFar), Long.toString(total)});
                            // While running, the poll waits two seconds before returning pending,
                            // which spaces out repeated polls of the same row.
                            SystemClock.sleep(2000);
                            break;
                        // Any other state, such as pending or paused, publishes progress and
                        // returns at once with no wait.
                        default:
                            downloading = true;
                            publishProgress(new String[]{"" + (int) (100 * soFar / total), Long.toString(soFar), Long.toString(total)});
                            break;
                    }

                }
                return DIALOG_DOWNLOAD_PENDING;
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return DIALOG_ENCOUNTERED_ERROR;
        }

        protected void updateProgress(String... progress) {
            // Null when the row is off screen. The cell is updated anyway, so getView can show the
            // values once the row comes back.
            View vi = parentListView.getChildAt(Integer.parseInt(position) - parentListView.getFirstVisiblePosition());
            ProgressCellInfo cell = findCell(Integer.parseInt(position));
            // Cancelled cells are left untouched, so a late progress update cannot override a
            // cancel.
            if (cell.getStatus() != DIALOG_DOWNLOAD_CANCELED) {
                downloadedBytes = Long.parseLong(progress[1]);
                totalBytes = Long.parseLong(progress[2]);
                // Bytes since the previous poll, per second since that poll started.
                double downloadSpeed = (downloadedBytes - bytesSoFar) * 1000.0 / Math.max(1, new Date().getTime() - lastTime);
                // Example: the previous poll started at 10,000 ms with 1,048,576 bytes, and
                // 3,145,728 bytes are read by 12,000 ms. That gives 2,097,152 * 1000 / 2000 =
                // 1,048,576 B/s, shown as "1 MB/s". The Math.max(1, ...) keeps the divisor above
                // zero.
                cell.setStatus(DIALOG_UPDATE_PROGRESS_BAR);
                cell.setValue(Integer.parseInt(progress[0]));
                cell.setSpeed(readableFileSize((long) downloadSpeed) + "/s");
                speed = (long) downloadSpeed;
                cell.setSize(readableFileSize(downloadedBytes) + "/" + readableFileSize(totalBytes));
                if (vi != null) {
                    ProgressBar progressBar = vi.findViewById(R.id.progress);
                    progressBar.setProgress(Integer.parseInt(progress[0]));
                    TextView statusText = vi.findViewById(R.id.id_text_status);
                    statusText.setText("downloading");
                    TextView sizeText = vi.findViewById(R.id.id_text_size);
                    sizeText.setText(readableFileSize(downloadedBytes) + "/" + readableFileSize(totalBytes));
                }
            }
        }

        /**
         * Stores the returned code in the cell. A pending result is what makes the next getView
         * start a new poll.
         */
        protected void showResult(Integer result) {
            Log.v("ListAdapter", "onPostExecute");

            View vi = parentListView.getChildAt(Integer.parseInt(position) - parentListView.getFirstVisiblePosition());
            ProgressCellInfo cell = findCell(Integer.parseInt(position));
            cell.setStatus(result);
            if (vi != null) {
                TextView statusText = vi.findViewById(R.id.id_text_status);
                switch (cell.getStatus()) {
                    case DIALOG_DOWNLOAD_COMPLETE:
                        statusText.setText("Complate");
                        break;
                    case DIALOG_ENCOUNTERED_ERROR:
                        statusText.setText("failed");
                        break;
                }
                TextView sizeText = vi.findViewById(R.id.id_text_size);
                // Cleared for every result, pending included, until the next progress update fills
                // it in again.
                sizeText.setText("");
            }


        }
    }
}
