package brasalia.videodownload.model;

/**
 * A downloaded video file. The thumbnail is the file's absolute path: Glide draws its preview from
 * it, and play, share and delete use it as the file.
 */
public class Video {

    private String path;
    private String size;
    private String thumbnail;
    private String duration;

    public Video(String path, String size, String thumbnail, String duration) {
        this.path = path;
        this.size = size;
        this.thumbnail = thumbnail;
        this.duration = duration;
    }

    /** The name shown on the card. */
    public String getPath() {
        return path;
    }

    public String getSize() {
        return size;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getDuration() {
        return duration;
    }
}
