package com.jalmeno.Main.activity;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application. It keeps the addresses of the vendor's net images, fetched at start.
 */
public class MyApplication extends Application {
    public static List<String> netImageList = new ArrayList<>();
}
