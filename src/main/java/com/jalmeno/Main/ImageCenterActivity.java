/*
 * Lets the user choose a source picture from the gallery, the camera, the saved favourites or the
 * server's image list, and turns it into a pure black-and-white image. Each source writes its
 * picture to fileEdit_1 and calls StartSizeStep. When the size step returns OK, onActivityResult
 * reads its scaled output from fileEdit_2, thresholds it into fileEdit_4 and finishes with
 * RESULT_OK. The file fields come from the base class's onCreate, so super.onCreate must run
 * first.
 */
package com.jalmeno.Main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalmeno.Main.activity.BaseActivity;
import com.jalmeno.Main.activity.MyApplication;
import com.jalmeno.Main.tools.FileUtil;
import com.jalmeno.Main.tools.ImageUtil;
import com.jalmeno.Main.tools.WebUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the user picks an image: from the gallery, the camera, the favourites or the net images.
 * The image goes through the size step (Edit_2_Activity) and comes back black and white in
 * fileEdit_4, and the activity returns RESULT_OK.
 */
public class ImageCenterActivity extends BaseActivity {
    /**
     * These request codes are how onActivityResult tells the gallery, camera and size-step answers
     * apart, so they must stay distinct.
     */
    final int FOR_GALLERY = 1;
    final int FOR_CAMERA = 2;
    final int FOR_SIZE = 3;

    File fileCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_center);
        fileCamera = new File(getCacheDir(), "camera.jpg");

        findViewById(R.id.buttonGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, FOR_GALLERY);
            }
        });
        findViewById(R.id.buttonCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app writes through this FileProvider content URI, and the write grant
                // lets it open that URI. getUriForFile throws if the cache file lies outside the
                // paths that provider serves.
                Uri uri = FileProvider.getUriForFile(ImageCenterActivity.this, "com.jalmeno.Main.fileProvider", fileCamera);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, FOR_CAMERA);
            }
        });

        //收藏的图片
        final File[] favorites = favoriteFolder.listFiles();
        List<String> favoriteNames = new ArrayList<>();
        // Names are added in array order, so a row's position indexes favorites directly in the
        // click handler.
        for (File file : favorites) {
            favoriteNames.add(file.getName());
        }
        ListView listViewFavorites = findViewById(R.id.listViewFavorites);
        listViewFavorites.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, favoriteNames));
        listViewFavorites.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The favourite is copied over fileEdit_1 so it enters the size step like any
                // other source. If the copy fails, nothing happens.
                if (FileUtil.CopyFile(favorites[position].getAbsolutePath(), fileEdit_1.getAbsolutePath())) {
                    StartSizeStep();
                }
            }
        });

        //网络图片
        final List<String> netImages;
        // A background thread fills this list under the list's own lock, so it is copied under
        // that lock. The copy keeps positions fixed for the click handler even if the list is
        // refilled later.
        synchronized (MyApplication.netImageList) {
            netImages = new ArrayList<>(MyApplication.netImageList);
        }
        List<String> netImageNames = new ArrayList<>();
        for (String url : netImages) {
            netImageNames.add(Uri.parse(url).getLastPathSegment());
        }
        ListView listViewNetImages = findViewById(R.id.listViewNetImages);
        listViewNetImages.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, netImageNames));
        listViewNetImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WebUtil.DownloadFile(ImageCenterActivity.this, netImages.get(position), fileEdit_1.getAbsolutePath(), new Runnable() {
                    @Override
                    public void run() {
                        // DownloadFile runs its completion on its worker thread, so starting the
                        // size step is posted back to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                StartSizeStep();
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, capture or size step changes nothing. After a cancelled size step the
        // activity stays open, so another source can be chosen.
        if (resultCode != RESULT_OK) {
            Log.d(TAG, "没有取得图片");
            return;
        }
        if (requestCode == FOR_GALLERY) {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                SaveAsSource(BitmapFactory.decodeStream(in));
            } catch (Exception e) {
                show("Can not read this image");
            }
        }
        if (requestCode == FOR_CAMERA) {
            SaveAsSource(BitmapFactory.decodeFile(fileCamera.getAbsolutePath()));
        }
        if (requestCode == FOR_SIZE) {
            //变成纯黑白图，只有纯黑的像素会被雕刻
            Bitmap sized = BitmapFactory.decodeFile(fileEdit_2.getAbsolutePath());
            int width = sized.getWidth();
            int height = sized.getHeight();
            int[] pixels = new int[width * height];
            sized.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                int c = pixels[i];
                // Integer luma with 299/587/114 weights, divided by 1000, keeps gray in 0..255.
                // Pure red (255,0,0) gives 76245/1000 = 76, so it turns black. Mid gray
                // (128,128,128) gives exactly 128, so it turns white. Any pixel with alpha below
                // 128 turns white.
                int gray = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                pixels[i] = Color.alpha(c) >= 128 && gray < 128 ? Color.BLACK : Color.WHITE;
            }
            ImageUtil.SaveBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), fileEdit_4.getAbsolutePath());
            setResult(RESULT_OK);
            finish();
        }
    }

    void SaveAsSource(Bitmap bitmap) {
        // decodeStream and decodeFile return null for data they cannot decode. The size step is
        // then not started, and fileEdit_1 keeps its previous image.
        if (bitmap == null) {
            show("Can not read this image");
            return;
        }
        ImageUtil.SaveBitmap(bitmap, fileEdit_1.getAbsolutePath());
        StartSizeStep();
    }

    void StartSizeStep() {
        startActivityForResult(new Intent(this, Edit_2_Activity.class), FOR_SIZE);
    }
}
