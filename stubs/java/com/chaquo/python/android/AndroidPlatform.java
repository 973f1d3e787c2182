/*
 * Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform (see ../Python.java). Jython
 * carries its own standard library, so there is nothing to extract from the APK's assets.
 */
package com.chaquo.python.android;

import android.content.Context;
import com.chaquo.python.Python;

public class AndroidPlatform extends Python.Platform {
    public AndroidPlatform(Context context) {
    }
}
