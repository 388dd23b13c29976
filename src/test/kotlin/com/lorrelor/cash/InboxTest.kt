/*
 * Checks the inbox for a signed-in customer and for a guest. Opening a message marks everything
 * read on the server, drops the unread count from the nav label and hides mark-all. The message's
 * positive button then follows its link to a screen.
 */
package com.lorrelor.cash

import android.content.DialogInterface
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class InboxTest : AppTest() {
    @Test
    fun openingTheInboxReadsItsMessagesAndALinkOpensItsScreen() {
        launch()
        signIn()
        assertEquals("الإشعارات (2)", text(R.id.navInbox))
        click(R.id.navInbox)
        screen<InboxFragment>()
        val list = view<RecyclerView>(R.id.messages)
        val row = waitFor("messages") { list.findViewHolderForAdapterPosition(0) }.itemView
        assertEquals("تحديث", row.findViewById<android.widget.TextView>(R.id.messageTitle).text.toString())
        row.performClick()
        val message = dialog()
        settle()
        assertEquals("الإشعارات", text(R.id.navInbox))
        assertEquals(View.GONE, view<View>(R.id.markAll).visibility)
        // Every stored message must now have a read_at value.
        assertTrue(server.customer("demo@phonecash.test").inbox.none { it.isNull("read_at") })
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screen<UpdateFragment>()
    }

    @Test
    fun guestsAreAskedToSignIn() {
        launch()
        click(R.id.navInbox)
        screen<InboxFragment>()
        assertEquals(activity.getString(R.string.inbox_guest), text(R.id.inboxHint))
        // For guests, the empty-state action leads to sign-in.
        click(R.id.emptyAction)
        screen<AccountFragment>()
    }
}
