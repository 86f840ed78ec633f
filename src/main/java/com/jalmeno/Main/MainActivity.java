/*
 * Runs the main screen of a Bluetooth LE laser engraver controller. After permissions are granted,
 * it scans for BLE devices and connects to the device advertising the default name. It then walks
 * a GATT setup chain in which each callback schedules the next step: connect, discover services,
 * enable RX notifications, request an MTU, and send a verify command. Incoming notification bytes
 * are buffered, split into framed packets, and decoded on the UI thread; the decoded packets build
 * `device` and drive the state, progress, battery and dialog views. User actions (loading a
 * picture, dragging a preview, moving seek bars, start or pause) become commands sent through
 * Global.commandSender, delaySender or pictureSender. Those senders exist only after service
 * discovery, and most packet handlers need `device`, which is set by the device descriptor packet.
 * A heartbeat timer polls the device between onStart and onStop.
 */
package com.jalmeno.Main;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import me.weyye.hipermission.HiPermission;
import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissionItem;

import com.jalmeno.Main.activity.BaseActivity;
import com.jalmeno.Main.activity.MyApplication;
import com.jalmeno.Main.ble.BleDevice;
import com.jalmeno.Main.ble.CommandSender;
import com.jalmeno.Main.ble.DelaySender;
import com.jalmeno.Main.ble.PictureSender;
import com.jalmeno.Main.neje.Command;
import com.jalmeno.Main.neje.Device;
import com.jalmeno.Main.tools.AndroidUtil;
import com.jalmeno.Main.tools.CarvingImageGenerator;
import com.jalmeno.Main.tools.FileUtil;
import com.jalmeno.Main.tools.ImageUtil;
import com.jalmeno.Main.tools.WebUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {
    /**
     * When true, InitSystem takes a virtual Device instead of opening the connection dialog, the
     * flag is passed into CommandSender, and onDestroy returns before closing Bluetooth or ending
     * the process.
     */
    boolean VirtualDebug = false;
    boolean FactoryMode = false;

    /**
     * Devices seen during the current scan, shown in the search dialog; each new scan clears it.
     * Repeats are filtered with contains, so what counts as the same device depends on BleDevice
     * equality.
     */
    List<BleDevice> bleDeviceList = new ArrayList<>();
    /**
     * Shared picture transfer. Its working flag keeps heartbeat, progress and reverify traffic off
     * the link during a transfer, and its allowSend flag lets each completed characteristic write
     * advance the transfer.
     */
    PictureSender pictureSender = PictureSender.getInstance();


    //region 各种控件定义**********************************************************************************
    AlertDialog dialogConnection;
    AlertDialog dialogSetting;
    AlertDialog dialogPreview;
    AlertDialog dialogMotorReset;
    AlertDialog dialogTiltError;

    ListView listViewDevice;
    ProgressBar progressBarSearching;

    ImageView imageViewMain;
    ImageView imageViewPreview;

    SeekBar seekBarCarvingTime;
    SeekBar seekBarPWM;
    TextView textViewSTATE;
    TextView textViewBattery;
    TextView textViewTemperature;
    TextView textViewBatteryTemp;
    TextView textViewTimeCost;
    ProgressBar progressBarCarvingProgress;
    TextView textViewCarvingTime;
    TextView textViewPWM;
    Button buttonStart;
    Button buttonPreview;
    Button buttonLoadPicture;
    Menu menuMain;
    //endregion


    Bitmap bitmapMain;

    /**
     * Set while an LE scan is running and cleared by the delayed stop runnable, so the Research
     * button cannot start a second overlapping scan.
     */
    boolean scanning;

    /**
     * A new Timer is built in every onStart and cancelled in onStop; a cancelled java.util.Timer
     * cannot take new tasks, so it is not reused.
     */
    Timer TimerRequestHeartBeat;

    /**
     * Replaced whenever a carving starts from this app or the device reports an image that differs
     * from bitmapMain; progress packets ask it for an image at the reported x/y position.
     */
    CarvingImageGenerator carvingImageGenerator; //用来显示传输图像使用

    /**
     * Built together with Global.commandSender once the TX characteristic is found. Seek bar and
     * drag changes go through it rather than straight to the sender, and its running flag stops
     * incoming setting packets from resetting the seek bars.
     */
    DelaySender delaySender;

    /**
     * Request code for ImageCenterActivity; request code 0 is used for the Bluetooth enable
     * prompt, so this value must stay different from 0.
     */
    final int FOR_IMAGE = 1;

    /**
     * Filled by the background config fetch in InitSystem. The code reads the keys enable,
     * versionCode, versionName, comment and link; an empty map means the fetch has not succeeded.
     */
    HashMap<String, String> remoteConfig = new HashMap<>();
    /**
     * Set on the UI thread when the remote versionCode is greater than the installed one; the
     * update menu item reads it.
     */
    boolean haveNewVersion;
    /**
     * Connection progress as the app sees it: connecting is set when an auto-connect or a reverify
     * starts, and connected is set only when a device descriptor packet is decoded.
     */
    public enum ConnectionState {
        disConnected,
        connecting,
        connected
    }

    public ConnectionState connectionState = ConnectionState.disConnected;
    /**
     * App-side copy of the device's work state, changed only through SetSTATE when a status packet
     * arrives.
     */
    public enum STATE {
        IDLE,
        CARVING,
        AT_PAUSE
    }

    public STATE state = STATE.IDLE;
    /**
     * Keeps the Start button label in step with the state. The Start click handler branches on
     * these exact label texts, so "START" and "PAUSE" here must match the strings compared there.
     */
    public void SetSTATE(STATE _STATE) {
        state = _STATE;
        if (state == STATE.IDLE) {
            buttonStart.setText("START");
            textViewSTATE.setText("STATE:IDLE");
        }
        if (state == STATE.CARVING) {
            buttonStart.setText("PAUSE");
            textViewSTATE.setText("STATE:Running");
        }
        if (state == STATE.AT_PAUSE) {
            buttonStart.setText("START");
            textViewSTATE.setText("STATE:Pause");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Global is initialised before the layout and before any later code reads its handler,
        // adapter or offset.
        Global.GlobalInit(this);
        setContentView(R.layout.activity_main);
        setTitle("NEJE V"+ AndroidUtil.getVersionName(this));
        // All view lookup and connection work is deferred until the permission flow finishes, so
        // the view fields stay null until InitSystem runs.
        CheckPermissionThenInitSystem();
    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "程序现在onStart");
        // On returning to the app with a live link and no transfer running, the state drops to
        // connecting and a verify command is sent. Only the device's descriptor reply, decoded in
        // Decode, sets it back to connected.
        if (connectionState == ConnectionState.connected && Global.commandSender != null && !pictureSender.working) {
            connectionState = ConnectionState.connecting;
            Global.commandSender.Send(Command.cmdVerify);
            //开启一个验证任务
            Global.handlerDelayPost.postDelayed( new Runnable() {
                @Override
                public void run() {
                    // If no descriptor reply has arrived within the 1000 ms delay, the link is
                    // treated as lost: it is closed and the search dialog is shown again.
                    if (connectionState != ConnectionState.connected) {
                        Log.d(TAG, "返回app之后发现设备不在线了，重新连接。");
                        closeBleConnection();
                        ShowConnectDialog();
                    }
                }
            }, 1000);
        }

        //开始循环请求心跳
        TimerRequestHeartBeat = new Timer();
        // Runs on the Timer's own thread, not the UI thread. It reads connectionState, state and
        // pictureSender.working as they are at each tick.
        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                // Asks for a heartbeat once a second while connected, and also asks for progress
                // while carving. Both requests are skipped during a picture transfer.
                if (connectionState == ConnectionState.connected) {
                    //请求心跳
                    if (Global.commandSender != null && !pictureSender.working)
                        Global.commandSender.Send(Command.cmdRequestHeartBeat);
                    //如果当前雕刻状态，请求进度
                    if (Global.commandSender != null && !pictureSender.working && state == STATE.CARVING)
                        Global.commandSender.Send(Command.cmdRequestProgress);
                }

            }
        };
        // First run after 1000 ms, then every 1000 ms until onStop cancels the timer.
        TimerRequestHeartBeat.schedule(t, 1000, 1000);

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "程序现在停止了");
        TimerRequestHeartBeat.cancel();//停止请求心跳
    }

    /**
     * Requests camera, storage and coarse location; Android requires location permission for BLE
     * scanning. Finishing the dialog continues to InitSystem, and closing it ends the activity.
     */
    void CheckPermissionThenInitSystem() {
        //设置要申请的权限
        List<PermissionItem> permissionItems = new ArrayList<PermissionItem>();
        permissionItems.add( new PermissionItem(Manifest.permission.CAMERA, "CAMERA", R.drawable.permission_ic_camera));
        permissionItems.add( new PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, "STORAGE", R.drawable.permission_ic_storage));
        permissionItems.add( new PermissionItem(Manifest.permission.ACCESS_COARSE_LOCATION, "LOCATION", R.drawable.permission_ic_location));

        PermissionCallback permissionCallback = new PermissionCallback() {
            @Override
            public void onFinish() {
                // InitSystem is reached only through this callback, so the app does not start
                // without the permission flow completing.
                InitSystem();
            }

            @Override
            public void onGuarantee(String permisson, int position) { }

            @Override
            public void onDeny(String permisson, int position) { }

            @Override
            public void onClose() {
                finish();
            }
        };

        HiPermission.create(this)
                .title("Dear User")
                .permissions(permissionItems)
                .filterColor(Color.rgb(53, 173, 46))
                .msg("NEJE needs the following permissions to work\n1.Camera: take photo\n2.Storage: load image\n3.Location: search bluetooth")
                .animStyle(R.style.PermissionAnimModal)
                .style(R.style.PermissionDefaultNormalStyle)
                .checkMutiPermission(permissionCallback);
    }


    void InitSystem() {


        textViewSTATE = findViewById(R.id.textViewSTATE);
        textViewBattery = findViewById(R.id.textViewBattery);
        textViewTemperature = findViewById(R.id.textViewTemperature);
        textViewTimeCost = findViewById(R.id.textViewTimeCost);
        textViewCarvingTime = findViewById(R.id.textViewCarvingTime);
        textViewPWM = findViewById(R.id.textViewPWM);
        buttonStart = findViewById(R.id.buttonStart);
        buttonPreview = findViewById(R.id.buttonPreview);
        buttonLoadPicture = findViewById(R.id.buttonLoadPicture);
        seekBarCarvingTime = findViewById(R.id.seekBarCarvingTime);
        seekBarPWM = findViewById(R.id.seekBarPWM);
        imageViewMain = findViewById(R.id.imageViewMain);
        progressBarCarvingProgress = findViewById(R.id.progressBarCarvingProgress);
        textViewBatteryTemp = findViewById(R.id.textViewBatteryTemp);

        // Both main seek bars share one listener, which tells them apart by comparing object
        // identity.
        seekBarPWM.setOnSeekBarChangeListener(seekBarChangeListener);
        seekBarCarvingTime.setOnSeekBarChangeListener(seekBarChangeListener);

        if (VirtualDebug) {
            // The virtual device stands in for a connected one, so the connection dialog and scan
            // are skipped.
            device = Device.GetVirtualDevice();
            show("已生成虚拟机专用设备");
        }
        else {
            ShowConnectDialog();
        }


        //云配置检测
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String projectName = "NEJE-Android-Main";
                // getJsonConfig fills remoteConfig and reports success; an update check runs only
                // when it returns true and the enable entry reads "yes".
                if (WebUtil.getJsonConfig(projectName, remoteConfig)) {
                    Log.d(TAG, "成功取得远程config:" + remoteConfig);
                    if (remoteConfig.get("enable").equals("yes")) {
                        try {
                            // The version comparison changes the menu icon and shows a toast, so
                            // it is moved to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Integer.decode accepts decimal as well as 0x-prefixed hex.
                                    // For example, an installed versionCode of 5 and a remote "7"
                                    // mark a new version.
                                    if (AndroidUtil.getVersionCode(MainActivity.this) < Integer.decode(remoteConfig.get("versionCode"))) {
                                        haveNewVersion = true;
                                        menuMain.findItem(R.id.checkUpdate).setIcon(R.drawable.ic_update_available_24dp);
                                        showLong("New version has been released.");
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                } else {
                    Log.d(TAG, "取远程config失败！");
                    show("Check update failed");
                }
            }
        }).start();

        // Loads the network image list into MyApplication.netImageList, which is shared app-wide.
        WebUtil.GetNetImageList(MyApplication.netImageList);
    }

    //region 显示菜单**********************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Stored so the background update check can later swap the checkUpdate icon.
        menuMain = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {

            // Copies the installed APK from its sourceDir into the cache dir under a name that
            // carries the version name, then offers it through ACTION_SEND.
            case R.id.share:
                //分享自己
                try {
                    ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);

                    String targetFileName = "NEJE-V"+AndroidUtil.getVersionName(MainActivity.this)+".apk";
                    String targetFilePath = getCacheDir()+"/"+targetFileName;
                    if (FileUtil.CopyFile(applicationInfo.sourceDir,targetFilePath)){
                        show("Share this apk");
                        File file = new File(targetFilePath);
                        if (Build.VERSION.SDK_INT >= 24) {
                            Intent ishare = new Intent(Intent.ACTION_SEND);
                            ishare.setType("application/vnd.android.package-archive");
                            Uri contentUri = FileProvider.getUriForFile(this, "com.jalmeno.Main.fileProvider", file);
                            ishare.putExtra(Intent.EXTRA_STREAM, contentUri);
                            startActivity(ishare);
                        }
                        else {
                            Intent ishare = new Intent(Intent.ACTION_SEND);
                            ishare.setType("application/vnd.android.package-archive");
                            ishare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                            startActivity(ishare);
                        }

                    }
                    else {
                        show("Failed");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    show("Failed");
                    e.printStackTrace();
                }
                break;
            // With a newer version known, this shows its versionName and comment. OK downloads the
            // APK from the config link into the cache dir and then opens the system installer.
            case R.id.checkUpdate:
                if (haveNewVersion) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("New Version");
                    builder.setMessage("Version: "+remoteConfig.get("versionName")+ "\n" +remoteConfig.get("comment"));
                    builder.setNegativeButton(android.R.string.cancel, null);// 点击利用系统默认的关闭对话框
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //下载指定的APK并且弹出安装页面
                            final String targetFilePath = getCacheDir()+"/newApkFile.apk";
                            // Handed to WebUtil.DownloadFile along with the target path. When run,
                            // it switches to the UI thread, starts the installer for the
                            // downloaded file and finishes this activity.
                            Runnable runable = new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            File file = new File(targetFilePath);
                                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                                            // FLAG_ACTIVITY_NEW_TASK starts the installer in its
                                            // own task, since this activity finishes right after
                                            // launching it.
                                            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            if (Build.VERSION.SDK_INT>=24) {
                                                // Grants the installer read access to the content
                                                // URI; without this grant the installer could not
                                                // open the file from API 24 on.
                                                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                Uri contentUri = FileProvider.getUriForFile(MainActivity.this, "com.jalmeno.Main.fileProvider", file);
                                                installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                                            }
                                            else {
                                                installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                            }
                                            MainActivity.this.startActivity(installIntent);//启动安装页面
                                            finish();
                                        }
                                    });
                                }
                            };
                            String targetUrl = remoteConfig.get("link");
                            WebUtil.DownloadFile(MainActivity.this,targetUrl,targetFilePath,runable);
                        }
                    });// 点击安装系统默认的下载好的apk
                    builder.show();
                }
                else {
                    // An empty config means the fetch never succeeded, so the user is told the
                    // check failed rather than that the app is current.
                    if (remoteConfig.size() == 0) {
                        show("Check update failed.");
                    }
                    else {
                        show("Your are using the latest version");
                    }
                }
                break;
            case R.id.feedBack:
                // Feedback opens only after a successful config fetch; otherwise the user is asked
                // to restart.
                if (remoteConfig.size() == 0) {
                    showLong("Please restart app and try again.");
                }
                else {
                    //跳转链接到问题反馈的网页
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://laser-vendor.example/FeedBack/"));
                    startActivity(intent);
                }
                break;
        }


        return true;
    }
    //endregion

    //region 各种点击操作(Dialog)****************************************************************************************************
    void ShowConnectDialog() {
        // Without BLE support, the app shows a dialog that finishes the activity when dismissed,
        // and returns.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            //显示不允许使用
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("No bluetooth");
            builder.setMessage("Bluetooth is required to run.");
            builder.setPositiveButton(android.R.string.ok, null);// 点击利用系统默认的关闭对话框
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            builder.show();
            return;
        }
        else {
            // The adapter is stored in Global so the scan callback, timeouts and
            // closeBleConnection share the same instance.
            final BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            Global.mBluetoothAdapter = mBluetoothManager.getAdapter();

            // 检查蓝牙是否已开启
            if (!Global.mBluetoothAdapter.isEnabled()) {
                //显示打开蓝牙设备
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 0);
                //用户的回答在onActivityResult里处理
                return;
            }
        }
        // Polls every 100 ms until the adapter reports enabled before building the search dialog.
        while (!Global.mBluetoothAdapter.isEnabled()) {
            //等待蓝牙启用
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View vDialog = inflater.inflate(R.layout.dialog_search, null);

        listViewDevice = vDialog.findViewById(R.id.listViewDevices);
        progressBarSearching = vDialog.findViewById(R.id.progressSearching);
        final Button buttonResearch = vDialog.findViewById(R.id.buttonResearch);
        final Button buttonQuit = vDialog.findViewById(R.id.buttonQuit);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Searching...");
        builder.setView(vDialog);
        // Not cancelable, so the dialog closes only through Quit, a successful descriptor packet,
        // or the failure paths that dismiss it.
        builder.setCancelable(false);
        builder.create();
        // Kept in a field because the GATT callbacks retitle it at each setup step and Decode
        // dismisses it once the device is recognised.
        dialogConnection = builder.show();


        buttonResearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"点击了重新搜索");
                // The list is cleared on every press, but a new scan starts only if none is
                // running.
                bleDeviceList.clear();


                if (!scanning) {
                    scanning = true;
                    Global.mBluetoothAdapter.startLeScan(mLeScanCallback);
                    progressBarSearching.setVisibility(View.VISIBLE);
                    //10秒后停止搜索
                    Global.handlerDelayPost.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBarSearching.setVisibility(View.INVISIBLE);
                            Global.mBluetoothAdapter.stopLeScan(mLeScanCallback);
                            scanning = false;
                        }
                    }, 10000);
                }
            }
        });
        buttonQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        //进行搜索
        bleDeviceList.clear();
        // The first scan starts as soon as the dialog is shown; its stop runnable mirrors the
        // Research button's.
        scanning = true;
        progressBarSearching.setVisibility(View.VISIBLE);

        Global.mBluetoothAdapter.startLeScan(mLeScanCallback);
        //10秒后停止搜索
        Global.handlerDelayPost.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBarSearching.setVisibility(View.INVISIBLE);
                Global.mBluetoothAdapter.stopLeScan(mLeScanCallback);
                scanning = false;
            }
        }, 10000);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The image chosen in ImageCenterActivity is read back from fileEdit_4, so that activity
        // is expected to write its result to that file.
        if (requestCode == FOR_IMAGE) {
            if (resultCode == RESULT_OK) {
                bitmapMain = BitmapFactory.decodeFile(fileEdit_4.getAbsolutePath());

                //居中对齐
                Global.offset.x = (device.maxWidth - bitmapMain.getWidth()) / 2;//偏移量
                Global.offset.y = (device.maxHeight - bitmapMain.getHeight()) / 2;//偏移量
                imageViewMain.setImageBitmap(ImageUtil.getBitmapWithDimension(bitmapMain, Global.offset, new Size(device.maxWidth,device.maxHeight),
                        new Size(imageViewMain.getWidth(),imageViewMain.getHeight()),device.mmPerPixel,true));

                // A copy is saved into favoriteFolder under a name built from the hash code of a
                // fresh Object.
                ImageUtil.SaveBitmap(bitmapMain,favoriteFolder.getAbsolutePath()+"/"+new Object().hashCode()+".png");
            }
            else {
                Log.d(TAG, "这次没有选择图片");
            }
        }
        // Result of the Bluetooth enable prompt: on acceptance the search dialog is shown again,
        // and on refusal the activity finishes.
        if (requestCode == 0) {
            //蓝牙开启了就开始搜索，拒绝开启就退出
            if (resultCode == RESULT_OK) {
                ShowConnectDialog();
            }
            else {
                finish();
            }
        }
    }

    /**
     * Single click handler for the main buttons, chosen by view id.
     */
    public void button_onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonLoadPicture:
                // When a carving is not idle, the user must confirm. YES sends cmdIdle before
                // opening the image picker, so the device leaves its current job first.
                if (state != STATE.IDLE) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Please Note");
                    builder.setMessage("Carving is not finish, Start a new carving task?");
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Global.commandSender.Send(Command.cmdIdle);
                            //再打开想要进行的任务
                            Intent intent = new Intent(MainActivity.this, ImageCenterActivity.class);
                            MainActivity.this.startActivityForResult(intent, FOR_IMAGE);
                        }
                    });
                    builder.setNegativeButton("NO", null);
                    builder.show();
                } else {
                    Intent intent = new Intent(MainActivity.this, ImageCenterActivity.class);
                    MainActivity.this.startActivityForResult(intent, FOR_IMAGE);
                }
                break;
            case R.id.buttonPreview:
                // Preview needs both a loaded image and the IDLE state.
                if (bitmapMain == null) {
                    show("Please load image first");
                } else {
                    if (state != STATE.IDLE) {
                        show("Only device is at IDLE mode can PREVIEW use");
                    } else {
                        LayoutInflater inflater = LayoutInflater.from(this);
                        View vDialog = inflater.inflate(R.layout.activity_preview, null);

                        imageViewPreview = vDialog.findViewById(R.id.imageViewPreview);
                        final Button buttonStopPreview = vDialog.findViewById(R.id.buttonStopPreview);
                        // Dragging inside the preview moves Global.offset and sends new location
                        // commands while the dialog is open.
                        imageViewPreview.setOnTouchListener(new ImageViewOnTouchListener());
                        buttonStopPreview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Location command with mode 0 ends the preview at the current
                                // offset and size; the main view is then redrawn so it shows any
                                // offset the drag changed.
                                byte[] cmdStopPreview = Command.GenerateLocationCommand('P', 0, Global.offset.x, Global.offset.y, bitmapMain.getWidth(), bitmapMain.getHeight());
                                Global.commandSender.Send(cmdStopPreview);
                                imageViewMain.setImageBitmap(ImageUtil.getBitmapWithDimension(bitmapMain, Global.offset, new Size(device.maxWidth, device.maxHeight),
                                        new Size(imageViewMain.getWidth(), imageViewMain.getHeight()), device.mmPerPixel, true));
                                dialogPreview.dismiss();
                            }
                        });

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("Previewing...");
                        builder.setView(vDialog);
                        builder.setCancelable(false);
                        builder.create();

                        //延迟等待控件完成布局后再取宽高
                        Global.handlerDelayPost.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                imageViewPreview.setImageBitmap(ImageUtil.getBitmapWithDimension(bitmapMain, Global.offset, new Size(device.maxWidth, device.maxHeight),
                                        new Size(imageViewPreview.getWidth(), imageViewPreview.getHeight()), device.mmPerPixel, false));
                            }
                        }, 300);

                        dialogPreview = builder.show();

                        //发送预览位置命令
                        byte[] cmdStartPreview = Command.GenerateLocationCommand('P', 2, Global.offset.x, Global.offset.y, bitmapMain.getWidth(), bitmapMain.getHeight());
                        Global.commandSender.Send(cmdStartPreview);
                    }
                }

                break;
            case R.id.buttonSetting:
                //显示设置界面
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View vDialog = inflater.inflate(R.layout.dialog_setting, null);

                    final Button buttonCloseSetting = vDialog.findViewById(R.id.buttonCloseSetting);
                    final TextView textViewWeakLevel = vDialog.findViewById(R.id.textViewWeakLevel);
                    final TextView textViewTiltLevel = vDialog.findViewById(R.id.textViewTiltLevel);
                    final SeekBar seekBarWeakLevel = vDialog.findViewById(R.id.seekBarWeakLevel);
                    final SeekBar seekBarTiltLevel = vDialog.findViewById(R.id.seekBarTiltLevel);

                    // A local listener for the settings dialog, which shadows the activity field
                    // of the same name.
                    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (seekBar == seekBarWeakLevel) {
                                textViewWeakLevel.setText("Set laser weak level: " + seekBar.getProgress());
                                if (fromUser) {
                                    // setting refers to device.setting itself, so the change is
                                    // kept in the device model and the whole setting block is
                                    // sent. The cast to byte wraps values above 127; for example,
                                    // progress 200 becomes -56.
                                    Device.Setting setting = device.setting;
                                    setting.weakLevel = (byte) progress;
                                    byte[] cmdNewSettingCommand = Command.GenerateSettingCommand(setting);
                                    // Commands are sent only when fromUser is true, so the
                                    // setProgress calls below only refresh the label and do not
                                    // echo commands back to the device.
                                    delaySender.AddCommand(cmdNewSettingCommand);
                                }
                            }

                            if (seekBar == seekBarTiltLevel) {
                                if (fromUser) {
                                    Device.Setting setting = device.setting;
                                    setting.senseLevel = (byte) progress;
                                    byte[] cmdNewSettingCommand = Command.GenerateSettingCommand(setting);
                                    delaySender.AddCommand(cmdNewSettingCommand);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    };

                    buttonCloseSetting.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogSetting.dismiss();
                        }
                    });

                    seekBarWeakLevel.setOnSeekBarChangeListener(seekBarChangeListener);
                    seekBarTiltLevel.setOnSeekBarChangeListener(seekBarChangeListener);

                    // Seeds both bars from the last settings packet decoded into device.setting.
                    seekBarWeakLevel.setProgress(device.setting.weakLevel);
                    seekBarTiltLevel.setProgress(device.setting.senseLevel);

                    if (!device.supportAccSense) {
                        // Tilt sensitivity stays read-only when the descriptor reported no
                        // acceleration sensing.
                        seekBarTiltLevel.setEnabled(false);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Setting");
                    builder.setView(vDialog);
                    builder.setCancelable(true);
                    builder.create();
                    dialogSetting = builder.show();
                }
                break;
            case R.id.buttonStart:
                // The action depends on the button label that SetSTATE wrote. Pressing the button
                // does not change state; the device's next status packet does.
                if (buttonStart.getText().equals("START")) {
                    //暂停中则继续，空闲则开始传输图片
                    if (state == STATE.AT_PAUSE) {
                        // From pause, cmdResume asks the device to continue.
                        Global.commandSender.Send(Command.cmdResume);
                    } else if (state == STATE.IDLE) {
                        if (bitmapMain == null) {
                            show("Please load image first.");
                        } else {
                            // From idle with an image, starts the picture transfer. The device
                            // first answers whether it is free (packet type 4, sub 0x02), and only
                            // then does allowSend let data flow.
                            pictureSender.Launch(bitmapMain, 10240);
                            // A fresh generator from the same bitmap backs the progress redraws
                            // while this image is carving.
                            carvingImageGenerator = new CarvingImageGenerator(bitmapMain);
                        }
                    }
                } else if (buttonStart.getText().equals("PAUSE")) {
                    // The label PAUSE means the device is carving, so cmdPause is sent.
                    Global.commandSender.Send(Command.cmdPause);
                }

                break;
        }
    }
    //endregion

    //region 各种事件响应**************************************************************************************

    //设备扫描的回调指令
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BleDevice bleDevice = new BleDevice(device.getName(), device.getAddress(), rssi);

                    // Devices without a name are ignored. Each newly seen device rebuilds the
                    // whole string array and adapter from bleDeviceList.
                    if (device.getName() != null) {
                        if (!bleDeviceList.contains(bleDevice)) {
                            bleDeviceList.add(bleDevice);
                            String[] items = new String[bleDeviceList.size()];
                            for (int i = 0; i < bleDeviceList.size(); i++) {
                                items[i] = bleDeviceList.get(i).getDeviceName() + "   @" + bleDeviceList.get(i).getDeviceMacAddress();
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1, items);
                            listViewDevice.setAdapter(adapter);

                            // Only a device with the default name is auto-connected, and only from
                            // disconnected. Setting connecting at once stops a later result for
                            // the same name from starting a second connection.
                            if (device.getName().equals("Laser Carver")) {
                                //如果找到名字为Laser Carver的设备，则将该设备作为默认连接设备
                                if (connectionState == ConnectionState.disConnected) {
                                    connectionState = ConnectionState.connecting;
                                    // The scan is stopped before connecting, and the connect runs
                                    // after a 200 ms delay.
                                    Global.mBluetoothAdapter.stopLeScan(mLeScanCallback);

                                    Global.handlerDelayPost.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            BluetoothDevice deviceClient = Global.mBluetoothAdapter.getRemoteDevice(device.getAddress());
                                            if (deviceClient != null) {
                                                dialogConnection.setTitle("Connecting...");
                                                // autoConnect false asks for a direct connection
                                                // attempt; the GATT object is stored in Global for
                                                // the later setup steps and for closeBleConnection.
                                                Global.mBluetoothGatt = deviceClient.connectGatt(MainActivity.this, false, mGattCallback);
                                            }
                                            //开启一个超时检测的任务
                                            Global.handlerDelayPost.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (connectionState != ConnectionState.connected) {
                                                        closeBleConnection();
                                                        dialogConnection.dismiss();
                                                        show("Connection failed!");
                                                        ShowConnectDialog();
                                                    }
                                                }
                                            }, 4000);
                                        }
                                    }, 200);
                                }
                            }
                            // For the second recognised name, the app waits 3000 ms. If nothing
                            // has connected by then, it offers to download a different app from a
                            // fixed address rather than one from remoteConfig.
                            if (device.getName().equals("Laser_Carver")) {
                                Log.d(TAG, "递交了一个下载旧软件的任务");
                                //旧版本识别装置
                                Global.handlerDelayPost.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (connectionState == ConnectionState.disConnected) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                            builder.setTitle("Not supported device");
                                            builder.setMessage("This app is not support your device. download right app?");
                                            builder.setNegativeButton(android.R.string.cancel, null);// 点击利用系统默认的关闭对话框
                                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    //下载指定的APK并且弹出安装页面
                                                    final String targetFilePath = getCacheDir()+"/neje V1.3.apk";
                                                    Runnable runable = new Runnable() {
                                                        @Override
                                                        public void run() {
                                                             runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    File file = new File(targetFilePath);
                                                                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                                                                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                    if (Build.VERSION.SDK_INT>=24) {
                                                                        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                        Uri contentUri = FileProvider.getUriForFile(MainActivity.this, "com.jalmeno.Main.fileProvider", file);
                                                                        installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                                                                    }
                                                                    else {
                                                                        installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                                                    }
                                                                    MainActivity.this.startActivity(installIntent);//启动安装页面
                                                                    finish();
                                                                }
                                                            });
                                                        }
                                                    };

                                                    String targetUrl = "http://laser-vendor.example/download/20190410/carver_android_app.apk";
                                                    WebUtil.DownloadFile(MainActivity.this,targetUrl,targetFilePath,runable);
                                                }
                                            });
                                            builder.show();
                                        }
                                    }
                                },3000);
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Receive buffer of unsigned byte values that carries partial packets across notifications; it
     * is touched only in onCharacteristicChanged and GetNextCmd.
     */
    ArrayList<Integer> bleDataList = new ArrayList<Integer>();
    /**
     * Each GATT callback schedules the next setup step after a 200 ms delay: connected, then
     * discoverServices; services found, then the descriptor write; descriptor written, then
     * requestMtu; MTU set, then cmdVerify.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // Any non-success status closes the link and returns to the search dialog. The search
            // dialog is rebuilt on the UI thread.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                //当出现ERROR时
                closeBleConnection();
                if (dialogConnection.isShowing()) {
                    dialogConnection.dismiss();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShowConnectDialog();
                    }
                });
                Log.e(TAG,"！！！！！！在连接状态改变的回调里面发现了状态不是成功的状况，状态码："+status);
                return;
            }

            // A disconnect with success status is only logged here; recovery comes from the verify
            // and connect timeouts.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "连接成功！");
                Global.handlerDelayPost.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialogConnection.setTitle("Find Services...");
                        Global.mBluetoothGatt.discoverServices();
                    }
                }, 200);
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "连接断开！");
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> serviceList = gatt.getServices();
                for (BluetoothGattService service : serviceList) {
                    List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();

                    for (BluetoothGattCharacteristic characteristic : characteristicList) {

                        // Characteristics are matched by the first eight hex digits of the UUID.
                        // UUID.toString gives lowercase, for example "0000ffe9-…", and toUpperCase
                        // makes it comparable to the constants.
                        if (characteristic.getUuid().toString().substring(0, 8).toUpperCase().equals("0000FFE9")) {
                            Global.TxCharacteristic = characteristic;
                            Log.d(TAG, "取到目标--TX--UUID:" + Global.TxCharacteristic.getUuid());

                            //确认TX_UUID后实例化TX发送器
                            Global.commandSender = new CommandSender(Global.handlerDelayPost, VirtualDebug, Global.TxCharacteristic, Global.mBluetoothGatt);
                            delaySender = new DelaySender(Global.commandSender);
                        }

                        // The RX characteristic carries the device's notifications; finding it
                        // starts the descriptor step of the chain.
                        if (characteristic.getUuid().toString().substring(0, 8).toUpperCase().equals("0000FFEA")) {
                            Global.RxCharacteristic = characteristic;
                            Log.d(TAG, "取到目标--RX--UUID:" + Global.RxCharacteristic.getUuid());

                            //一旦确认RX_UUID然后启动第一条指令：开启监听
                            Global.handlerDelayPost.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    List<BluetoothGattDescriptor> descriptorList = Global.RxCharacteristic.getDescriptors();
                                    for (BluetoothGattDescriptor descriptor : descriptorList) {
                                        dialogConnection.setTitle("Write Descriptor...");
                                        Log.d(TAG, "我准备写descriptor：" + descriptor.getUuid());
                                        /* write告诉手机，要监听设备了*/
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        Global.mBluetoothGatt.writeDescriptor(descriptor);
                                        boolean status = Global.mBluetoothGatt.setCharacteristicNotification(Global.RxCharacteristic, true);
                                        Log.d(TAG, "监听目标RX状态:" + status);
                                    }
                                }
                            }, 200);

                        }
                    }
                }
            } else {
                show("ERROR at find service");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            // A successful descriptor write moves on to the MTU request. requestMtu is called once
            // for each RX descriptor in the loop.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Global.handlerDelayPost.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        List<BluetoothGattDescriptor> descriptorList = Global.RxCharacteristic.getDescriptors();
                        for (BluetoothGattDescriptor descriptor : descriptorList) {
                            dialogConnection.setTitle("Set MTU...");
                            Log.d(TAG, "准备设置目标MTU：" + Global.MTU);
                            // Global.MTU here is the size asked for; onMtuChanged overwrites it
                            // with the negotiated value.
                            Global.mBluetoothGatt.requestMtu(Global.MTU);
                        }
                    }
                }, 200);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The granted MTU may be smaller than the one requested, and later senders read it
                // from Global.MTU.
                Global.MTU = mtu;
                Log.d(TAG, "MTU回调：" + mtu);

                Global.handlerDelayPost.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        List<BluetoothGattDescriptor> descriptorList = Global.RxCharacteristic.getDescriptors();
                        for (BluetoothGattDescriptor descriptor : descriptorList) {
                            dialogConnection.setTitle("Verify...");

                            // cmdVerify is sent once per RX descriptor. The device's descriptor
                            // packet, handled in Decode case 1, finishes the connection.
                            Global.commandSender.Send(Command.cmdVerify);
                            //开启一个验证任务
                        }
                    }
                }, 200);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Every completed write advances the picture transfer while allowSend is set, so
            // picture data goes out one write at a time, paced by write completions.
            if (pictureSender.allowSend) {
                pictureSender.Next();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();

            // Java bytes are signed; masking with 0xFF stores 0..255. For example, byte -1 becomes
            // 255, which the frame checks compare against 0xFF.
            for (int i=0;i<data.length;i++){
                //转成无符号值存入缓冲区
                bleDataList.add(data[i] & 0x000000FF);
            }

            ArrayList<Integer> currentCmd = new ArrayList<>();
            // One notification may hold several packets or only part of one, so frames are pulled
            // out until none is complete.
            while (GetNextCmd(bleDataList, currentCmd)) {
                Decode(currentCmd);
            }
        }

        // A frame is 0xFF, 0xAA, a length byte giving the whole frame size, then data ending in
        // 0x55 at index length-1. For example, buffer [0x12, 0xFF, 0xAA, 0x05, 0x01, 0x55] loses
        // 0x12, has length 5 with 0x55 at index 4, and yields those five bytes.
        boolean GetNextCmd(ArrayList<Integer> bufList, ArrayList<Integer> currentCmd) {
            //返回false说明没有完整的指令可以取出
            if (bufList.contains(0xFF)) {
                // Bytes before the first 0xFF cannot start a frame and are discarded.
                for (;bufList.size() > 0;) {
                    if (bufList.get(0) == 0xFF) {
                        break;
                    }
                    bufList.remove(0);
                }

                if (bufList.size() < 3) {
                    //容量如果不够三个字节
                    return false;
                }
                // On a bad second byte, only the leading 0xFF is dropped, so the next call resyncs
                // on a later 0xFF. This call returns false, and any frame left waits for the next
                // notification.
                if (bufList.get(1) != 0xAA) {
                    Log.e(TAG, "指令头校验失败,本指令的内容是："+bufList);
                    bufList.remove(0);
                    return false;
                }

                // If the declared length is more than what is buffered, the bytes are kept until
                // more notifications arrive.
                if (bufList.size() < bufList.get(2)) {
                    //容量连整个内容都装不下
                    return false;
                }

                // The length-0 check stops the tail lookup at index -1. A bad tail drops one byte
                // and resyncs in the same way as a bad header.
                if (bufList.get(2) == 0 || bufList.get(bufList.get(2) - 1) != 0x55) {
                    //第三个字节是整条指令的长度，尾字节下标为长度减一
                    Log.e(TAG, "指令尾校验失败,本指令的内容是："+bufList);
                    bufList.remove(0);
                    return false;
                }

                //是完整的指令就取出来并返回true
                currentCmd.clear();
                int p = bufList.get(2);
                // Moves exactly length bytes from the front of the buffer into currentCmd, leaving
                // any following frame in place.
                while (p > 0) {
                    currentCmd.add(bufList.get(0));
                    bufList.remove(0);
                    p--;
                }

                return true;
            } else {
                //缓冲区里没有指令头
                return false;
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.d(TAG, "RSSI:" + rssi);
        }
    };



    /**
     * Turns a drag on the preview image into a new Global.offset, measured from where the touch
     * started, and sends each position to the device.
     */
    private final class ImageViewOnTouchListener implements View.OnTouchListener {
        Point startOffset = new Point();
        PointF startPoint = new PointF();
        Matrix matrix = new Matrix();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    Log.d(TAG, "按下屏幕在：X:" + event.getX() + "Y:" + event.getY());
                    // The touch start and the offset at touch-down are kept so each move is
                    // applied relative to them rather than added step by step.
                    startPoint.set(event.getX(), event.getY());
                    startOffset.set(Global.offset.x, Global.offset.y);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    Log.d(TAG, "~~~~~~~~~~~~~多点触控~~~~~~~~~~~~~~");
                    break;
                case MotionEvent.ACTION_MOVE:
                    //偏移量相对的移动
                    Global.offset.x = (int) (startOffset.x + (event.getX() - startPoint.x) * ((float) (device.maxWidth + 50) / imageViewPreview.getWidth()));
                    Global.offset.y = (int) (startOffset.y + (event.getY() - startPoint.y) * ((float) (device.maxWidth + 50) / imageViewPreview.getHeight()));

                    // The offset is clamped to the range 0 to (max minus image size) on each axis.
                    // The upper clamp runs last, so it decides when both apply.
                    if (Global.offset.x < 0) {
                        Global.offset.x = 0;
                    }
                    if (Global.offset.y < 0) {
                        Global.offset.y = 0;
                    }
                    if (Global.offset.x + bitmapMain.getWidth() > device.maxWidth) {
                        Global.offset.x = device.maxWidth - bitmapMain.getWidth();
                    }
                    if (Global.offset.y + bitmapMain.getHeight() > device.maxHeight) {
                        Global.offset.y = device.maxHeight - bitmapMain.getHeight();
                    }

                    byte[] cmdNewLocation = Command.GenerateLocationCommand('P', 2, Global.offset.x, Global.offset.y, bitmapMain.getWidth(),bitmapMain.getHeight());
                    // Moves go through delaySender rather than straight to the sender, since a
                    // drag produces many move events.
                    delaySender.AddCommand(cmdNewLocation);

                    imageViewPreview.setImageBitmap(ImageUtil.getBitmapWithDimension(bitmapMain,Global.offset,new Size(device.maxWidth,device.maxHeight),
                            new Size(imageViewPreview.getWidth(),imageViewPreview.getHeight()),device.mmPerPixel,false));

                    break;
                case MotionEvent.ACTION_UP:
                    Log.d(TAG, "~~~~~~~~~~~~~离开屏幕~~~~~~~~~~~~~~");
                    Log.d(TAG, "偏移X： " + (event.getX() - startPoint.x) + "偏移Y： " + (event.getY() - startPoint.y));
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    Log.d(TAG, "~~~~~~~~~~~~~离开屏幕~~~~~~~~~~~~~~");
                    break;
            }
            imageViewMain.setImageMatrix(matrix);
            // Returning true keeps this view receiving the MOVE and UP events that follow
            // ACTION_DOWN.
            return true;
        }
    }
    //endregion


    void Decode(ArrayList<Integer> cmd) {
        //最原始接收到的蓝牙数据
        final Integer[] data = cmd.toArray(new Integer[cmd.size()]);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // device == null 时只处理设备描述符
                if (device == null) {
                    // Until a device descriptor has built `device`, every other packet type is
                    // dropped, since their handlers dereference it.
                    if (data[3] != 0x01) {
                        return;
                    }
                }
                switch (data[3]) {
                    case 1:
                        Log.d(TAG, "收到设备描述符");

                        dialogConnection.setTitle("SUCCESS!");
                        // Resetting to null means an unknown model code leaves `device` null. That
                        // path shows "Not Support" and keeps the state at connecting, so the 4000
                        // ms timeout then closes the link.
                        device = null;
                        // Model is chosen from the code in data[5], and only when data[6] is 1;
                        // each code maps to one Device.MODEL value.
                        if (data[5] == 0x15 && data[6] == 1)
                            device = new Device(Device.MODEL.BLE_2019);
                        if (data[5] == 0x17 && data[6] == 1)
                            device = new Device(Device.MODEL.MASTER_2);
                        if (data[5] == 0x18 && data[6] == 1)
                            device = new Device(Device.MODEL.MASTER_2_Plus);
                        if (data[5] == 0x19 && data[6] == 1)
                            device = new Device(Device.MODEL.MASTER_2_Max);
                        if (data[5] == 0x1A && data[6] == 1)
                            device = new Device(Device.MODEL.MASTER_2_mini);
                        if(data[5] == 0x1B && data[6] == 1)
                            device = new Device(Device.MODEL.Master_2S);
                        if(data[5] == 0x1C && data[6] == 1)
                            device = new Device(Device.MODEL.Master_2S_Plus);
                        if(data[5] == 0x1D &&data[6] == 1)
                            device = new Device(Device.MODEL.Master_2S_Max);
                        if(data[5] == 0x1E &&data[6] == 1)
                            device = new Device(Device.MODEL.Master_2S_Mix);

                        if (device == null) {
                            showLong("Device not support\r\nPlease upgrade your app");
                            dialogConnection.setTitle("Not Support!");
                            return;
                        }

                        dialogConnection.dismiss();

                        // The only place that marks the link as connected; the reverify and
                        // connect timeouts both check for this value.
                        connectionState = ConnectionState.connected;
                        device.firmwareVersion = data[7];
                        // Two-byte fields are big-endian. For example, data[8]=0x01 and
                        // data[9]=0xF4 give maxWidth 500.
                        device.maxWidth = (data[8] << 8) | data[9];
                        device.maxHeight = (data[10] << 8) | data[11];
                        device.maxStepX = (data[12] << 8) | data[13];
                        device.maxStepY = (data[14] << 8) | data[15];
                        // Scales are sent in thousandths of a millimetre, so a value of 75 gives
                        // 0.075 mm per pixel.
                        device.mmPerPixel = data[16] / 1000f;
                        device.mmPerStep = data[17] / 1000f;
                        // roomSize is a four-byte big-endian value built from data[18] to
                        // data[21].
                        device.roomSize = (data[18] << 24) | (data[19] << 16) | (data[20] << 8) | (data[21]);

                        // Each feature byte is 'Y' or 'N'; any other value leaves that flag at
                        // whatever the new Device holds.
                        if (data[26] == 'Y')
                            device.supportHeartBeat = true;
                        if (data[26] == 'N')
                            device.supportHeartBeat = false;
                        if (data[27] == 'Y')
                            device.supportCNC = true;
                        if (data[27] == 'N')
                            device.supportCNC = false;
                        if (data[28] == 'Y')
                            device.supportBattery = true;
                        if (data[28] == 'N')
                            device.supportBattery = false;
                        if (data[29] == 'Y')
                            device.supportLaserTempMeasure = true;
                        if (data[29] == 'N')
                            device.supportLaserTempMeasure = false;
                        if (data[30] == 'Y')
                            device.supportLaserPwm = true;
                        if (data[30] == 'N')
                            device.supportLaserPwm = false;
                        if (data[31] == 'Y')
                            device.supportAccSense = true;
                        if (data[31] == 'N')
                            device.supportAccSense = false;
                        if (data[32] == 'Y')
                            device.supportWeakLevelAdjust = true;
                        if (data[32] == 'N')
                            device.supportWeakLevelAdjust = false;
                        if (data[33] == 'Y')
                            device.supportFastSlowModeSwitch = true;
                        if (data[33] == 'N')
                            device.supportFastSlowModeSwitch = false;

                        // Fields are read only when the packet version says they exist, so shorter
                        // older packets are not indexed past their end.
                        if (data[4] >= 2) {
                            //only if packet version >= 2
                            if (data[34] == 'Y')
                                device.supportPreviewSpeedAdjust = true;
                            else
                                device.supportPreviewSpeedAdjust = false;

                        }

                        if (data[4] >= 3){
                            device.liteVersion = data[35];
                            device.pcbVersion = data[36];
                        }


                        // Controls for features the device lacks are hidden with GONE, which also
                        // removes their layout space.
                        seekBarPWM.setVisibility(device.supportLaserPwm?View.VISIBLE:View.GONE);
                        textViewPWM.setVisibility(device.supportLaserPwm?View.VISIBLE:View.GONE);
                        textViewBattery.setVisibility(device.supportBattery?View.VISIBLE:View.GONE);
                        textViewBatteryTemp.setVisibility(device.supportBattery?View.VISIBLE:View.GONE);
                        textViewTemperature.setVisibility(device.supportLaserTempMeasure?View.VISIBLE:View.GONE);

                        break;
                    // Heartbeat reply carrying laser temperature in data[5], battery percent in
                    // data[6] and battery temperature in data[9]; each value is shown only if the
                    // descriptor flagged support.
                    case 11:
                        //心跳回复：激光温度与电池信息
                        if (device.supportLaserTempMeasure) {
                            textViewTemperature.setText("Laser:" + String.valueOf(data[5]) + "°C");
                        }
                        if (device.supportBattery) {
                            textViewBattery.setText("Battery:" + String.valueOf(data[6]) + "%");
                            textViewBatteryTemp.setText("Battery:" + String.valueOf(data[9]) + "°C");
                        }
                        break;
                    // Event packet: data[5] picks the event and data[6] its on or off state.
                    case 12:
                        //各种Event事件
                        if (data[5] == 1) {
                            show("Work Done!");
                        }
                        if (data[5] == 3) {
                            if (data[6] == 1) {
                                // Any tilt dialog already open is closed first, so at most one is
                                // shown.
                                if (dialogTiltError != null && dialogTiltError.isShowing()) {
                                    dialogTiltError.dismiss();
                                }
                                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                                View vDialog = inflater.inflate(R.layout.dialog_tilt_triggered, null);

                                Button buttonTiltError = vDialog.findViewById(R.id.buttonTiltErrorOk);
                                final SeekBar seekBarTiltLevel = vDialog.findViewById(R.id.seekBarTiltLevel_tiltError);
                                buttonTiltError.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        //关闭对话框
                                        dialogTiltError.dismiss();

                                        // OK writes the chosen sensitivity into device.setting and
                                        // sends the full setting block before the tilt reset
                                        // command, so the device resumes with the new level.
                                        Device.Setting setting = device.setting;
                                        setting.senseLevel = (byte) seekBarTiltLevel.getProgress();
                                        byte[] cmdNewSettingCommand = Command.GenerateSettingCommand(setting);
                                        Global.commandSender.Send(cmdNewSettingCommand);

                                        Global.commandSender.Send(Command.cmdResetTiltError);
                                    }
                                });

                                seekBarTiltLevel.setProgress(device.setting.senseLevel);
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle("Tilt protection triggered ");
                                builder.setView(vDialog);
                                builder.setCancelable(false);
                                builder.create();
                                dialogTiltError = builder.show();
                            }
                            if (data[6] == 0) {
                                if (dialogTiltError != null &&dialogTiltError.isShowing()) {
                                    dialogTiltError.dismiss();
                                }
                            }
                        }
                        // Motor reset shows a blocking dialog while data[6] is 1; its only button
                        // ends the activity.
                        if (data[5] == 4) {
                            if (data[6] == 1) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle("Please Wait...");
                                builder.setMessage("Motor is resetting, Please wait...");
                                builder.setCancelable(false);
                                builder.setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish(); //直接退出程序
                                    }
                                });
                                dialogMotorReset = builder.show();
                            }
                            if (data[6] == 0) {
                                // The end-of-reset packet closes that dialog after 300 ms.
                                Global.handlerDelayPost.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialogMotorReset != null && dialogMotorReset.isShowing()) {
                                            dialogMotorReset.dismiss();
                                        }
                                    }
                                }, 300);
                            }
                        }
                        if (data[5] == 5 && data[6] == 0) {
                            Log.d("TAG", "设备已关机!");
                        }
                        break;
                    // Settings packet: the device's current values overwrite device.setting.
                    // byteValue keeps the low eight bits as a signed byte, so 200 is stored as
                    // -56.
                    case 3:
                        Log.d(TAG, "收到设置描述符");
                        device.setting.carvingTime = data[5].byteValue();
                        device.setting.pwmValue = data[6].byteValue();
                        device.setting.weakLevel = data[7].byteValue();
                        device.setting.senseLevel = data[8].byteValue();
                        device.setting.fastMode = data[9].byteValue();

                        // While delaySender is running, the seek bars keep the user's value
                        // instead of jumping back to what the device reports.
                        if(!delaySender.running) {
                            seekBarPWM.setProgress(device.setting.pwmValue);
                        }
                        if(!delaySender.running) {
                            seekBarCarvingTime.setProgress(device.setting.carvingTime);
                        }
                        break;
                    // Status packet: sub-type 1 reports work state. 0 is idle, 2 is pause, and
                    // 0x47 and 0x50 are both carving; 0x50 also carries the image position and
                    // size.
                    case 2:
                        //状态描述符更新回调
                        Log.d("DEBUG-IMAGE", "收到状态描述符");
                        if (data[5] == 1) {
                            if (data[6] == 0) {
                                SetSTATE(STATE.IDLE);
                            }
                            if (data[6] == 2) {
                                SetSTATE(STATE.AT_PAUSE);
                            }
                            if (data[6] == 0x50) {
                                SetSTATE(STATE.CARVING);
                                // Four big-endian two-byte fields give the image position and size
                                // as the device holds them.
                                int px = (data[7] << 8) | data[8];
                                int py = (data[9] << 8) | data[10];
                                int width = (data[11] << 8) | data[12];
                                int height = (data[13] << 8) | data[14];

                                //设备给出的宽度可能与bitmapMain相同，或已按8像素对齐扩充
                                if (bitmapMain == null) {
                                    //当前没有图像
                                    bitmapMain = ImageUtil.CreateBlankBitmap(width, height);//图像直接替换
                                    Global.offset = new Point(px, py);
                                    Log.d("DEBUG-IMAGE", "现在没图像 创建了一张和设备内部图像一样大小的图像");
                                    //刷新显示
                                    imageViewMain.setImageBitmap(ImageUtil.getBitmapWithDimension(bitmapMain,Global.offset,new Size(device.maxWidth,device.maxHeight),
                                            new Size(imageViewMain.getWidth(),imageViewMain.getHeight()),device.mmPerPixel,true));

                                    //重新生成雕刻预览图
                                    carvingImageGenerator = new CarvingImageGenerator(bitmapMain);
                                } else {
                                    // The device may pad the width up to a multiple of 8 with the
                                    // formula (w/8+1)*8. For example, a bitmap 301 wide matches a
                                    // reported 304; one 296 wide matches 296 directly, since the
                                    // formula would give 304.
                                    if (px == Global.offset.x &&
                                            py == Global.offset.y &&
                                            (width == bitmapMain.getWidth() || width == (bitmapMain.getWidth()/8 +1) * 8) &&
                                            height == bitmapMain.getHeight()) {
                                        //正好是现在显示的图像
                                        Log.d("DEBUG-IMAGE", "取到设备的内部图像 和现在显示的一样 ");
                                    } else {
                                        //现有图像与设备内部图像不相符
                                        bitmapMain = ImageUtil.CreateBlankBitmap(width, height);//图像直接替换
                                        Global.offset = new Point(px, py);
                                        Log.d(TAG,"现有图像与设备内部图像不相符   重新创建图像");
                                        //刷新显示
                                        imageViewMain.setImageBitmap(ImageUtil.getBitmapWithDimension(bitmapMain,Global.offset,new Size(device.maxWidth,device.maxHeight),
                                                new Size(imageViewMain.getWidth(),imageViewMain.getHeight()),device.mmPerPixel,true));

                                        //重新生成雕刻预览图
                                        carvingImageGenerator = new CarvingImageGenerator(bitmapMain);
                                    }
                                }
                            }
                            if (data[6] == 0x47) {
                                SetSTATE(STATE.CARVING);
                            }

                        }


                        if (data[5] == 2) {
                            //电源状态更新
                            Log.e(TAG,"收到设备电源状态更新，但是没有相关逻辑...");
                        }
                        break;
                    // Progress packet with sub-type 0x25. Version 1 and later carry percent and
                    // remaining seconds; version 2 and later add the current x/y position.
                    case 13:
                        //工作进度描述符更新回调
                        if (data[5] == 0x25) {
                            //将进度条属性都刷新一下
                            if (data[4] >= 1) {
                                progressBarCarvingProgress.setProgress(data[6]);
                                // Remaining time is a big-endian count of seconds. For example,
                                // bytes 0x01 and 0x2C give 300, shown as 05 : 00.
                                int timeRest = (data[7] << 8) | data[8];
                                int timeMinute = (timeRest/60);
                                int timeSecond = timeRest % 60;
                                textViewTimeCost.setText(String.format("Time  %02d : %02d",timeMinute,timeSecond));
                            }
                            if (data[4] >= 2) {
                                int x = (data[9] << 8 ) | (data[10]);
                                int y = (data[11] << 8) | (data[12]);

                                // A position of (0,0) skips the redraw, as does having no
                                // generator.
                                if (carvingImageGenerator != null && (x != 0 || y != 0) ) {
                                    Bitmap bitmapNew = carvingImageGenerator.getImage(x, y);
                                    //刷新显示
                                    imageViewMain.setImageBitmap(ImageUtil.getBitmapWithDimension(bitmapNew,Global.offset,new Size(device.maxWidth,device.maxHeight),
                                            new Size(imageViewMain.getWidth(),imageViewMain.getHeight()),device.mmPerPixel,true));
                                }
                            }

                        }
                        break;
                    case 4:
                        //图传事件更新回调

                        // 传输图片请求的回复，设备告知是否空闲
                        if (data[5] == 0x02) {
                            if (data[6] == 1) {
                                //可以传输图像，开始传图
                                pictureSender.allowSend = true;
                                pictureSender.Next();
                            } else {
                                //不能传图
                                pictureSender.Dismiss();
                                showLong("device is busy, please try again later.");
                            }
                        }


                        // 传输结束的回复
                        if (data[5] == 0x04) {
                            pictureSender.Dismiss();
                            if (data[6] == 1) {
                                show("SUCCESS!");
                            }
                            if (data[6] == 0) {
                                show("Failed, please try again.");
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Tears down the link. The state is set to disconnected first, so pending timeouts and the
     * heartbeat see the link as gone.
     */
    void closeBleConnection() {
        connectionState = ConnectionState.disConnected;
        // An active picture transfer is dismissed before the GATT object it writes through is
        // closed.
        if (pictureSender.working) {
            pictureSender.Dismiss();
        }

        if (Global.mBluetoothGatt != null) {
            //手机主动关闭连接
            if (Global.RxCharacteristic != null) {
                List<BluetoothGattDescriptor> mDescriptors = Global.RxCharacteristic.getDescriptors();
                for (BluetoothGattDescriptor descriptor : mDescriptors) {
                    Log.d(TAG, "写descriptor来取消监听" + descriptor.getUuid());
                    // Notifications are turned off on both the peripheral (descriptor write) and
                    // the phone side before disconnecting.
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    Global.mBluetoothGatt.writeDescriptor(descriptor);
                }

                Global.mBluetoothGatt.setCharacteristicNotification(Global.RxCharacteristic, false);
            }

            // disconnect drops the link and close releases the GATT client. Both are needed so a
            // later connectGatt starts from a fresh object.
            Global.mBluetoothGatt.disconnect();
            Global.mBluetoothGatt.close();
        }

        if (Global.mBluetoothAdapter != null) {
            //停止BLE扫描
            Global.mBluetoothAdapter.stopLeScan(mLeScanCallback);

            if (Global.mBluetoothAdapter.isDiscovering()) {
                //停止经典蓝牙扫描
                Global.mBluetoothAdapter.cancelDiscovery();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "软件准备关闭");
        // In virtual mode there is no link to close, and the process keeps running.
        if (VirtualDebug) {
            return;
        }
        //防止有蓝牙一直连着
        closeBleConnection();
        if (dialogConnection != null && dialogConnection.isShowing()) {
            dialogConnection.dismiss();
        }

        //结束进程
        System.exit(0);
    }



    /**
     * Listener for the main carving-time and laser-power bars. User moves change device.setting
     * and queue the full setting block on delaySender.
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.d(TAG, "进度改变: " + progress + "  fromUser:" + fromUser);
            if (seekBar == seekBarCarvingTime) {
                // Carving time is shown in milliseconds and, like the other settings, is cast to a
                // byte before sending.
                textViewCarvingTime.setText("Carving Time: " + progress + "mS");
                if (fromUser) {
                    Device.Setting setting = device.setting;
                    setting.carvingTime = (byte) progress;
                    byte[] cmdNewSettingCommand = Command.GenerateSettingCommand(setting);
                    delaySender.AddCommand(cmdNewSettingCommand);
                }
            }
            if (seekBar == seekBarPWM) {
                // Power cannot go below 1. Setting it back to 1 calls this listener again with
                // fromUser false, which updates the label without sending a command.
                if (progress < 1) {
                    seekBarPWM.setProgress(1);
                } else {
                    textViewPWM.setText("Laser Power: " + progress + "%");
                    if (fromUser) {
                        Device.Setting setting = device.setting;
                        setting.pwmValue = (byte) progress;
                        byte[] cmdNewSettingCommand = Command.GenerateSettingCommand(setting);
                        delaySender.AddCommand(cmdNewSettingCommand);
                    }
                }
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };



}
