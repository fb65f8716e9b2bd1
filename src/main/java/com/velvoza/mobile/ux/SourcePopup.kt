/*
 * Shows a titled drop-down list built from an ordered map. Each key is a row's text, and each
 * value holds the row's icon, its enabled state and a suffix for content descriptions. Callers
 * chain the with* setters, then call setContentView, which reads those settings to build the
 * RecyclerView and its adapter. After that, showBelow positions the popup over the anchor and
 * pushes the latest selected index into the adapter. Every row shares one click listener.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.text.TextUtilsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvoza.mobile.R
import java.util.Locale

/**
 * A [PopupWindow] that lists the entries of [data] in a [RecyclerView] under a title.
 *
 * @property context used to create the layout manager and the adapter
 * @property data maps each item text to its icon, enabled state and content description suffix
 */
class SourcePopup(private val context: Context, private val data: LinkedHashMap<String, Triple<Drawable, Boolean, String>>) :
    PopupWindow(context) {

    private lateinit var layoutManager: RecyclerView.LayoutManager

    /**
     * Defaults to -1. Each bind compares it with the value parseAudioOption gives for the row's
     * displayed text.
     */
    private var selectedIndex: Int = -1
    /**
     * Used only in the showBelow offset. The title is a separate TextView, not an adapter row.
     */
    private val extraRows = 1 //Title row

    private var title: String? = null
    private var layoutRes: Int = 0

    private var clickListener: View.OnClickListener? = null

    fun withSelectedIndex(selectedIndex: Int): SourcePopup {
        this.selectedIndex = selectedIndex
        return this
    }

    fun withTitle(title: String): SourcePopup {
        this.title = title
        return this
    }

    fun withLayoutRes(layoutRes: Int): SourcePopup {
        this.layoutRes = layoutRes
        return this
    }

    fun withClickListener(clickListener: View.OnClickListener): SourcePopup {
        this.clickListener = clickListener
        return this
    }

    /**
     * Title, layoutRes and clickListener are read here, so their setters must run before this
     * call; changing them later does not reach the views already built.
     */
    override fun setContentView(contentView: View) {
        // Only non-LTR locales change the direction; otherwise the view keeps the direction it
        // inherits.
        if(TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) != View.LAYOUT_DIRECTION_LTR){
            contentView.layoutDirection=View.LAYOUT_DIRECTION_RTL
        }
        super.setContentView(contentView)
        layoutManager = LinearLayoutManager(context)
        contentView.findViewById<TextView>(R.id.content_view_title).text = title
        contentView.findViewById<RecyclerView>(R.id.sources_recycler_view).layoutManager = layoutManager
        contentView.findViewById<RecyclerView>(R.id.sources_recycler_view).adapter =
            SourceAdapter(context, data, selectedIndex, layoutRes, clickListener)

        isFocusable = true
    }

    fun showBelow(anchor: View) {


        // Shifts the popup up by one anchor height per row, title included. For example, a 48 px
        // anchor with 3 entries gives a y offset of -48 × 4 = -192. setContentView must have run
        // first.
        super.showAsDropDown(anchor, 0, -anchor.height * (data.size+extraRows))
        contentView.findViewById<RecyclerView>(R.id.sources_recycler_view).let { recyclerView ->
            val adapter = (recyclerView.adapter as SourceAdapter?)
            // Re-applying the index here lets a withSelectedIndex call made after setContentView
            // take effect on each show.
            adapter?.selectedIndex = selectedIndex
            adapter?.notifyDataSetChanged()
        }
    }

    private class SourceAdapter(
        private val context: Context,
        private val data: LinkedHashMap<String, Triple<Drawable, Boolean, String>>,
        var selectedIndex: Int,
        private val layoutRes: Int,
        private val clickListener: View.OnClickListener?
    ) : RecyclerView.Adapter<SourceAdapter.SourceViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SourceViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
            return SourceViewHolder(view, clickListener)
        }

        override fun onBindViewHolder(holder: SourceViewHolder, position: Int) {

            // Row order follows the map's insertion order. elementAt walks the keys, so each bind
            // costs time in proportion to the position. The speed_1_0 key is shown with the
            // normal_txt label instead.
            if(data.keys.elementAt(position)==context.getString(R.string.speed_1_0)){
                holder.titleView.text= context.getString(R.string.normal_txt)
            } else {
                holder.titleView.text = data.keys.elementAt(position)
            }
            holder.checkMark?.let {
                // The check mark is tested against the displayed text, so for the speed_1_0 row it
                // is the normal_txt label that gets parsed.
                it.setVisible(selectedIndex == parseAudioOption(context, holder.titleView.text.toString()))
            }

            data.keys.elementAt(position).let { dataKey ->
                data[dataKey]?.let { content ->
                    content.second?.let {
                        updateHolderState(holder, it)
                    }
                    content.first?.let {
                        holder.iconView?.setImageDrawable(it)
                    }
                    content.third.let {
                        // For example, a suffix of "mic" gives "text_mic", "icon_mic" and
                        // "linearLayout_mic".
                        holder.titleView.contentDescription = "text_$it"
                        holder.iconView?.contentDescription = "icon_$it"
                        holder.itemView.contentDescription = "linearLayout_$it"
                    }
                }
            }
        }

        override  fun getItemCount(): Int {
            return data.size
        }

        /**
         * Both branches set the enabled state and the colour together, so a recycled holder never
         * keeps a previous row's look.
         */
        private fun updateHolderState(holder: SourceViewHolder, enabled: Boolean) {
            when (enabled) {
                false -> {
                    holder.rootView.isEnabled = false
                    holder.titleView.setTextColorRes(R.color.textColorTitle)
                }
                else -> {
                    holder.rootView.isEnabled = true
                    holder.titleView.setTextColorRes(R.color.textColorPrimary)
                }
            }
        }

        inner class SourceViewHolder(
            val rootView: View,
            clickListener: View.OnClickListener?
        ) : RecyclerView.ViewHolder(rootView) {
            val titleView: TextView = rootView.findViewById(R.id.source_item_text)
            /**
             * The check mark and icon are nullable because the layout at layoutRes may lack those
             * ids; binding skips them then.
             */
            val checkMark: ImageView? = rootView.findViewById(R.id.source_item_check_mark)
            val iconView: ImageView? = rootView.findViewById(R.id.source_item_img)

            init {
                // Every row gets the same listener, which receives the tapped row view and has to
                // tell the rows apart from it.
                rootView.setOnClickListener(clickListener)
            }
        }
    }
}
