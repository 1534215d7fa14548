package brasalia.videodownload.view;

import java.util.ArrayList;

import brasalia.videodownload.model.FileInfo;
import brasalia.videodownload.model.ProgressCellInfo;

/**
 * App-wide state: the downloads (gFileList) and their row states (gCellList, same order), and the
 * name and store link that the share text gives.
 */
public class Glob {

    public static ArrayList<FileInfo> gFileList = new ArrayList<FileInfo>();
    public static ArrayList<ProgressCellInfo> gCellList = new ArrayList<ProgressCellInfo>();
    public static String app_name = "Video Download";
    public static String app_link = "https://play.google.com/store/apps/details?id=brasalia.videodownload";
}
