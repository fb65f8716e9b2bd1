/*
 * A horizontal row of equally weighted buttons with layered rounded backgrounds and one optional
 * selection. Styling is read from the ButtonsLayout attributes in init. The buttons are created
 * once, on first attach, using the overridable count, label and icon hooks, and each button stores
 * a ButtonLayoutViewHolder in its tag. Setting selectedIndex toggles isSelected and bold text on
 * the old and new buttons. A click only reports its index to onButtonClickListener and does not
 * change the selection.
 */
package com.velvoza.mobile.uielements

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.velvoza.mobile.R
import android.content.res.ColorStateList

open class ButtonsLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = R.attr.buttonsLayoutStyle,
    defStyleRes: Int = R.style.ButtonsLayoutDefaultStyle
) : LinearLayout(context, attrs, defStyle) {

    /**
     * Every method that reads a button's tag casts it to this holder, which relies on
     * createButtonView setting the tag.
     */
    class ButtonLayoutViewHolder(itemView: View) {
        val textView: TextView = itemView.findViewById(R.id.buttonTextView)
    }

    private var buttonPadding = 0
    private var cornerRadius = 0f

    protected open fun getButtonsCount() = buttonsCount

    private var borderColor: ColorStateList? = null
        set(value) {
            field = value
            updateBackgrounds()
        }

    var fillColor: ColorStateList? = null
        set(value) {
            field = value
            updateBackgrounds()
        }

    var textColor: ColorStateList? = null
        set(value) {
            field = value
            updateTextColors()
        }

    private var buttonsCount: Int = 2

    /**
     * The views are updated only when the value actually changes, so setting the same index again
     * does nothing.
     */
    var selectedIndex: Int? = null
        set(value) {
            val oldIndex = field
            field = value
            if (value != oldIndex) {
                updateSelection(value, oldIndex)
            }
        }

    /**
     * This list is empty until the first attach, so setters called before then only store their
     * values.
     */
    private val buttonViews: MutableList<View> = mutableListOf()

    init {
        val a = context.theme.obtainStyledAttributes(
            attrs, R.styleable.ButtonsLayout, defStyle, defStyleRes
        )
        try {
            // The indices are positions in R.styleable.ButtonsLayout. Missing padding and radius
            // keep their default of 0.
            buttonPadding = a.getDimension(2, buttonPadding.toFloat()).toInt()
            cornerRadius = a.getDimension(1, cornerRadius)
            // These setters run while buttonViews is still empty, so their update calls have no
            // effect here.
            borderColor = a.getColorStateList(0)
            fillColor = a.getColorStateList(3)
            textColor = a.getColorStateList(4)
        } finally {
            a.recycle()
        }
    }

    protected open fun setButtonsCount(buttonsCount: Int) {
        this.buttonsCount = buttonsCount
    }

    override fun onAttachedToWindow() {
        val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL
        // The guard keeps a detach and reattach from adding a second set of buttons.
        if (buttonViews.isEmpty()) {
            for (index in 0 until getButtonsCount()) {
                val buttonView = createButtonView(index)
                // In RTL each new button is inserted at position 0, so for three buttons the
                // children end up as [2,1,0] while buttonViews stays in index order.
                addView(buttonView, if (isRtl) 0 else index)
                buttonViews.add(buttonView)
            }
        }
        super.onAttachedToWindow()
    }

    private fun hasSelection(): Boolean = selectedIndex != null

    private fun updateBackgrounds() {
        for (index in buttonViews.indices) {
            val buttonView = buttonViews[index]
            val background = createBackground(index)
            buttonView.background = background
        }
    }

    private fun updateTextColors() {
        for (buttonView in buttonViews) {
            (buttonView.tag as ButtonLayoutViewHolder).textView.let {
                it.setTextColor(textColor)
                TextViewCompat.setCompoundDrawableTintList(it, textColor)
            }
        }
    }

    fun interface OnButtonClickListener {
        fun onButtonClick(index: Int?)
    }

    var onButtonClickListener: OnButtonClickListener? = null

    fun clearSelection() {
        if (hasSelection()) {
            selectedIndex = null
        }
    }

    private fun notifyButtonClick(index: Int) {
        onButtonClickListener?.onButtonClick(index)
    }

    private fun updateSelection(selectedIndex: Int?, previouslySelectedIndex: Int?) {
        if (previouslySelectedIndex == selectedIndex) {
            return
        }
        previouslySelectedIndex?.let {
            // getButtonView returns null before the buttons exist. A selection set early is
            // applied instead through isSelected in createButtonView.
            getButtonView(it)?.let {
                it.isSelected = false
                updateTypeface(it)
            }
        }
        selectedIndex?.let {
            getButtonView(it)?.let {
                it.isSelected = true
                updateTypeface(it)
            }
        }
    }

    fun getButtonView(index: Int): View? {
        // Returns null for an index out of range, which includes every index before the first
        // attach.
        if (index !in buttonViews.indices) {
            return null
        }
        return buttonViews[index]
    }

    protected open fun getButtonIcon(index: Int): Drawable? = null

    protected open fun getButtonLabel(index: Int): String = index.toString()

    fun setButtonsEnabled(enable: Boolean) {
        for (buttonView in buttonViews) {
            buttonView.isEnabled = enable
            // Only buttons that already exist are affected. Buttons created later start enabled at
            // full alpha.
            buttonView.alpha = if (enable) 1f else 0.5f
        }
    }

    protected open fun createButtonView(index: Int) =
        LayoutInflater.from(context).inflate(R.layout.button_view_layout, this, false)
            .apply {
                setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding)
                setOnClickListener {
                    notifyButtonClick(index)
                }
                isSelected = selectedIndex?.let { index == it } ?: false
                background = createBackground(index)
                // A width of 0 with a weight of 1 splits the row's width equally among the
                // buttons.
                layoutParams = LayoutParams(
                    0,
                    LayoutParams.WRAP_CONTENT,
                    1f
                )

                val icon = getButtonIcon(index)

                // The tag must be set before updateTypeface, because that method reads the tag.
                tag = ButtonLayoutViewHolder(this).apply {
                    textView.let {
                        it.text = getButtonLabel(index)
                        it.setTextColor(textColor)
                        it.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
                        TextViewCompat.setCompoundDrawableTintList(it, textColor)
                    }
                }
                updateTypeface(this)
            }

    protected open fun updateTypeface(buttonLayout: View) {
        val typeface = Typeface.create(
            Typeface.SANS_SERIF, when (buttonLayout.isSelected) {
                true -> Typeface.BOLD
                else -> Typeface.NORMAL
            }
        )
        (buttonLayout.tag as ButtonLayoutViewHolder).textView.let {
            it.typeface = typeface
        }
    }

    protected open fun applyCornerRadii(drawable: GradientDrawable, index: Int) {
        // Only the first button gets rounded left corners and only the last gets rounded right
        // corners. With a single button, both ends are rounded. The array holds x/y pairs for the
        // top-left, top-right, bottom-right and bottom-left corners.
        val leftRadius = when (index) {
            0 -> cornerRadius
            else -> 0f
        }
        val rightRadius = when (index) {
            (getButtonsCount() - 1) -> cornerRadius
            else -> 0f
        }
        drawable.cornerRadii = floatArrayOf(
            leftRadius, leftRadius,
            rightRadius, rightRadius,
            rightRadius, rightRadius,
            leftRadius, leftRadius
        )
    }

    protected open fun createBackground(index: Int): Drawable {
        val borderLayer = GradientDrawable().apply {
            setColor(borderColor)
            applyCornerRadii(this, index)
        }

        val fillLayer = GradientDrawable().apply {
            setColor(fillColor)
            applyCornerRadii(this, index)
        }

        // The border layer fills the whole button, and the fill layer is inset so the border shows
        // around it. Outer edges are inset by the full padding and inner edges by half of it. For
        // example, with a padding of 8, the outer edges get 8 and each shared edge gets 4+4=8
        // between neighbouring fills.
        val paddingLeft = when (index) {
            0 -> buttonPadding
            else -> buttonPadding / 2
        }
        val paddingRight = when (index) {
            getButtonsCount() - 1 -> buttonPadding
            else -> buttonPadding / 2
        }

        return LayerDrawable(
            arrayOf(borderLayer, fillLayer)
        ).apply {
            setLayerInset(
                1,
                paddingLeft,
                buttonPadding,
                paddingRight,
                buttonPadding
            )
        }
    }
}
