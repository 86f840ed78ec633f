/*
 * Loads the image saved at fileEdit_1, lets the user rescale it by typing a width or height in
 * millimetres, previews the result, and on OK writes it to fileEdit_2 and finishes with RESULT_OK.
 * imageSource is assigned only in onCreate; every resize scales from it afresh, so repeated
 * resizes do not compound, while imageSized holds the latest result. imageSized is what the
 * preview shows, both on window focus and after each resize, and what OK saves. Sizes are held in
 * pixels and turned into millimetres by multiplying by device.mmPerPixel, with device.maxWidth and
 * device.maxHeight acting as pixel limits.
 */
package com.jalmeno.Main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmeno.Main.activity.BaseActivity;
import com.jalmeno.Main.tools.ImageUtil;

public class Edit_2_Activity extends BaseActivity {
    
    ImageView imageView;
    /**
     * Codes passed to StartChangeSize to pick which dimension the dialog edits.
     */
    final int changeWidth = 1;
    final int changeHeight = 2;

    //源图片没有被改动过，保存着原始的图片数据
    Bitmap imageSource;
    //imageSized经过了缩放修改
    Bitmap imageSized ;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_2);
        imageView = findViewById(R.id.imageView_setSize);
    
        try
        {
            //获得上一个EditActivity修改好的图片,但是不显示任何东西
            imageSource = BitmapFactory.decodeFile(fileEdit_1.getAbsolutePath());
        }catch (Exception e){}
        
        Log.d(TAG, "编辑窗口2启动的时候取得图片源数据是：" + imageSource.getWidth() + "  " + imageSource.getHeight());
        
        // imageSized starts as an unscaled copy, so the preview and OK work before any resize.
        imageSized = Bitmap.createBitmap(imageSource);
    
        // The hint appears when either side of the source exceeds 1000 pixels.
        if(imageSource.getWidth()>1000||imageSource.getHeight()>1000)
            findViewById(R.id.textViewBigimageHit).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.textViewBigimageHit).setVisibility(View.INVISIBLE);
    }
    
    
    
    /**
     * The preview is drawn here rather than in onCreate because imageView only has its laid-out
     * width and height once the window is shown.
     */
    @Override
    //在窗口第一次启动的时候会出现，但是引发显示最大的原因还是窗口获得了Focus，之后每次焦点获得都这样显示一次
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    
        if(hasFocus)
        {
            Log.d(TAG, "onWindowFocusChanged: 窗口Focus状态改变 我刷新了一次显示");
            imageView.setImageBitmap(ImageUtil.getBitmapWithDimension(
                    imageSized,null,
                    new Size(device.maxWidth,device.maxHeight),
                    new Size(imageView.getWidth(), imageView.getHeight()),
                    device.mmPerPixel,true
            ));
        }
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_ok_cancel, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.menu_cancel:
                finish();
                break;
            case R.id.menu_ok:
                // Saving runs on a worker thread behind a dialog that cannot be cancelled;
                // RESULT_OK is set only after SaveBitmap returns.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage("Please Wait...");
                dialog.setCancelable(false);
                dialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ImageUtil.SaveBitmap(imageSized,fileEdit_2.getAbsolutePath());
                        dialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }
                }).start();
                break;
        }
        return true;
    }
    
    public void onButtonClick(View view)
    {
        switch(view.getId())
        {
            case R.id.button_setWidth:
                StartChangeSize(changeWidth);
                break;
            case R.id.button_setHeight:
                StartChangeSize(changeHeight);
                break;
        }
    }
    
    //输入要设置的宽度或高度（毫米）来缩放图片
    void StartChangeSize(final int changWhat)
    {
        //弹出一个设置尺寸的对话框
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View dialogView = layoutInflater.inflate(R.layout.dialog_set_size, null);
        
 
        TextView textView_info = dialogView.findViewById(R.id.textView_info);
        TextView textView_info2 = dialogView.findViewById(R.id.textView_info2);
        final EditText editText_size = dialogView.findViewById(R.id.editText_size);
    
    
        if(changWhat == changeWidth)
        {
            // Each figure is a pixel count times mmPerPixel, e.g. 800 px at 0.1 mm per pixel shows
            // as 80.0mm.
            String first = "Max Width: "+ device.maxWidth * device.mmPerPixel+"mm"+"\n";
            String second = "Recommend Width: " + imageSource.getWidth() * device.mmPerPixel + "mm"+"\n";
            String third = "Now Width: " + imageSized.getWidth() * device.mmPerPixel + "mm"+"\n";
            textView_info.setText(first + second + third);
            textView_info2.setText("Enter the width you want to set:");
        }
        if(changWhat == changeHeight)
        {
            String first = "Max height: "+ device.maxHeight * device.mmPerPixel+"mm"+"\n";
            String second = "Recommend height: " + imageSource.getHeight() * device.mmPerPixel + "mm"+"\n";
            String third = "Now height: " + imageSized.getHeight() * device.mmPerPixel + "mm"+"\n";
            textView_info.setText(first + second + third);
            textView_info2.setText("Enter the height you want to set:");
        }

    
        //AlertDialog是AlertDialog.Builder(构造函数才能生成的)
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(dialogView);
        dialog.setCancelable(true);
        dialog.create();
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                //输入为空或不是数字时不做任何处理
                if(editText_size.getText().toString().equals(""))
                    return;
                float size;
                try {
                    size = Float.parseFloat(editText_size.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
    
                // Targets are in pixels; the other side follows the source aspect ratio, e.g. 40
                // mm at 0.1 mm/px gives width 400, and an 800x600 source then gives height 300.
                float targetWidth=0;
                float targetHeight=0;
                if(changWhat==changeWidth)
                {
                    targetWidth = size/device.mmPerPixel;
                    targetHeight = (float)imageSource.getHeight()/imageSource.getWidth()*targetWidth ;
                }
                if(changWhat==changeHeight)
                {
                    targetHeight = size/device.mmPerPixel;
                    targetWidth = (float)imageSource.getWidth()/imageSource.getHeight()*targetHeight ;
                }

                //判断是否超过了打印极限
                if(targetWidth>device.maxWidth||targetHeight>device.maxHeight)
                {

                    show("over Max");
                    //按照打印窗的比例，比较大，选择缩小比例
                    if( (targetWidth /device.maxWidth)>(targetHeight/device.maxHeight))
                    {
                        float sw = device.maxWidth /targetWidth;
                        targetWidth *=sw;
                        targetHeight *=sw;
                    }
                    else
                    {
                        float sh = device.maxHeight /targetHeight;
                        targetWidth *= sh;
                        targetHeight *= sh;
                    }
                }
    
                //缩放后不到一个像素的尺寸不做任何处理
                if(Math.round(targetWidth)<1||Math.round(targetHeight)<1)
                    return;
                //开始缩放
                Matrix matrix = new Matrix();
                // Scale factors are relative to the untouched source, so the result does not
                // depend on earlier resizes.
                matrix.setScale(targetWidth/imageSource.getWidth(),targetHeight/imageSource.getHeight());
            
                imageSized = Bitmap.createBitmap(imageSource,0,0,imageSource.getWidth(),imageSource.getHeight(),matrix,true);
            
                imageView.setImageBitmap(
                        ImageUtil.getBitmapWithDimension(imageSized,null,
                                new Size(device.maxWidth,device.maxHeight),
                                new Size(imageView.getWidth(),imageView.getHeight()),
                                device.mmPerPixel,true
                        )
                );
            }
        });
        dialog.setNegativeButton("CANCEL", null);
        dialog.show();
    }
}
