/*
 * Lets an operator edit the cached kiosk configuration, save it and return to MainActivity. On
 * creation it first calls the kiosk policy controller's stopLockTaskIfRunning and
 * clearTransientRestrictions, then fills the form from the cached config loaded with withManaged =
 * false. Saving reloads that same config, lays the form input over it, enforces timing minimums,
 * stores it with saveLocalConfig and relaunches MainActivity. The view fields are lateinit and are
 * assigned in onCreate before bindConfig or any click handler can use them.
 */
package com.example.kiosklauncher

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.example.kiosklauncher.config.AppConfig
import com.example.kiosklauncher.config.AppConfigRepository
import com.example.kiosklauncher.kiosk.KioskPolicyController

class SettingsActivity : AppCompatActivity() {

    private val configRepository by lazy { AppConfigRepository(this) }
    private val kioskPolicyController by lazy { KioskPolicyController(this) }

    private lateinit var urlInput: EditText
    private lateinit var remoteConfigInput: EditText
    private lateinit var exitPinInput: EditText
    private lateinit var pageTimeoutInput: EditText
    private lateinit var reloadDelayInput: EditText
    private lateinit var bootSwitch: SwitchCompat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        kioskPolicyController.stopLockTaskIfRunning(this)
        kioskPolicyController.clearTransientRestrictions()

        urlInput = findViewById(R.id.url_input)
        remoteConfigInput = findViewById(R.id.remote_config_input)
        exitPinInput = findViewById(R.id.exit_pin_input)
        pageTimeoutInput = findViewById(R.id.page_timeout_input)
        reloadDelayInput = findViewById(R.id.reload_delay_input)
        bootSwitch = findViewById(R.id.boot_switch)

        // This is the same load call that saveAndResume uses, so the values shown here match the
        // base that saving starts from.
        bindConfig(configRepository.loadCachedConfig(withManaged = false))

        findViewById<Button>(R.id.save_button).setOnClickListener {
            saveAndResume()
        }

        findViewById<Button>(R.id.exit_button).setOnClickListener {
            // finishAffinity closes this activity and the activities below it in the same task,
            // without saving.
            finishAffinity()
        }
    }

    private fun bindConfig(config: AppConfig) {
        urlInput.setText(config.startUrl)
        remoteConfigInput.setText(config.remoteConfigUrl)
        exitPinInput.setText(config.exitPin)
        // Timing fields are edited in seconds but stored in milliseconds
        pageTimeoutInput.setText((config.pageTimeoutMs / 1000).toString())
        reloadDelayInput.setText((config.reloadDelayMs / 1000).toString())
        bootSwitch.isChecked = config.bootAutoLaunch
    }

    private fun saveAndResume() {
        // Each field has its own rule for input: a blank start URL keeps the current one, and text
        // that does not parse as a whole number keeps the current timing. The remote config URL
        // and the PIN are taken as typed (trimmed), even when empty.
        val current = configRepository.loadCachedConfig(withManaged = false)
        val updated = current.copy(
            startUrl = urlInput.text.toString().trim().ifBlank { current.startUrl },
            remoteConfigUrl = remoteConfigInput.text.toString().trim(),
            exitPin = exitPinInput.text.toString().trim(),
            bootAutoLaunch = bootSwitch.isChecked,
            pageTimeoutMs = pageTimeoutInput.text.toString().trim().toLongOrNull()?.times(1000) ?: current.pageTimeoutMs,
            reloadDelayMs = reloadDelayInput.text.toString().trim().toLongOrNull()?.times(1000) ?: current.reloadDelayMs
        ).let {
            // The minimums apply to kept values too. For example, page timeout "2" becomes 2000 ms
            // and is raised to 5000, and reload delay "0" becomes 0 and is raised to 1000.
            it.copy(
                pageTimeoutMs = it.pageTimeoutMs.coerceAtLeast(5_000L),
                reloadDelayMs = it.reloadDelayMs.coerceAtLeast(1_000L)
            )
        }

        configRepository.saveLocalConfig(updated)
        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show()

        startActivity(
            Intent(this, MainActivity::class.java).apply {
                // If MainActivity is already in the task, the activities above it are cleared and
                // that existing instance gets the intent instead of a new instance being created.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        )
        // Finishing keeps the settings screen off the back stack once the config is saved.
        finish()
    }
}
