/*
 * Reads the cached config rather than fetching a remote one, so the boot decision uses whatever
 * was last saved or loaded.
 */
package com.example.kiosklauncher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.kiosklauncher.config.AppConfigRepository

/**
 * Opens the kiosk screen after the device boots when `bootAutoLaunch` is on.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED &&
            AppConfigRepository(context).loadCachedConfig().bootAutoLaunch
        ) {
            // A receiver's context is not an activity, so starting one needs
            // FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
