/*
 * Shows catalog rows in a list, either countries or services depending on the country flag, and
 * filters them by a typed query. Each row's search text is normalized once up front. search
 * narrows matches against that text and redraws the list, and getView draws a row with a logo, or
 * with a flag or initial letter when there is no logo.
 */
package com.lorrelor.cash

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

internal class NumberAdapter(
    private val rows: List<CatalogPair>,
    private val country: Boolean
) : BaseAdapter() {

    /**
     * Built in the same order as rows, so the index in search's filterIndexed points at that row's
     * terms.
     */
    private val terms = rows.map { NumberCatalog.normalize("${it.name} ${it.search} ${it.id} ${it.iso}") }
    private var matches = rows

    fun search(query: String) {
        val needle = NumberCatalog.normalize(query)
        // A query that normalizes to empty brings back every row. Otherwise a row stays if its
        // joined name, search, id and iso text contains the query.
        matches = if (needle.isEmpty()) rows
        else rows.filterIndexed { index, _ -> terms[index].contains(needle) }
        notifyDataSetChanged()
    }

    override fun getCount() = matches.size

    override fun getItem(position: Int) = matches[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, recycled: View?, parent: ViewGroup): View {
        val view = recycled ?: LayoutInflater.from(parent.context)
            .inflate(R.layout.number_option, parent, false)
        val row = getItem(position)
        // Zero means no drawable. In country mode only iso SY has an image, and in service mode
        // any unlisted id gets zero.
        val icon = when {
            country && row.iso == "SY" -> R.drawable.flag_sy
            country -> 0
            else -> when (row.id) {
                "telegram" -> R.drawable.number_telegram
                "whatsapp" -> R.drawable.number_whatsapp
                "facebook" -> R.drawable.number_facebook
                "instagram" -> R.drawable.number_instagram
                "tiktok" -> R.drawable.number_tiktok
                "douyin" -> R.drawable.number_tiktok
                "google" -> R.drawable.number_google
                "amazon" -> R.drawable.number_amazon
                "signal" -> R.drawable.number_signal
                else -> 0
            }
        }
        view.findViewById<TextView>(R.id.numName).text = row.name
        view.findViewById<TextView>(R.id.numSubtitle).apply {
            text = row.search
            // Hidden when blank or equal to the name ignoring case, so name Telegram with search
            // telegram shows no subtitle.
            visibility = if (row.search.isBlank() || row.search.equals(row.name, true)) View.GONE else View.VISIBLE
        }
        view.findViewById<ImageView>(R.id.numLogo).apply {
            visibility = if (icon != 0) View.VISIBLE else View.GONE
            if (icon != 0) setImageResource(icon)
        }
        // Without a logo, show the country flag or the first letter of the service instead
        view.findViewById<TextView>(R.id.numSymbol).apply {
            visibility = if (icon != 0) View.GONE else View.VISIBLE
            text = if (country) NumberCatalog.flag(row.iso) else row.name.take(1).uppercase()
        }
        return view
    }
}
