/*
 * Shows the status of an in-app update and drives it from a single action button. It observes the
 * state of an UpdateDownload view model and combines it with the model's release, kept only when
 * hasUpdate is true. On each change it redraws the headline, version, notes, progress bar, status
 * text and button. Installing hands the ready file to the system package installer through a
 * FileProvider URI. When the install permission is missing, it goes to the unknown-sources
 * settings screen first.
 */
package com.lorrelor.cash

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.content.Intent
import android.provider.Settings
import android.text.format.Formatter
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class UpdateFragment : Fragment(R.layout.fragment_update) {
    /**
     * Assigned in onViewCreated, so refresh checks isInitialized and does nothing before then.
     */
    private lateinit var model: UpdateDownload

    override fun onViewCreated(view: View, saved: Bundle?) {
        // Scoped to this fragment, so the same instance survives configuration changes and keeps
        // the download state.
        model = ViewModelProvider(this)[UpdateDownload::class.java]
        view.findViewById<TextView>(R.id.installedVersion).text = getString(R.string.current_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        view.findViewById<View>(R.id.btnLater).setOnClickListener { parentFragmentManager.popBackStack() }
        val action = view.findViewById<TextView>(R.id.downloadAction)
        val progress = view.findViewById<ProgressBar>(R.id.downloadProgress)
        val status = view.findViewById<TextView>(R.id.downloadStatus)
        val versionView = view.findViewById<TextView>(R.id.updateVersion)
        val notesView = view.findViewById<TextView>(R.id.releaseNotes)
        // Tied to viewLifecycleOwner, so the observer goes away with the view and receives the
        // current value when it attaches.
        model.state.observe(viewLifecycleOwner) { state ->
            val release = model.release?.takeIf(AppSettingsSnapshot::hasUpdate)
            // A found release wins over the state, so an Error after a release is known still
            // shows the update title.
            view.findViewById<TextView>(R.id.updateHeadline).setText(when {
                release != null -> R.string.update_title
                state is UpdateDownload.State.Checking -> R.string.checking
                state is UpdateDownload.State.Error -> R.string.offline_title
                else -> R.string.up_to_date
            })
            versionView.visibility = if (release == null) View.GONE else View.VISIBLE
            // isNullOrBlank on a null release is true, so notes are hidden both without a release
            // and with empty notes.
            notesView.visibility = if (release?.updateDescription.isNullOrBlank()) View.GONE else View.VISIBLE
            if (release != null) {
                // Uses the numeric version code when the version name is blank.
                val version = release.updateVersionName.ifBlank { release.updateVersionCode.toString() }
                versionView.text = if (release.updateBytes > 0L) getString(R.string.version_with_size, version, formatSize(release.updateBytes))
                else getString(R.string.new_version, version)
                notesView.text = release.updateDescription
            }
            val active = state is UpdateDownload.State.Checking || state is UpdateDownload.State.Verifying || state is UpdateDownload.State.Progress
            progress.visibility = if (active) View.VISIBLE else View.GONE
            // The bar is indeterminate while checking or verifying, and while downloading with an
            // unknown total of zero or less.
            progress.isIndeterminate = state !is UpdateDownload.State.Progress || state.total <= 0L
            status.text = when (state) {
                is UpdateDownload.State.Error -> getString(state.message)
                is UpdateDownload.State.Ready -> getString(R.string.download_ready)
                is UpdateDownload.State.Verifying -> getString(R.string.verifying)
                is UpdateDownload.State.Progress -> if (state.total > 0L) {
                    // The product is computed as a Long before narrowing, e.g. 3,000,000 of
                    // 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
                    progress.progress = (state.downloaded * 100L / state.total).toInt()
                    getString(R.string.download_progress, formatSize(state.downloaded), formatSize(state.total))
                } else getString(R.string.download_unknown, formatSize(state.downloaded))
                else -> if (release != null) getString(R.string.in_app_download) else ""
            }
            // Hides the line when the idle branch produced an empty string.
            status.visibility = if (status.text.isNullOrBlank()) View.GONE else View.VISIBLE
            action.visibility = if (state is UpdateDownload.State.Checking || state is UpdateDownload.State.Verifying) View.GONE else View.VISIBLE
            action.setText(when {
                state is UpdateDownload.State.Progress -> R.string.cancel_download
                state is UpdateDownload.State.Ready -> R.string.install
                state is UpdateDownload.State.Error -> R.string.retry
                release == null -> R.string.check_updates
                else -> R.string.download_update
            })
            // The listener is rebuilt on each emission, so a tap acts on the state and release
            // that are on screen.
            action.setOnClickListener {
                when {
                    state is UpdateDownload.State.Progress -> model.cancel()
                    state is UpdateDownload.State.Ready -> install()
                    // An Error always starts a new check, even with a known release, matching the
                    // Retry label.
                    release == null || state is UpdateDownload.State.Error -> model.checkForUpdate()
                    else -> model.download()
                }
            }
        }
    }

    private fun formatSize(bytes: Long) = Formatter.formatShortFileSize(requireContext(), bytes)

    fun refresh() {
        // Only starts a new check once the view model exists and nothing is in flight
        if (::model.isInitialized && model.state.value !is UpdateDownload.State.Verifying && model.state.value !is UpdateDownload.State.Progress && model.state.value !is UpdateDownload.State.Checking) model.checkForUpdate()
    }

    private fun install() {
        val context = requireContext()
        // Only the Ready state carries a file, and any other state returns without doing anything.
        val file = (model.state.value as? UpdateDownload.State.Ready)?.file ?: return
        // If the downloaded file is gone, a fresh check runs instead of the install.
        if (!file.isFile) {
            model.checkForUpdate()
            return
        }
        try {
            // From API 26 the app needs its own permission to install packages, and the launcher
            // calls install again on return.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
                requireView().findViewById<TextView>(R.id.downloadStatus).setText(R.string.install_permission)
                permission.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
                return
            }
            // A content URI with the read-grant flag lets the installer open a file in the app's
            // private storage.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: Exception) {
            (activity as? NativeHost)?.showMessage(getString(R.string.invalid_update))
        }
    }

    // Retries the install after returning from the unknown-sources settings screen
    private val permission: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // If permission is still denied, nothing happens and the permission message stays in the
        // status line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && requireContext().packageManager.canRequestPackageInstalls()) install()
    }
}
