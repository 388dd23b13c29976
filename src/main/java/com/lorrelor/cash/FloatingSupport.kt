/*
 * Adds a round toggle button to the bottom-start corner of the given FrameLayout. Tapping it opens
 * a dimmed full-size overlay with the support channels fanned out on an arc, or laid out in a
 * two-column grid when space is short. The channel list is read from shared preferences at
 * construction, replaced by update and written back, so the last known list survives restarts.
 * show builds fresh item views on each opening and close removes them. Tapping a channel closes
 * the overlay and passes its href to launch, while an empty list calls unavailable instead.
 */
package com.lorrelor.cash

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class FloatingSupport(
    private val layer: FrameLayout,
    private val launch: (String) -> Unit,
    private val unavailable: () -> Unit,
) {
    private val context: Context = layer.context
    private val prefs = context.getSharedPreferences("storefront_support", Context.MODE_PRIVATE)
    /**
     * The panel is added to the layer before the toggle, so the toggle is drawn above the scrim
     * and stays tappable while the overlay is open.
     */
    private val panel = FrameLayout(context)
    private val toggle = ImageButton(context)
    private var channels: List<SupportChannel> = emptyList()

    init {
        panel.visibility = View.GONE
        panel.setBackgroundColor(0x88000000.toInt())
        // Tapping the dimmed area outside any item dismisses the overlay.
        panel.setOnClickListener { close() }
        layer.addView(panel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        toggle.background = circle(0xFF10B981.toInt(), 0xFF047857.toInt())
        toggle.elevation = dp(5).toFloat()
        toggle.setImageResource(R.drawable.ic_support)
        toggle.contentDescription = context.getString(R.string.action_support)
        // close returns true only when it actually hid the panel, so one tap either closes or
        // opens.
        toggle.setOnClickListener { if (!close()) show() }
        layer.addView(
            toggle,
            FrameLayout.LayoutParams(dp(50), dp(50), Gravity.BOTTOM or Gravity.START).apply {
                marginStart = dp(14)
                bottomMargin = dp(10)
            },
        )
        // A missing key falls back to "[]", and malformed stored JSON yields an empty list instead
        // of failing construction.
        channels = runCatching { parse(JSONArray(prefs.getString("channels", "[]"))) }.getOrDefault(emptyList())
    }

    fun update(settings: AppSettingsSnapshot) {
        // When the explicit list is empty, the code falls back to one web channel built from
        // supportUrl, or to a phone channel if that gives null, or to no channel at all.
        val next = settings.supportChannels.ifEmpty {
            listOfNotNull(
                SupportChannel.from("web", "", settings.supportUrl) ?: SupportChannel.phone(settings.contactPhone),
            )
        }
        if (channels == next) return
        // The overlay is closed before the swap so items holding old hrefs don't stay on screen.
        // It is reopened only if it was open and channels remain.
        val wasOpen = close()
        channels = next
        // The list is stored with the same type/display/href keys that parse reads back at the
        // next construction.
        prefs.edit().putString("channels", JSONArray().also { array ->
            next.forEach { channel -> array.put(JSONObject().put("type", channel.type).put("display", channel.label).put("href", channel.href)) }
        }.toString()).apply()
        if (wasOpen && channels.isNotEmpty()) show()
    }

    fun close(): Boolean {
        if (panel.visibility != View.VISIBLE) return false
        panel.visibility = View.GONE
        panel.removeAllViews()
        toggle.setImageResource(R.drawable.ic_support)
        toggle.contentDescription = context.getString(R.string.action_support)
        return true
    }

    fun show() {
        if (channels.isEmpty()) {
            unavailable()
            return
        }
        if (panel.visibility == View.VISIBLE) return
        panel.visibility = View.VISIBLE
        toggle.setImageResource(R.drawable.ic_support_close)
        toggle.contentDescription = context.getString(R.string.support_close)

        // Angles are in degrees, and the y offset becomes bottomMargin, so larger angles place
        // items higher. For example, two channels on a 143dp radius put the first at about
        // x=58+134=192dp and y=4+49=53dp.
        val angles = when (channels.size) {
            1 -> listOf(45)
            2 -> listOf(20, 70)
            3 -> listOf(6, 45, 84)
            else -> listOf(2, 30, 60, 88)
        }
        // Four items get a wider radius so they spread further apart. vertical and horizontal are
        // the space the arc needs, including room for the item views.
        val radius = dp(if (channels.size == 4) 182 else 143)
        val vertical = dp(96) + radius
        val horizontal = dp(124) + radius
        // Too little room for the arc: fall back to a two-column grid.
        val compact = layer.height < vertical || layer.width < horizontal
        channels.forEachIndexed { index, channel ->
            val radians = Math.toRadians(angles[index].toDouble())
            // The compact layout uses columns centred at 90dp and 204dp, with rows every 82dp from
            // 10dp up. For example, index 3 lands at x=204dp and y=92dp.
            val x = if (compact) dp(90 + (index % 2) * 114) else dp(58) + (radius * cos(radians)).roundToInt()
            val y = if (compact) dp(10 + (index / 2) * 82) else dp(4) + (radius * sin(radians)).roundToInt()
            val item = channelView(channel)
            panel.addView(item, FrameLayout.LayoutParams(dp(114), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START).apply {
                // Items are 114dp wide, so subtracting 57dp centres each one on x.
                marginStart = x - dp(57)
                bottomMargin = y
            })
            item.alpha = 0f
            // Each item starts with its centre at 39dp, the toggle's centre (14dp margin plus half
            // of 50dp), and at the bottom edge. It then slides out and fades in, with a 35 ms
            // stagger between items.
            item.translationX = (dp(39) - x).toFloat()
            item.translationY = y.toFloat()
            item.animate().translationX(0f).translationY(0f).alpha(1f).setStartDelay(index * 35L).setDuration(190).start()
        }
    }

    /**
     * Draws a two-colour diagonal gradient shaped as an oval.
     */
    private fun circle(first: Int, last: Int) = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(first, last)).apply { shape = GradientDrawable.OVAL }

    private fun channelView(item: SupportChannel): View {
        // Types other than whatsapp and telegram get the generic support label and icon. wa only
        // chooses the icon background.
        val wa = item.type == "whatsapp"
        val labelRes = when (item.type) {
            "whatsapp" -> R.string.support_whatsapp
            "telegram" -> R.string.support_telegram
            else -> R.string.action_support
        }
        val iconRes = when (item.type) {
            "whatsapp" -> R.drawable.ic_whatsapp_support
            "telegram" -> R.drawable.ic_telegram
            else -> R.drawable.ic_support
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            contentDescription = context.getString(labelRes) + " " + item.label
            addView(ImageView(context).apply {
                setImageResource(iconRes)
                scaleType = ImageView.ScaleType.CENTER
                background = if (wa) circle(0xFF10B981.toInt(), 0xFF059669.toInt()) else circle(0xFF38BDF8.toInt(), 0xFF0284C7.toInt())
                elevation = dp(3).toFloat()
            }, dp(48), dp(48))
            addView(TextView(context).apply {
                setTextColor(ContextCompat.getColor(context, R.color.pc_ink))
                textSize = 11f
                setTypeface(typeface, Typeface.BOLD)
                // Keeps the label in left-to-right order even in a right-to-left layout.
                textDirection = View.TEXT_DIRECTION_LTR
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                background = ContextCompat.getDrawable(context, R.drawable.bg_icon_pill)
                setPadding(dp(7), dp(2), dp(7), dp(2))
                text = item.label
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
        }
        // The overlay is cleared first, then the href is handed to the caller.
        root.setOnClickListener { close(); launch(item.href) }
        return root
    }

    /**
     * Scales by display density and rounds. For example, at density 2.75, dp(50) gives 137.5,
     * which rounds to 138 px.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).roundToInt()

    companion object {
        // A null array gives an empty list. Non-object entries and entries rejected by from are
        // skipped, later entries with a repeated href are dropped, and reading stops once four are
        // kept.
        fun parse(array: JSONArray?): List<SupportChannel> {
            val values = mutableListOf<SupportChannel>()
            for (index in 0 until (array?.length() ?: 0)) {
                val item = array!!.optJSONObject(index) ?: continue
                val channel = SupportChannel.from(item.optString("type"), item.optString("display"), item.optString("href")) ?: continue
                if (values.none { it.href == channel.href }) values += channel
                if (values.size == 4) break
            }
            return values
        }
    }
}
