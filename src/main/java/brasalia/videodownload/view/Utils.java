package brasalia.videodownload.view;

import android.webkit.MimeTypeMap;

public class Utils {

    /**
     * The MIME type that the file's extension gives, or null when it has none or it is unknown.
     */
    public static String getMimeType(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
    }
}
