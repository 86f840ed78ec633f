/*
 * Singleton that turns a bitmap into packed 1-bit rows and streams them over BLE in paced,
 * MTU-sized writes. Launch builds the buffer, resets the send position, shows a progress dialog
 * and sends the new-image command, leaving working true. Each Next call schedules one packet and
 * advances lastIndex; once the whole buffer is sent it only switches the dialog to waiting. Launch
 * must run before Next or Dismiss, which use the buffer and dialog it creates.
 */
package com.jalmeno.Main.ble;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.jalmeno.Main.Global;
import com.jalmeno.Main.R;
import com.jalmeno.Main.neje.Command;

public class PictureSender
{
    private byte[] bitmapDataNeedSend;
    private int lastIndex, timeGap;
    private long lastSendTime;
    private static PictureSender pictureSender = new PictureSender();
    private ProgressDialog dialogSendData;
    public boolean working = false;
    public boolean allowSend = false;

    private PictureSender(){}

    public static PictureSender getInstance()
    {
        return pictureSender;
    }

    public void Launch(Bitmap bitmap, int bytesPerSecond)
    {
        //计算并生成所有的打印数据，偶数行正序、奇数行逆序
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Bytes per row rounded up, e.g. width 10 needs 2 bytes and 6 unused bits.
        int byteWidthNeed = (width%8==0)?width/8:width/8+1;

        int length = byteWidthNeed * height;

        bitmapDataNeedSend = new byte[length];
        
        int []pixels = new int[width*height];
        bitmap.getPixels(pixels,0,width,0,0,width,height);
        // Only pixels exactly equal to Color.BLACK set a bit. Even rows are packed left to right
        // with the most significant bit first. Odd rows are the same padded row mirrored, e.g.
        // with width 10, x=0 lands in byte 1 as 0x01 and x=9 lands in byte 0 as 0x02, so the
        // padding bits come first.
        for(int y=0; y<height; y++)
            for(int x=0; x<width; x++)
                if(y % 2 == 0)
                {
                    if (pixels[y * width + x] == Color.BLACK)
                    {
                        bitmapDataNeedSend[y * byteWidthNeed + x / 8] |= 0X80 >> x % 8;
                    }
                }
                else
                {
                    if (pixels[y * width + x] == Color.BLACK)
                    {
                        bitmapDataNeedSend[y * byteWidthNeed + byteWidthNeed - x/8 -1] |= 1 << x % 8;
                    }
                }

        lastIndex = 0;
        // Milliseconds per packet from the payload size, with integer division, e.g.
        // (53-3)*1000/5000 = 10 ms.
        timeGap = (Global.MTU-3) * 1000 / bytesPerSecond;

        dialogSendData = new ProgressDialog(Global.mainActivity);
        dialogSendData.setIcon(R.mipmap.ic_launcher);
        dialogSendData.setTitle("Sending image...");
        dialogSendData.setMessage("Sending progress...");
        dialogSendData.setCancelable(false);                    //不可撤销或关闭
        dialogSendData.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialogSendData.setMax(100);
        dialogSendData.setProgress(1);
        dialogSendData.setIndeterminate(false);
        dialogSendData.show();

        // Width is passed both padded to whole bytes and as the real pixel width, along with the
        // total byte count.
        byte[] command = Command.GenerateSendNewImageCommand('P',Global.offset.x,Global.offset.y,8*byteWidthNeed,height,bitmapDataNeedSend.length,width);
        Global.commandSender.Send(command);
        working = true;
        allowSend = false;
    }

    public void Next()
    {
        // Time left in the gap since the last write; it is zero or negative once the gap has
        // passed, so the post runs without extra wait.
        long duration = timeGap - (System.currentTimeMillis() - lastSendTime);
        //发送结束
        if(lastIndex == bitmapDataNeedSend.length)
        {
            //更改dialog状态
            Global.mainActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    dialogSendData.setProgress(100);
                    dialogSendData.setTitle("Waiting response...");
                }
            });
            return;
        }

        Global.handlerDelayPost.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the last packet can be short, e.g. 120 bytes with 50-byte payloads go out
                // as 50, 50 and 20.
                int thisPacketSize = Math.min(bitmapDataNeedSend.length-lastIndex,Global.MTU - 3);
                byte[] thisPacket = new byte[thisPacketSize];

                System.arraycopy(bitmapDataNeedSend,lastIndex,thisPacket,0,thisPacketSize);

                Global.TxCharacteristic.setValue(thisPacket);
                Global.mBluetoothGatt.writeCharacteristic(Global.TxCharacteristic);
                lastIndex += thisPacketSize;
                lastSendTime = System.currentTimeMillis();

                // Progress is a whole percentage of the bytes written so far.
                final int progress = lastIndex*100/bitmapDataNeedSend.length;

                if(dialogSendData != null)
                    if(dialogSendData.isShowing())
                        dialogSendData.setProgress(progress);
            }
        },duration);
    }

    /**
     * Clears both flags and closes the dialog created by Launch.
     */
    public void Dismiss()
    {
        working = false;
        allowSend = false;
        dialogSendData.dismiss();
    }


}
