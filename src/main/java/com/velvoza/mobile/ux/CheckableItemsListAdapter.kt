/*
 * Feeds a RecyclerView with a checkable camera list in two sections and filters it by title. Rows
 * run in this order: a Deselect All header, the selected cameras sorted by title, a Select All
 * header, then every camera of the given list in its original order, checked or not. The select
 * and deselect methods keep three things in step: each camera's isChecked flag, the full selected
 * set and the shown selected set. CameraFilter rebuilds the two shown lists from a lowercase
 * substring match. getItemAt maps positions onto these lists and serves item ids, view types and
 * binding.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velvoza.mobile.R
import java.util.Locale
import java.util.TreeSet
import device.DeviceUtils

class CheckableItemsListAdapter(
    context: Context,
    private val items: ArrayList<ListDataItemCamera>,
    listener: ItemClickListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    Filterable {
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    class CameraViewHolder internal constructor(
        itemView: View,
        listener: ItemClickListener
    ) : RecyclerView.ViewHolder(itemView) {
        private val listener: ItemClickListener
        internal val titleView: TextView = itemView.findViewById(R.id.title)
        internal val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
        /**
         * A row click is forwarded with the holder's adapter position. That position can be
         * RecyclerView.NO_POSITION.
         */
        private val clickListener = View.OnClickListener { view -> onRowClicked(this, view)}
        private val rowLayout: RelativeLayout

        init {
            rowLayout = itemView.findViewById(R.id.listItemRegular)
            if (DeviceUtils.isTablet(itemView.context)) {
                rowLayout.background = ContextCompat.getDrawable(
                    itemView.context,
                    R.drawable.list_bg_selector_no_divider_tablet
                )
            }

            itemView.setOnClickListener(clickListener)
            this.listener = listener
        }

        private fun onRowClicked(holder: CameraViewHolder, view: View) {
            listener.onItemClick(view, holder.getAdapterPosition())
        }
    }

    class HeaderViewHolder internal constructor(
        itemView: View,
        listener: ItemClickListener
    ) : RecyclerView.ViewHolder(itemView) {
        private val headerLayout: RelativeLayout = itemView.findViewById(R.id.listItemHeader)
        internal val titleView: TextView = itemView.findViewById(R.id.title)
        internal val actionButton: Button = itemView.findViewById(R.id.action)
        /**
         * The title and the action button report the same position, so the listener tells them
         * apart by the view it receives.
         */
        private val clickListener = View.OnClickListener { view -> onHeaderClicked(listener, this, view) }

        init {
            if (DeviceUtils.isTablet(itemView.context)) {
                headerLayout.background = ContextCompat.getDrawable(
                    itemView.context,
                    R.drawable.list_bg_top_divider_tablet
                )
            }

            titleView.setOnClickListener(clickListener)
            actionButton.setOnClickListener(clickListener)
        }

        private fun onHeaderClicked(listener: ItemClickListener, holder: HeaderViewHolder, view: View) {
            listener.onItemClick(view, holder.getAdapterPosition())
        }
    }

    private val listener: ItemClickListener
    private val emptyItem: ListDataItemEmpty
    private val selectedEmptyItem: ListDataItemEmpty
    private val selectAllHeader: ListDataItemHeader
    private val deselectAllHeader: ListDataItemHeader
    /**
     * True only while a non-blank filter is published. When it is true, an empty section still
     * takes one placeholder row.
     */
    private var filterActive: Boolean = false

    private var inflater: LayoutInflater
    /**
     * The comparator orders and compares by title only. Two cameras with equal titles count as one
     * entry, and contains and remove match by title.
     */
    private val selectedItems: TreeSet<ListDataItemCamera>
    /**
     * Starts as a copy of items. The filter replaces the contents of this list and never changes
     * items.
     */
    private val filteredItems: ArrayList<ListDataItemCamera>
    private val filteredSelectedItems: TreeSet<ListDataItemCamera>
    private val filter: CameraFilter

    init {
        inflater = LayoutInflater.from(context)
        this.listener = listener
        selectedItems = TreeSet { a, b -> a.title.compareTo(b.title) }
        filteredItems = ArrayList(items)
        filteredSelectedItems = TreeSet { a, b -> a.title.compareTo(b.title) }
        filter = CameraFilter()
        deselectAllHeader = ListDataItemHeader(
            context.getString(R.string.bookmark_filters_cameras_add_deselect_all)
        )
        selectAllHeader = ListDataItemHeader(
            context.getString(R.string.bookmark_filters_cameras_add_select_all)
        )
        selectedEmptyItem = ListDataItemEmpty(
            context.getString(R.string.bookmark_filters_cameras_add_empty_text)
        )
        emptyItem = ListDataItemEmpty(
            context.getString(R.string.bookmark_filters_cameras_add_empty_text)
        )
        // Stable ids make getItemId keep rows apart, including a camera that appears in both
        // sections at once.
        setHasStableIds(true)
    }

    /**
     * The camera also enters the shown selected set even if its title does not match the current
     * filter. It stays visible there until the next filter pass.
     */
    fun selectCamera(item: ListDataItemCamera) {
        item.isChecked = true
        selectedItems.add(item)
        filteredSelectedItems.add(item)
    }

    fun toggleCamera(item: ListDataItemCamera) {
        if (selectedItems.contains(item)) {
            deselectCamera(item)
        } else {
            selectCamera(item)
        }
    }

    /**
     * Only cameras that pass the current filter are checked and added. The sets ignore cameras
     * whose titles are already present.
     */
    fun selectAll() {
        var camera: ListDataItemCamera
        for (item in filteredItems) {
            camera = item
            camera.isChecked = true
        }

        selectedItems.addAll(filteredItems)
        filteredSelectedItems.addAll(filteredItems)
    }

    /**
     * Only the shown selected cameras are unchecked. Selected cameras hidden by the filter stay in
     * selectedItems.
     */
    fun deselectAll() {
        var camera: ListDataItemCamera
        for (item in filteredSelectedItems) {
            camera = item
            camera.isChecked = false
            selectedItems.remove(camera)
        }

        filteredSelectedItems.clear()
    }

    fun deselectCamera(item: ListDataItemCamera) {
        item.isChecked = false
        selectedItems.remove(item)
        filteredSelectedItems.remove(item)
    }

    /**
     * Ids come out in title order because they are read from the TreeSet.
     */
    val selectedIds: List<String>
        get() {
            val ids = ArrayList<String>(selectedItems.size)
            var item: ListDataItemCamera
            for (obj in selectedItems) {
                item = obj
                ids.add(item.itemId)
            }
            return ids
        }

    val selectedCount: Int
        get() = selectedItems.size

    fun setSelectAllHeader(headerText: String, visible: Boolean) {
        selectAllHeader.subtitle = headerText
        selectAllHeader.isActionVisible = visible
    }

    fun setDeselectAllHeader(headerText: String, visible: Boolean) {
        deselectAllHeader.subtitle = headerText
        deselectAllHeader.isActionVisible = visible
    }

    val filteredItemsSize: Int
        get() = filteredItems.size

    // Number of filtered items that are not checked
    fun countUnchecked(): Int = filteredItems.count { item -> !item.isChecked }

    val filteredSelectedItemsSize: Int
        get() = filteredSelectedItems.size

    /**
     * Example: 2 shown selected cameras and 5 shown cameras give 9 rows. An active filter that
     * matches nothing gives 2+1+1=4 rows: two headers and two placeholders.
     */
    override fun getItemCount(): Int {
        // Add 2 for both headers - Deselect All and Select All
        return 2 + filteredSelectedItemCount + filteredItemCount
    }

    /**
     * Headers and placeholders get fixed negative ids. A camera with index 5 gets 5 in the second
     * section and Int.MIN_VALUE - 6 = -2147483654 in the first, so its two rows never share an id.
     */
    override fun getItemId(position: Int): Long {
        val item = getItemAt(position)
        // Non-camera rows start at 0; the branches below replace that with a constant.
        var id = if (item is ListDataItemCamera) item.index else 0

        // Deselect All and Select All headers
        // or empty row placeholders for selected and not selected items
        if (position == deselectAllHeaderPosition) {
            id = -301
        } else if (position == selectAllHeaderPosition) {
            id = -302
        } else if (position < selectAllHeaderPosition) {
            // The sizes differ only when a filter is active and the set is empty. In that case the
            // section holds just its placeholder.
            if (filteredSelectedItemsSize != filteredSelectedItemCount) {
                id = -303
            } else {
                // Selected rows use ids below the Int range derived from the camera index, and
                // the second section uses the plain index.
                return Int.MIN_VALUE.toLong() - 1L - id
            }
        } else if (filteredItemsSize != filteredItemCount) {
            id = -304
        }
        return id.toLong()
    }

    /**
     * Headers map to 0 and placeholders to 2. Anything else maps to 1, including the null from an
     * out-of-range position. onCreateViewHolder uses the same numbers.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItemAt(position)
        return if (item is ListDataItemHeader) 0
        else if (item is ListDataItemEmpty) 2
        else 1
    }

    // Headers get the first position and the following cameras are split between two sections:
    // the selected and the not selected camera sections.
    fun getItemAt(position: Int): ListDataItem? {
        var item: ListDataItem? = null
        // Example: 2 shown selected and 5 shown cameras. Position 0 is Deselect All, 1 and 2 are
        // the selected cameras and 3 is Select All (0+2+1). Positions 4 to 8 map to
        // filteredItems[0] to [4]. Out-of-range positions return null.
        if (position >= 0 && position < itemCount) {
            // Deselect All header always has position 0
            if (position == deselectAllHeaderPosition) {
                item = deselectAllHeader
            } else if (position == selectAllHeaderPosition) {  // Select All Header has position coming right after the last selected camera item
                item = selectAllHeader
            } else if (position < selectAllHeaderPosition) {   // Items either go to the first "selected" section (if they are already selected) before the Select All header
                // If there is a filter applied then show the "empty" row for this section
                if (filteredSelectedItemsSize != filteredSelectedItemCount) {
                    item = selectedEmptyItem
                } else {
                    // elementAtOrNull walks the TreeSet from its start, so each lookup takes time
                    // linear in the position.
                    item = filteredSelectedItems.elementAtOrNull(
                        position - deselectAllHeaderPosition - 1
                    )
                }
            } else {    // or the second "not selected" section
                // If there is a filter applied then show the "empty" row for this section
                if (filteredItemsSize != filteredItemCount) {
                    item = emptyItem
                } else {
                    // Calculate the section offset based on the number of items
                    // in the first section and all of the headers
                    item = filteredItems[
                        position - selectAllHeaderPosition - 1
                    ]
                }
            }
        }
        return item
    }

    val deselectAllHeaderPosition: Int
        get() = 0

    // Return the last position from selected items with the offset from Deselect All header
    val selectAllHeaderPosition: Int
        get() = deselectAllHeaderPosition + filteredSelectedItemCount + 1

    private val filteredItemCount: Int
        get() =  // While a filter is applied, a section takes at least one row
        if (filterActive) filteredItems.size.coerceAtLeast(1) else filteredItems.size

    private val filteredSelectedItemCount: Int
        get() =  // While a filter is applied, a section takes at least one row
        if (filterActive) filteredSelectedItems.size.coerceAtLeast(1) else filteredSelectedItems.size

    override fun getFilter(): Filter {
        return filter
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var res: RecyclerView.ViewHolder
        if (viewType == 0) {
            val headerView = inflater.inflate(
                R.layout.list_item_title_and_button,
                parent, false
            )
            // Headers and camera rows share the adapter's single click listener. Placeholder rows
            // get none.
            res = HeaderViewHolder(headerView, listener)
        } else if (viewType == 2) {
            val emptyView = inflater.inflate(R.layout.list_item_empty, parent, false)
            res = EmptyViewHolder(emptyView)
        } else {
            val cameraView = inflater.inflate(R.layout.list_item_single_line_checkable, parent, false)
            res = CameraViewHolder(cameraView, listener)
        }
        return res
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItemAt(position) ?: return

        if (holder is CameraViewHolder && item is ListDataItemCamera) {
            holder.titleView.text = item.title
            holder.checkBox.contentDescription = item.title
            holder.checkBox.isChecked = item.isChecked
            // The row's view id marks its section. The click listener receives this view, so it
            // can tell a selected-section row from a second-section row of the same camera.
            holder.itemView.id =
                if (position < selectAllHeaderPosition) R.id.listItemSection1 else R.id.listItemSection2
        }
        if (holder is HeaderViewHolder && item is ListDataItemHeader) {
            holder.titleView.text = item.subtitle
            holder.actionButton.text = item.buttonText
            // GONE removes the button from the row's layout, not just from sight.
            holder.actionButton.visibility = if (item.isActionVisible) View.VISIBLE else View.GONE
        }
        if (holder is EmptyViewHolder && item is ListDataItemEmpty) {
            holder.titleView.text = item.title
        }
    }

    private inner class CameraFilter : Filter() {
        /**
         * The default locale is captured once, when the adapter is built. Both titles and the
         * constraint are lowercased with it.
         */
        private val locale: Locale

        init {
            locale = Locale.getDefault()
        }

        private fun filterCameras(
            items: Collection<ListDataItemCamera>,
            filter: String
        ): ArrayList<ListDataItemCamera> {
            // Works on a copy of the input. Results keep its iteration order: title order for the
            // selected set, list order for items.
            val results: MutableList<ListDataItemCamera> = ArrayList(items)
            val count = results.size

            val filteredResults = ArrayList<ListDataItemCamera>()
            for (i in 0..<count) {
                val item = results[i]
                val title = item.title
                if (title.lowercase(locale).contains(filter)) {
                    filteredResults.add(item)
                }
            }

            return filteredResults
        }

        /**
         * Filter runs this on a worker thread and publishResults on the main thread. A blank
         * constraint, including whitespace only, returns full copies of both lists.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val cameraFilterResults = CameraFilterResults()

            if (constraint.isBlank()) {
                cameraFilterResults.items = ArrayList<ListDataItemCamera>(selectedItems)
                cameraFilterResults.itemCount = selectedItems.size

                // values and count carry the second section; items and itemCount carry the
                // selected section.
                cameraFilterResults.values = ArrayList<ListDataItemCamera>(items)
                cameraFilterResults.count = items.size
            } else {
                val filter = constraint.toString().lowercase(locale)

                val filteredSelectedItems = filterCameras(selectedItems, filter)
                cameraFilterResults.items = filteredSelectedItems
                cameraFilterResults.itemCount = filteredSelectedItems.size

                val filteredItems = filterCameras(items, filter)
                cameraFilterResults.values = filteredItems
                cameraFilterResults.count = filteredItems.size
            }

            return cameraFilterResults
        }

        /**
         * Only replaces the shown lists and the filterActive flag. It sends no change notification
         * itself.
         */
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            val filterResults = results as CameraFilterResults
            // For a blank constraint this copies the live selected set and list, not the results
            // computed earlier.
            if (constraint.isBlank()) {
                filteredSelectedItems.clear()
                filteredSelectedItems.addAll(selectedItems)

                filteredItems.clear()
                filteredItems.addAll(items)

                filterActive = false
            } else {
                val selectedFilteredItems = filterResults.items
                filteredSelectedItems.clear()
                filteredSelectedItems.addAll(selectedFilteredItems)

                // FilterResults.values is typed Any?, hence the cast back to a list.
                val filteredItems = filterResults.values as ArrayList<ListDataItemCamera>
                this@CheckableItemsListAdapter.filteredItems.clear()
                this@CheckableItemsListAdapter.filteredItems.addAll(filteredItems)

                filterActive = true
            }
        }

        private inner class CameraFilterResults : FilterResults() {
            var items: ArrayList<ListDataItemCamera>
            var itemCount: Int

            init {
                items = ArrayList<ListDataItemCamera>()
                itemCount = 0
            }
        }
    }

    /**
     * index is the value that getItemId builds both section ids from. The same object appears in
     * both sections, so isChecked shows on both rows when they are bound again.
     */
    class ListDataItemCamera(title: String, id: String, val index: Int) :
        ListDataItem(ItemType.CAMERA, title, id, "", 0) {
        var isChecked: Boolean = false
            get() = field
    }

    /**
     * The base title is empty. subtitle is the text shown in titleView, and buttonText is the
     * action label.
     */
    class ListDataItemHeader internal constructor(var buttonText: String) :
        ListDataItem(ItemType.TITLE, "") {
        var subtitle: String = ""
        var isActionVisible: Boolean = true
    }

    /**
     * Shares ItemType.TITLE with headers. The adapter picks view types by class, not by ItemType.
     */
    class ListDataItemEmpty internal constructor(title: String) :
        ListDataItem(ItemType.TITLE, title)

    /**
     * Only titleView is bound by the adapter. This row has no click handling.
     */
    class EmptyViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val titleView: TextView
        private val emptyLayout: RelativeLayout

        init {
            titleView = itemView.findViewById(R.id.title)
            emptyLayout = itemView.findViewById(R.id.listItemEmpty)
            if (DeviceUtils.isTablet(itemView.context)) {
                emptyLayout.background = ContextCompat.getDrawable(
                    itemView.context,
                    R.drawable.list_bg_top_divider_tablet
                )
            }
        }
    }
}
