/*
 * Turns the app into a locked kiosk through the device policy and activity managers, using this
 * package's device admin receiver. The restriction methods act only when the app is both device
 * owner and an active admin, and otherwise return quietly. Failures are logged, not thrown.
 * applyKioskPolicies puts this package on the lock task list, which isLockTaskPermitted checks, so
 * it must run before startLockTaskIfAllowed can enter lock task mode.
 */
package com.example.kiosklauncher.kiosk

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.kiosklauncher.admin.KioskDeviceAdminReceiver

class KioskPolicyController(private val context: Context) {
    private val appContext = context.applicationContext
    private val adminComponent = ComponentName(appContext, KioskDeviceAdminReceiver::class.java)
    private val devicePolicyManager =
        ContextCompat.getSystemService(appContext, DevicePolicyManager::class.java)

    /**
     * A missing policy manager gives null, and comparing with true turns that into false; the two
     * checks below work the same way.
     */
    fun isAdminActive(): Boolean = devicePolicyManager?.isAdminActive(adminComponent) == true

    fun isDeviceOwner(): Boolean = devicePolicyManager?.isDeviceOwnerApp(appContext.packageName) == true

    fun isLockTaskPermitted(): Boolean =
        devicePolicyManager?.isLockTaskPermitted(appContext.packageName) == true

    fun applyKioskPolicies() {
        if (!isDeviceOwner() || !isAdminActive()) {
            return
        }

        // One block covers all four calls, so if one throws, the ones after it are skipped.
        runCatching {
            devicePolicyManager?.setLockTaskPackages(adminComponent, arrayOf(appContext.packageName))
            // Zero turns off every lock task system UI feature, leaving no home, overview,
            // notification or global action access.
            devicePolicyManager?.setLockTaskFeatures(adminComponent, 0)
            devicePolicyManager?.setStatusBarDisabled(adminComponent, true)
            devicePolicyManager?.setKeyguardDisabled(adminComponent, true)
        }.onFailure { error ->
            Log.w(TAG, "Failed to apply kiosk policies", error)
        }
    }

    fun clearTransientRestrictions() {
        if (!isDeviceOwner() || !isAdminActive()) {
            return
        }

        runCatching {
            // Only the status bar is restored; the keyguard stays disabled and the lock task list
            // is kept.
            devicePolicyManager?.setStatusBarDisabled(adminComponent, false)
        }.onFailure { error ->
            Log.w(TAG, "Failed to clear transient kiosk restrictions", error)
        }
    }

    fun startLockTaskIfAllowed(activity: Activity) {
        if (!isLockTaskPermitted()) {
            return
        }

        val activityManager = activity.getSystemService(ActivityManager::class.java)
        // Lock task is started only when no lock task mode is active.
        if (activityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
            runCatching { activity.startLockTask() }
                .onFailure { error -> Log.w(TAG, "Unable to start lock task mode", error) }
        }
    }

    fun stopLockTaskIfRunning(activity: Activity) {
        val activityManager = activity.getSystemService(ActivityManager::class.java)
        // Unlike starting, stopping does not check device owner or lock task permission.
        if (activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
            runCatching { activity.stopLockTask() }
                .onFailure { error -> Log.w(TAG, "Unable to stop lock task mode", error) }
        }
    }

    companion object {
        private const val TAG = "KioskPolicyController"
    }
}
