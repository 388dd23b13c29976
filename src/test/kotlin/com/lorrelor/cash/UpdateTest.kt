/*
 * Runs the in-app update flow against real signed APKs: archive builds one with aapt2 and apksig,
 * and before each test the installed package is given the developer certificate. The launch notice
 * leads to the update screen, where the download must pass verification. Only then does the
 * install button ask for the unknown-sources permission and start the installer through the
 * FileProvider. A link on the stub server's base URL and an archive signed by another key both end
 * in the invalid status with a retry button. The two shadows let Robolectric's framework parse and
 * verify the archive.
 */
package com.lorrelor.cash

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import com.android.apksig.ApkSigner
import com.android.apksig.KeyConfig
import com.lorrelor.cash.stub.PhoneCashStubServer
import java.io.File
import java.io.FileDescriptor
import java.nio.file.Files
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's part of reading an archive: Android maps the APK into memory to check its signing
 * block, which the JVM refuses to Robolectric, so the file is read as Android reads an
 * incrementally installed one.
 */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class ReadArchiveShadow {
    companion object {
        /**
         * Answering true for every descriptor sends each file down the incremental read path.
         */
        @JvmStatic @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor) = true
    }
}

/** Robolectric's SigningInfo keeps a signer list of its own and drops the one the parser found; this keeps Android's. */
@Implements(SigningInfo::class)
class FrameworkSigningInfo

@Config(shadows = [ReadArchiveShadow::class, FrameworkSigningInfo::class])
class UpdateTest : AppTest() {
    companion object {
        /**
         * Built once per run and shared by the installed package's signature and the offered
         * release.
         */
        val developer by lazy { PhoneCashStubServer.keyStore("PhoneCash") }
        /** The release both tests offer, signed like the installed app. */
        val update by lazy { archive(6, developer) }

        /** An APK of this app at versionCode, built with aapt2 and signed with the keys. */
        fun archive(versionCode: Int, keys: KeyStore): ByteArray {
            // Each build gets a fresh temporary directory, removed once the signed bytes are read.
            val dir = Files.createTempDirectory("update").toFile()
            val manifest = File(dir, "AndroidManifest.xml")
            // A minimal manifest: the package name and the requested versionCode, with an empty
            // application.
            manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.lorrelor.cash" android:versionCode="$versionCode"><application/></manifest>""")
            val unsigned = File(dir, "unsigned.apk")
            // Needs aapt2 on the PATH and the framework resources at this path; aapt2's output
            // goes to the test console.
            val aapt = ProcessBuilder("aapt2", "link", "-o", unsigned.path, "--manifest", manifest.path,
                "-I", "/usr/share/android-framework-res/framework-res.apk").inheritIO().start()
            // A failing aapt2 stops the build here with an IllegalStateException.
            check(aapt.waitFor() == 0) { "aapt2 failed" }
            // The private key and the certificate are both read from the "key" alias, with the
            // stub server's password.
            val signer = ApkSigner.SignerConfig.Builder("key", KeyConfig.Jca(keys.getKey("key", PhoneCashStubServer.PASSWORD.toCharArray()) as PrivateKey),
                listOf(keys.getCertificate("key") as X509Certificate)).build()
            val signed = File(dir, "signed.apk")
            ApkSigner.Builder(listOf(signer)).setInputApk(unsigned).setOutputApk(signed).setMinSdkVersion(24).build().sign()
            return signed.readBytes().also { dir.deleteRecursively() }
        }
    }

    @Before
    fun signInstalledApp() {
        // Robolectric's mutable package info for the app under test is changed before launch, so
        // verification compares against the developer certificate.
        val installed = shadowOf(RuntimeEnvironment.getApplication().packageManager).getInternalMutablePackageInfo("com.lorrelor.cash")
        installed.signingInfo = SigningInfo(3, listOf(Signature(developer.getCertificate("key").encoded)), null, null)
    }

    private fun openUpdate() {
        launch()
        // The positive button of the launch notice opens the update screen.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screen<UpdateFragment>()
        awaitRelease()
    }

    /**
     * The action label becomes download_update once the offered release has loaded.
     */
    private fun awaitRelease() = waitFor("release") { text(R.id.downloadAction).takeIf { it == activity.getString(R.string.download_update) } }

    private fun downloadUntil(status: Int) {
        click(R.id.downloadAction)
        waitFor(activity.getString(status)) { text(R.id.downloadStatus).takeIf { it == activity.getString(status) } }
    }

    @Test
    fun theNoticeDownloadsAVerifiedUpdateThatInstallsOnceAllowed() {
        server.update = PhoneCashStubServer.Release(6, update)
        openUpdate()
        downloadUntil(R.string.download_ready)
        assertEquals(activity.getString(R.string.install), text(R.id.downloadAction))

        click(R.id.downloadAction)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // Granting the permission and then returning from settings must lead straight to the
        // installer.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.lorrelor.cash.fileprovider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun aPlainHttpLinkAndAnArchiveFromAnotherSignerAreRefused() {
        server.update = PhoneCashStubServer.Release(6, update, link = "${server.baseUrl}/phonecash.apk")
        openUpdate()
        downloadUntil(R.string.invalid_update)
        assertEquals(activity.getString(R.string.retry), text(R.id.downloadAction))

        // The second archive is valid but signed from another key store.
        server.update = PhoneCashStubServer.Release(6, archive(6, PhoneCashStubServer.keyStore("Other")))
        click(R.id.downloadAction)
        // Retrying reloads the release, so the label must return to download_update before the
        // next download.
        awaitRelease()
        downloadUntil(R.string.invalid_update)
    }
}
