package com.lorrelor.cash

import android.content.DialogInterface
import com.lorrelor.cash.stub.PhoneCashStubServer
import org.junit.Assert.assertEquals
import org.junit.Test

class UpdateTest : AppTest() {
    @Test
    fun theNoticeOpensTheUpdateAndAPlainHttpDownloadIsRefused() {
        server.update = PhoneCashStubServer.Release(6, ByteArray(4096))
        launch()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screen<UpdateFragment>()
        waitFor("release") { text(R.id.updateHeadline).takeIf { it == activity.getString(R.string.update_title) } }
        assertEquals(activity.getString(R.string.download_update), text(R.id.downloadAction))
        click(R.id.downloadAction)
        waitFor("refusal") { text(R.id.downloadStatus).takeIf { it == activity.getString(R.string.invalid_update) } }
        assertEquals(activity.getString(R.string.retry), text(R.id.downloadAction))
    }
}
