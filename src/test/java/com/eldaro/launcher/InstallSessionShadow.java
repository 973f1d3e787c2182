package com.eldaro.launcher;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Host support: Robolectric answers a committed install session at once, without the status
 * extras that Android puts in its answer. Here the commit only keeps the session's status
 * receiver; a test answers through it as Android would. Registered in robolectric.properties.
 */
@Implements(PackageInstaller.Session.class)
public class InstallSessionShadow extends ShadowPackageInstaller.ShadowSession {
    static IntentSender statusReceiver;

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        InstallSessionShadow.statusReceiver = statusReceiver;
    }
}
