package cn.zaldarix.app;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;

public class MyApplication extends Application {
    /** Folder of the app's files on external storage. */
    public static String rootDirName = "zaldarix";
    /** Sub-folder of rootDirName that holds the trip evaluation photos. */
    public static String evaluateImageDir = "evaluate";
    /** Folder of cropped and saved images. */
    public static String IMAGE_DIR;

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        IMAGE_DIR = new File(Environment.getExternalStorageDirectory(), rootDirName + File.separator + "image").getPath();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
