package com.mimevia.tools.ideagrowr.perspectives

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.mimevia.tools.ideagrowr.R

/** Display a perspective name with a selectable radio button for each label. */
class SetPerspectiveView : LinearLayout {
    lateinit var labels: Array<String>
        private set
    lateinit var labelIds: LongArray
        private set
    var perspectiveId: Long = 0
        private set
    private lateinit var rgPerspective: RadioGroup
    private lateinit var tvPerspectiveName: TextView
    var initalSelectedLabelId: Long = 0
        private set

    /** Instantiate view. */
    constructor(context: Context) : super(context) {
        // Without data the view shows an empty name and no labels, with -1 as the perspective and
        // selected label ids.
        init(context, "", arrayOf(), longArrayOf(), -1L, -1L)
    }

    /** Instantiate view. */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, "", arrayOf(), longArrayOf(), -1L, -1L)
    }

    /** @param options For each label there will be a selectable option. */
    constructor(context: Context, name: String, options: Array<String>, providedLabelIds: LongArray, perspectiveId: Long, initialSelectedLabel: Long) : super(context) {
        init(context, name, options, providedLabelIds, perspectiveId, initialSelectedLabel)
    }

    private fun init(context: Context, name: String, labels: Array<String>, labelIds: LongArray, perspectiveId: Long, initialSelectedLabelId: Long) {
        val inflater = LayoutInflater.from(context)
        // Inflates into this view. The layout must provide tvPerspectiveName and the radio group.
        inflater.inflate(R.layout.view_set_perspective, this)

        tvPerspectiveName = findViewById(R.id.tvPerspectiveName)
        rgPerspective = findViewById(R.id.rgPerspective)

        this.labels = labels
        this.labelIds = labelIds

        // For each label provided, add a radio button and add it to the radio group
        for (label in labels) {
            // Each label's radio goes before the group's last child, so radio index i matches
            // labels[i], and the layout's own radio stays last.
            val rb = RadioButton(context)
            rb.text = label

            // getDimension returns pixels; dividing by density gives the value in dp, which is
            // then applied as sp. For example, 24 px at density 2 gives a text size of 12.
            val sizeInDp = (this.context.resources.getDimension(R.dimen.radio_button_text_size) / resources.displayMetrics.density)
            rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeInDp)

            // Insert before the last child of the group
            rgPerspective.addView(rb, rgPerspective.childCount - 1)
        }

        // Set all attributes given
        this.labelIds = labelIds
        tvPerspectiveName.text = name
        this.perspectiveId = perspectiveId
        this.initalSelectedLabelId = initialSelectedLabelId
    }

    /** Get the checked radio for this perspective. The location of the checked radio also points to that label. */
    fun getCheckedIndex(): Int {
        for (idx in 0..rgPerspective.childCount - 1) {
            val child = rgPerspective.getChildAt(idx)
            // Every child of the group must be a RadioButton, or this cast throws.
            val childRadio = child as RadioButton

            if (childRadio.isChecked) {
                return idx
            }
        }

        // Returns -1 when no radio is checked.
        return -1
    }

    /**
     * Returns -1 when nothing is checked. It also returns -1 when the checked index is past
     * labelIds, such as the trailing radio from the layout.
     */
    fun getCheckedLabelId(): Long {
        for (idx in 0..rgPerspective.childCount - 1) {
            val child = rgPerspective.getChildAt(idx)
            val childRadio = child as RadioButton

            if (childRadio.isChecked) {
                // Return the id of this label
                return if (idx <= labelIds.size - 1) labelIds[idx] else -1L
            }
        }

        return -1L
    }

    /** Set the checked radio for this perspective. */
    fun setCheckedIndex(index: Int) {
        for (idx in 0..rgPerspective.childCount - 1) {
            val child = rgPerspective.getChildAt(idx)
            val childRadio = child as RadioButton

            // An index outside the children unchecks every radio.
            childRadio.isChecked = idx == index
        }
    }

    /** Get the name as set on this perspective. */
    fun getPerspectiveName(): String {
        return tvPerspectiveName.text.toString()
    }

    /** Returns true if the checked label differs from the initially selected label. */
    fun isChanged(): Boolean {
        // Returns false when nothing is checked and the initial id was -1, because both sides are
        // -1.
        return getCheckedLabelId() != initalSelectedLabelId
    }
}
