/*
 * Shows the signed-in user's inbox messages as a paged, pull-to-refresh list and keeps the unread
 * count shown by the host activity in step with the server. load fetches a page through the host's
 * apiClient. It either replaces the list or appends older messages after the last item's id, and
 * the adapter reads the shared items list directly. Every async callback compares the view, a
 * request ticket or the auth token captured at call time, so late responses leave a recreated view
 * or a different account untouched. Tapping a row opens a dialog, marks the message read and may
 * route its link to an in-app screen or an external viewer.
 */
package com.lorrelor.cash

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class InboxFragment : Fragment(R.layout.fragment_inbox) {
    /**
     * Resolved on each access, so it requires an attached activity that implements NativeHost and
     * throws otherwise.
     */
    private val host get() = requireActivity() as NativeHost
    /**
     * Backing list read directly by MessageAdapter. Pages loaded through the older button are
     * appended after the existing items.
     */
    private val items = ArrayList<InboxMessage>()
    /**
     * Incremented by every load that reaches the API. Each callback keeps its own ticket and drops
     * its result if a newer load has started since.
     */
    private var request = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The fragment can outlive its view, so the list is emptied to match the fresh adapter
        // before refresh reloads it.
        items.clear()
        view.findViewById<RecyclerView>(R.id.messages).run {
            layoutManager = LinearLayoutManager(context)
            adapter = MessageAdapter()
        }
        view.findViewById<SwipeRefreshLayout>(R.id.inboxSwipe)
            .setOnRefreshListener(::refresh)
        view.findViewById<View>(R.id.markAll).setOnClickListener {
            markRead(null)
        }
        view.findViewById<View>(R.id.older).setOnClickListener {
            // Uses the last item's id as the paging cursor. With an empty list this passes null
            // and acts like refresh.
            load(items.lastOrNull()?.id)
        }
        refresh()
    }

    override fun onResume() {
        super.onResume()
        host.bindPushPreference(requireView())
    }

    fun refresh() = load(null)

    /**
     * Hides the list and shows the empty panel. The action button starts sign-in for guests and
     * retries otherwise, and its listener is replaced on each call.
     */
    private fun empty(root: View, hint: String, guest: Boolean = false) {
        root.findViewById<View>(R.id.inboxSwipe).visibility =
            View.GONE
        root.findViewById<View>(R.id.inboxEmpty).visibility =
            View.VISIBLE
        root.findViewById<TextView>(R.id.inboxHint).text = hint
        root.findViewById<TextView>(R.id.emptyAction).setOnClickListener {
            if (guest) host.loginForInbox() else refresh()
        }
        if (guest) {
            root.findViewById<TextView>(R.id.emptyAction).setText(R.string.wallet_sign_in)
        } else {
            root.findViewById<TextView>(R.id.emptyAction).setText(R.string.retry)
        }
    }

    /**
     * A null before loads the first page and replaces the list. Without a token it shows the guest
     * state and makes no request.
     */
    private fun load(before: Long?) {
        val root = view ?: return
        val token = host.appConfig.authToken
        if (token == null) {
            empty(root, getString(R.string.inbox_guest), guest = true)
            return
        }
        // For example, two quick refreshes get tickets 1 and 2. If the response for ticket 1
        // arrives while request is 2, it is ignored.
        val ticket = ++request
        val refresh = root.findViewById<SwipeRefreshLayout>(R.id.inboxSwipe)
        val empty = root.findViewById<View>(R.id.inboxEmpty)
        empty.visibility = View.GONE
        val older = root.findViewById<View>(R.id.older)
        // Stays disabled until the current request's callback runs, which keeps paged loads from
        // overlapping.
        older.isEnabled = false
        refresh.visibility = View.VISIBLE
        refresh.isRefreshing = true

        host.apiClient.messages(before) { result ->
            // Ignore stale responses: view recreated, newer request started or account changed.
            if (view !== root || ticket != request || host.appConfig.authToken != token) return@messages
            refresh.isRefreshing = false
            older.isEnabled = true
            when (result) {
                is ApiResult.Success -> {
                    val list = root.findViewById<RecyclerView>(R.id.messages)
                    val adapter = list.adapter!!
                    if (before == null) {
                        // The size is taken before clearing so the adapter is told exactly how
                        // many rows vanished.
                        val removed = items.size
                        items.clear()
                        adapter.notifyItemRangeRemoved(0, removed)
                    }
                    // For example, with 20 items and 10 new messages, start is 20 and rows 20 to
                    // 29 are announced as inserted.
                    val start = items.size
                    items += result.data.messages
                    adapter.notifyItemRangeInserted(start, items.size - start)

                    older.visibility = if (result.data.hasMore) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                    showCount(root, result.data.unread)
                    // Opening the first page with unread messages marks all of them read at once.
                    // The counts then update again when that call succeeds.
                    if (before == null && result.data.unread > 0) {
                        markRead(null)
                    }
                    if (items.isEmpty()) {
                        empty(root, getString(R.string.inbox_empty))
                    }
                }
                is ApiResult.Error -> when {
                    // A 401 signs the user out whatever the list holds. Other errors are shown in
                    // the empty panel when nothing is listed, else as a host message.
                    result.statusCode == 401 -> host.signOut()
                    items.isEmpty() -> empty(root, result.message)
                    else -> host.showMessage(result.message)
                }
            }
        }
    }

    /**
     * The mark-all button is visible only for a positive count, and the same value is pushed to
     * the host's badge.
     */
    private fun showCount(root: View, value: Int) {
        root.findViewById<TextView>(R.id.inboxCount).text =
            getString(R.string.inbox_count, value)
        root.findViewById<View>(R.id.markAll).visibility =
            if (value > 0) View.VISIBLE else View.GONE
        host.setUnread(value)
    }

    /**
     * A null message marks everything read, and an id marks one message. The host's unread count
     * is updated even if the view is gone, but the list is touched only while the same view is
     * shown.
     */
    private fun markRead(message: Long?) {
        val root = view ?: return
        val activity = host
        val token = activity.appConfig.authToken
        activity.apiClient.markRead(message) { result ->
            if (activity.appConfig.authToken != token) return@markRead
            if (result is ApiResult.Success) activity.setUnread(result.data)
            if (view !== root) return@markRead
            if (result is ApiResult.Success) {
                showCount(root, result.data)
                val adapter = root.findViewById<RecyclerView>(R.id.messages).adapter!!
                // InboxMessage is immutable, so each matching unread entry is replaced by a copy
                // and its row rebound.
                items.forEachIndexed { index, item ->
                    if (item.unread && (message == null || item.id == message)) {
                        items[index] = item.copy(unread = false)
                        adapter.notifyItemChanged(index)
                    }
                }
            } else {
                host.showMessage((result as ApiResult.Error).message)
            }
        }
    }

    /**
     * Tapping starts marking the message read and shows the dialog at once. The open button
     * appears only for http or https links with a non-blank host and no user info.
     */
    private fun showMessage(message: InboxMessage) {
        if (message.unread) markRead(message.id)
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(message.title)
            .setMessage(message.body)
            .setNegativeButton(android.R.string.ok, null)
        val link = Uri.parse(message.link)
        if (
            !link.host.isNullOrBlank() &&
            link.userInfo == null &&
            link.scheme in listOf("http", "https")
        ) {
            dialog.setPositiveButton(R.string.open_details) { _, _ -> openLink(link) }
        }
        dialog.show()
    }

    /**
     * Links on the same host as baseUrl go to in-app screens for known paths, and a trailing slash
     * is ignored. A receipt id comes from "/account#order/<id>", taking the text after the first
     * slash of the fragment, or from the last segment of "/virtual-numbers/orders/<id>".
     */
    private fun openLink(link: Uri) {
        val sameHost = link.host == Uri.parse(host.appConfig.baseUrl).host
        val path = link.path.orEmpty().trimEnd('/')
        val receiptPublicId = if (
            path == "/account" && link.fragment?.startsWith("order/") == true
        ) {
            link.fragment?.substringAfter('/')
        } else if (path.startsWith("/virtual-numbers/orders/")) {
            link.lastPathSegment
        } else {
            null
        }
        when {
            sameHost && path == "/app/update" -> host.openUpdates()
            sameHost && path == "/wallet" -> host.openWallet()
            // Cases are tried in order, so a valid receipt id on /account wins over openAccount.
            // An id with characters other than ASCII letters, digits, '_' or '-' falls through to
            // the later branches.
            sameHost && !receiptPublicId.isNullOrEmpty() &&
                receiptPublicId.all { it == '_' || it == '-' ||
                    (it in 'A'..'Z') || (it in 'a'..'z') || (it in '0'..'9') } -> {
                val root = view
                host.apiClient.fetchOrderReceipt(receiptPublicId) { result ->
                    if (root == null || view !== root || parentFragmentManager.isStateSaved) return@fetchOrderReceipt
                    when (result) {
                        is ApiResult.Success -> host.openOrderReceipt(result.data)
                        is ApiResult.Error -> host.showMessage(result.message)
                    }
                }
            }
            sameHost && path == "/account" -> host.openAccount()
            else -> try {
                // Any other link, including one on another host, goes to ACTION_VIEW. If that
                // throws, for example because no app handles it, the URL text is shown instead.
                startActivity(Intent(Intent.ACTION_VIEW, link))
            } catch (_: Throwable) {
                host.showMessage(link.toString())
            }
        }
    }

    /**
     * Plain holder; child views are looked up again on every bind.
     */
    private class Row(view: View) : RecyclerView.ViewHolder(view)

    private inner class MessageAdapter : RecyclerView.Adapter<Row>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row =
            Row(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_message, parent, false),
            )

        override fun onBindViewHolder(holder: Row, position: Int) {
            val message = items[position]
            val root = holder.itemView
            root.findViewById<View>(R.id.unreadDot).visibility =
                if (message.unread) View.VISIBLE else View.GONE
            root.findViewById<TextView>(R.id.messageTitle).text = message.title
            root.findViewById<TextView>(R.id.messageBody).text = message.body
            // The first 19 characters match yyyy-MM-ddTHH:mm:ss, which drops any fractional
            // seconds or zone suffix before parsing as UTC. If parsing fails, the date text is
            // left null.
            val date = runCatching {
                utc.parse(message.createdAt.take(19))
            }.getOrNull()
            root.findViewById<TextView>(R.id.messageDate).text = date?.let {
                DateUtils.formatDateTime(
                    root.context,
                    it.time,
                    DateUtils.FORMAT_SHOW_DATE or
                        DateUtils.FORMAT_SHOW_TIME,
                )
            }
            // Captures the bound item. After markRead swaps in a read copy, notifyItemChanged
            // rebinds the row with the new one.
            root.setOnClickListener { showMessage(message) }
        }

        /**
         * Initialised when the adapter is constructed, before any bind, and shared by all rows.
         */
        private val utc = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss",
            Locale.US,
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }
}
