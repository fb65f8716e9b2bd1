/*
 * Array adapter that builds each settings row from a Preference and routes user input to
 * SettingsViewModel. For every position it inflates a fresh row, sets the title and content
 * description, and then picks controls by item type. Checkable items get a switch,
 * SelectablePreference items get an interval seekbar or a row click, SliderItem items get both a
 * seekbar and a switch, and ValuePreference items get a row click that opens their value. Handlers
 * update the item where needed and forward the change to the view model. setItems keeps the
 * private items list and the base adapter's list in step.
 */
package com.velvoza.mobile.ux.settings

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Switch
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.velvoza.mobile.R
import com.velvoza.mobile.preferences.Checkable
import com.velvoza.mobile.preferences.IntervalSettingsItem
import com.velvoza.mobile.preferences.Preference
import com.velvoza.mobile.preferences.SelectablePreference
import com.velvoza.mobile.preferences.SliderItem
import com.velvoza.mobile.preferences.ValuePreference
import com.velvoza.mobile.uielements.IntervalSeekbar
import com.velvoza.mobile.viewmodel.SettingsViewModel

/**
 * getView reads rows from items, while the base adapter counts rows from its own list, so the two
 * must hold the same contents.
 */
class SettingsAdapter(val ctx: Context, private val layoutResId: Int, private var items: ArrayList<Preference>, val viewModel: SettingsViewModel) : ArrayAdapter<Preference>(ctx, layoutResId, items) {

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new row is inflated on every call and convertView is ignored, which is why the
        // ViewHolder lint warning is suppressed. No listener or visibility carries over from a
        // recycled row.
        val viewHolder: View = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_settings_item, parent, false)
        val settingsTitle: TextView = viewHolder.findViewById<View>(R.id.settings_title) as TextView
        val settingsDescription: TextView = viewHolder.findViewById<View>(R.id.settings_description) as TextView
        val separator: View = viewHolder.findViewById<View>(R.id.separator)
        val toggleButton: Switch = viewHolder.findViewById(R.id.settings_toggle_button) as Switch
        val intervalsSeekbar : IntervalSeekbar = viewHolder.findViewById(R.id.seekbar_intervals)

        val item: Preference = items[position]
        viewHolder.contentDescription = item.description
        settingsTitle.text = item.title

        // Rows whose isEnabled is true get only the styled title, a hidden separator and no click
        // handler. The description and any controls are bound only in the else branch.
        if (item.isEnabled) {
            // The resource-only setTextAppearance starts at API 23. Older versions need the
            // Context overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                settingsTitle.setTextAppearance(R.style.SettingTitleTextStyle)
            } else {
                @Suppress("DEPRECATION")
                settingsTitle.setTextAppearance(context, R.style.SettingTitleTextStyle)
            }
            separator.visibility = View.GONE
            viewHolder.setOnClickListener(null)
        } else {
            // The plain description is set first. bindDescription replaces it with HTML only for
            // the usage-data row.
            settingsDescription.text = item.description
            bindDescription(item, settingsDescription)
            if (item is Checkable) {
                toggleButton.visibility = View.VISIBLE
                // The initial state is set before a listener exists, so showing the row does not
                // call onToggle.
                toggleButton.isChecked = item.isChecked
                toggleButton.setOnCheckedChangeListener { _, isChecked ->
                    item.isChecked = isChecked
                    // The item's own flag is updated before the view model is told, with the
                    // item's order as its position.
                    viewModel.onToggle(item, item.order, isChecked)
                }
            } else if (item is SelectablePreference) {
                if (item is IntervalSettingsItem) {
                    intervalsSeekbar.visibility = View.VISIBLE
                    intervalsSeekbar.setIntervals(item.options.intervals)
                    // A null current value is passed as an empty string.
                    intervalsSeekbar.setProgress(item.options.value.orEmpty())
                    intervalsSeekbar.setListener(object : IntervalSeekbar.IntervalChangeListener{
                        override fun onIntervalChanged(newInterval: String) {
                            // The chosen interval string is saved under the item's
                            // sharedPreferencesKey.
                            viewModel.updateValue(item.sharedPreferencesKey, newInterval)
                        }
                    })
                } else {
                    viewHolder.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            viewModel.onSelected(item, item.order)
                        }
                    })
                }
            } else if (item is SliderItem) {
                intervalsSeekbar.visibility = View.VISIBLE
                // The seekbar is locked while the switch is on. For example, a toggled item shows
                // the switch checked and the seekbar disabled.
                intervalsSeekbar.isEnabled = !item.isToggled()
                toggleButton.visibility = View.VISIBLE
                intervalsSeekbar.setIntervals(item.intervals)
                intervalsSeekbar.setListener(object : IntervalSeekbar.IntervalChangeListener{
                    override fun onIntervalChanged(newInterval: String) {
                        viewModel.updateSlider(newInterval, item)
                    }
                })
                intervalsSeekbar.setProgress(item.progress)
                // As with Checkable rows, the switch is set before its listener is attached, so
                // binding does not call updateSlider.
                toggleButton.isChecked = item.isToggled()
                toggleButton.setOnCheckedChangeListener { _, isChecked ->
                    intervalsSeekbar.isEnabled = !isChecked
                    item.setChecked(isChecked)
                    if (isChecked) {
                        viewModel.updateSlider(item = item, isChecked = true)
                    } else {
                        viewModel.updateSlider(item = item, isUnChecked = true)
                    }
                }
            } else if (item is ValuePreference) {
                viewHolder.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // A click does nothing when the item has no value.
                        item.value?.let {
                            viewModel.openValue(it)
                        }
                    }
                })
            }
        }

        return viewHolder
    }

    fun setItems(newData: ArrayList<Preference>) {
        this.items = newData
        // The adapter's own list gives the row count and items, so it takes the new rows too.
        clear()
        addAll(newData)
    }

    private fun bindDescription(item: Preference, tvDescription: TextView) {
        // The row is matched by its title text against a string resource, so only the usage-data
        // row gets the HTML description and the privacy link click.
        if (item.title == ctx.getString(R.string.provide_usage_data)) {
            tvDescription.text = HtmlCompat.fromHtml(item.description ?: "", 0)
            tvDescription.contentDescription = "PrivacyLink"
            tvDescription.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ctx.getString(R.string.privacy_link)))
                    // NEW_TASK lets startActivity work when the adapter's context is not an
                    // Activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }
            })
        }
    }

}
