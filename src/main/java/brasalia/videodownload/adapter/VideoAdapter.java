/*
 * Shows a list of video files as cards with path, size and a thumbnail loaded by Glide with
 * caching switched off. Tapping a card reads its holder from the card's tag and opens a dialog for
 * that video. The dialog can play the file through a viewer intent, share it, or delete it after a
 * confirmation. A delete also asks the media scanner to drop the file and removes the row from the
 * list.
 */
package brasalia.videodownload.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.List;

import brasalia.videodownload.R;
import brasalia.videodownload.model.Video;
import brasalia.videodownload.view.Glob;
import brasalia.videodownload.view.Utils;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {


    private List<Video> videoItems;
    private int sdkVersion;
    private Context mContext;

    public VideoAdapter(Context mContext, List<Video> videoList) {
        // The list is kept by reference, so deletes made here also change the caller's list.
        this.videoItems = videoList;
        this.mContext = mContext;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView path, size;
        public ImageView thumbnail;
        public CardView cardView;

        public ViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.card_view);
            path = v.findViewById(R.id.listview_path);
            size = v.findViewById(R.id.listview_size);
            thumbnail = v.findViewById(R.id.listview_thumbnail);
        }
    }


    @Override
    public VideoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoAdapter.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.video_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoAdapter.ViewHolder holder, int position) {
        holder.path.setText(videoItems.get(position).getPath());
        holder.size.setText(videoItems.get(position).getSize());
        Glide.with(mContext)
                .load(videoItems.get(position).getThumbnail())
                .asBitmap()
                .placeholder(R.drawable.ic_insert_drive)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(holder.thumbnail);
        // The holder is stored as the tag so the shared click listener can get the row's current
        // position.
        holder.cardView.setOnClickListener(itemClickListener);
        holder.cardView.setTag(holder);
    }

    @Override
    public int getItemCount() {
        return videoItems.size();
    }




    /**
     * position must still be the index of video in videoItems, because the delete handler and the
     * thumbnail load both use it.
     */
    private void selectedDialog(Video video, final int position) {
        final File file = new File(video.getThumbnail());
        final String mimeType = Utils.getMimeType(video.getThumbnail());

        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_video);

        final ImageView imageView = dialog.findViewById(R.id.imageDialog);
        final TextView textViewName = dialog.findViewById(R.id.textName);
        final TextView textViewSize = dialog.findViewById(R.id.textSize);
        final TextView textDuration = dialog.findViewById(R.id.textDuration);

        final FloatingActionButton fab_play = dialog.findViewById(R.id.fab_play);
        fab_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent videoIntent = new Intent();
                videoIntent.setAction(Intent.ACTION_VIEW);
                videoIntent.setDataAndType(Uri.fromFile(file), mimeType);
                try {
                    mContext.startActivity(videoIntent);
                } catch (Exception e) {
                    try {
                        videoIntent.setDataAndType(Uri.fromFile(file), "video/*");
                        mContext.startActivity(Intent.createChooser(videoIntent, mContext.getString(R.string.play)));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        dialog.cancel();
                    }
                }
                dialog.cancel();
            }
        });

        final FloatingActionButton fab_delete = dialog.findViewById(R.id.fab_delete);
        fab_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(mContext)
                        .setMessage(mContext.getText(R.string.confirmDelete))
                        .setCancelable(false)
                        .setPositiveButton(mContext.getText(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A file that is still there after delete keeps its row. The scan
                                // request goes out after the delete, so the media library drops
                                // the file. Before KitKat, the whole external storage is rescanned
                                // through ACTION_MEDIA_MOUNTED.
                                if (!file.delete() && file.exists()) {
                                    return;
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    Uri contentUri = Uri.fromFile(file);
                                    mediaScanIntent.setData(contentUri);
                                    mContext.sendBroadcast(mediaScanIntent);
                                } else {
                                    mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                                }
                                // Removing the item and notifying the changed range makes later
                                // rows rebind, so their positions shift down by one.
                                videoItems.remove(position);
                                notifyItemRemoved(position);
                                notifyItemRangeChanged(position, videoItems.size());
                            }
                        }).setNegativeButton(mContext.getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();
                // The video dialog closes as soon as the confirmation opens, and the confirmation
                // stays until Yes or No is pressed.
                dialog.dismiss();
            }
        });

        try {
            // If getMimeType returned null, the contains call throws, and the catch hides the
            // image just like for non-video files.
            if (mimeType.contains("video")) {
                Glide.with(mContext)
                        .load(videoItems.get(position)
                                .getThumbnail())
                        .asBitmap()
                        .placeholder(R.drawable.ic_insert_drive)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(imageView);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            imageView.setVisibility(View.INVISIBLE);
        }

        textViewSize.setText(video.getSize());
        textViewName.setText(video.getPath());
        textDuration.setText(video.getDuration());

        //When pressed back
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent
                    event) {
                boolean handled = false;
                switch (keyCode) {
                    // Consumes the back key and closes the dialog, and any other key is left to
                    // the default handling.
                    case KeyEvent.KEYCODE_BACK:
                        dialog.cancel();
                        handled = true;
                }
                return handled;
            }
        });

        final FloatingActionButton fab_share = dialog.findViewById(R.id.fab_share);
        fab_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent share = new Intent(Intent.ACTION_SEND);
                Uri uri = Uri.fromFile(file);
                // Shares the file's URI with its own MIME type, with text built from Glob.app_name
                // and Glob.app_link.
                share.setType(mimeType);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.putExtra(Intent.EXTRA_TEXT, Glob.app_name + " Created By : " + Glob.app_link);
                mContext.startActivity(Intent.createChooser(share, mContext.getString(R.string.shareVideo)));
                dialog.cancel();
            }
        });


        dialog.show();
    }

    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder viewHolder = (ViewHolder) v.getTag();
            // The holder's current position is used, not the one from binding, so rows shifted by
            // a delete still open the right video.
            int position = viewHolder.getPosition();
            Video videoItem = videoItems.get(position);
            selectedDialog(videoItem, position);
        }
    };

}
