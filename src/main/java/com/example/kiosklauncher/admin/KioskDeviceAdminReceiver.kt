package com.example.kiosklauncher.admin

import android.app.admin.DeviceAdminReceiver

/**
 * The device admin that KioskPolicyController names; it becomes device owner through
 * `dpm set-device-owner` and needs no callbacks of its own.
 */
class KioskDeviceAdminReceiver : DeviceAdminReceiver()
