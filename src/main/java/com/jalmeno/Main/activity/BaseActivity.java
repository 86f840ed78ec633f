package com.jalmeno.Main.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.jalmeno.Main.neje.Device;

import java.io.File;

/**
 * Base of the app's activities: the engraver shared by all of them, the files that pass an image
 * from one edit step to the next, the favourites folder, and toasts that any thread may show.
 */
public class BaseActivity extends Activity {
    protected final String TAG = getClass().getSimpleName();

    //MainActivity连接后设置，其它Activity读取
    public static Device device;

    //选好的原图、缩放后的图、最终的黑白图
    protected File fileEdit_1, fileEdit_2, fileEdit_4;
    protected File favoriteFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileEdit_1 = new File(getFilesDir(), "edit_1.png");
        fileEdit_2 = new File(getFilesDir(), "edit_2.png");
        fileEdit_4 = new File(getFilesDir(), "edit_4.png");
        favoriteFolder = new File(getFilesDir(), "favorite");
        if (!favoriteFolder.exists()) {
            favoriteFolder.mkdirs();
        }
    }

    public void show(String msg) {
        toast(msg, Toast.LENGTH_SHORT);
    }

    public void showLong(String msg) {
        toast(msg, Toast.LENGTH_LONG);
    }

    private void toast(final String msg, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, msg, duration).show();
            }
        });
    }
}
