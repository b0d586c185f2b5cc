/*
 * Fills one list row from an IdeaListItem, where the row's layout holds a small, a normal and a
 * label layout and only the one matching the current mode is shown. Two preferences, read once
 * when the holder is built, pick compact or normal and with or without description, but the item's
 * label and perspective-edit flags win over them. onSetValues first computes the mode, then sets
 * visibility for the whole row, then fills title, secondary label, description, star and hashtag
 * chips. The tag adapter's callback posts a FilterIdeasEvent on the default EventBus.
 */
package com.mimevia.tools.ideagrowr.ideas

import android.content.Context
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.ideas.events.FilterIdeasEvent
import com.mimevia.tools.ideagrowr.util.TextUtils

import app.ideas.IdeaListItem
import com.mimevia.tools.ideagrowr.note.TagsAdapter

import org.greenrobot.eventbus.EventBus

import uk.co.ribot.easyadapter.ItemViewHolder
import uk.co.ribot.easyadapter.PositionInfo
import uk.co.ribot.easyadapter.annotations.LayoutId
import uk.co.ribot.easyadapter.annotations.ViewId

/**
 * Every view field below is nullable and each use is a safe call, so a view the layout lacks is
 * skipped instead of throwing.
 */
@LayoutId(R.layout.all_ideas_list_item)
class IdeaHolder(view: View) : ItemViewHolder<IdeaListItem>(view) {

    // DIFFERENT MODES
    private enum class Mode {
        LABEL,
        NORMAL_WITH_DESCRIPTION,
        NORMAL_NO_DESCRIPTION,
        SMALL_WITH_DESCRIPTON,
        SMALL_NO_DESCRIPTON,
        PERSPECTIVE_EDIT
    }

    // HOLDERS FOR VIEWS IN THE XML
    @ViewId(R.id.ivAllIdeasSmallStar)
    var ivAllIdeasSmallStar: ImageView? = null

    @ViewId(R.id.tvAllIdeasSmallIdeaTitle)
    var tvAllIdeasSmallIdeaTitle: TextView? = null

    @ViewId(R.id.tvAllIdeasSmallSecondaryLabel)
    var tvAllIdeasSmallSecondaryLabel: TextView? = null

    @ViewId(R.id.layAllIdeasSmall)
    var layAllIdeasSmall: View? = null
    @ViewId(R.id.ivAllIdeasNormalStar)
    var ivAllIdeasNormalStar: ImageView? = null
    @ViewId(
        R.id.tvAllIdeasNormalIdeaTitle
    )
    var tvAllIdeasNormalIdeaTitle: TextView? = null
    @ViewId(R.id.tvAllIdeasNormalSecondaryLabel)
    var tvAllIdeasNormalSecondaryLabel: TextView? = null
    @ViewId(R.id.tvAllIdeasIdeaDescription)
    var tvAllIdeasIdeaDescription: TextView? = null
    @ViewId(R.id.layAllIdeasNormal)
    var layAllIdeasNormal: View? = null
    @ViewId(R.id.rvIdeaTags)
    var rvIdeaTags: RecyclerView? = null
    @ViewId(R.id.layIdeaTagsWrapper)
    var layIdeaTagsWrapper: RelativeLayout? = null

    @ViewId(R.id.layAllIdeasLabel)
    var layAllIdeasLabel: View? = null
    @ViewId(R.id.tvPerspectiveLabel)
    var tvPerspectiveLabel: TextView? = null

    @ViewId(R.id.ivAllIdeasNormalEdit)
    var ivAllIdeasNormalEdit: ImageView? = null

    // INSTANCE SPECIFIC
    private val thisContext: Context
    /**
     * Both flags are read only in init, so a preference change reaches only holders created
     * afterwards.
     */
    private val showSmall: Boolean
    private val showDescription: Boolean
    /**
     * The default is overwritten on every bind by setMode, which must run before anything that
     * reads mode.
     */
    private var mode = Mode.NORMAL_NO_DESCRIPTION

    init {
        thisContext = view.context
        // Keys "compact" and "description" default to false, so with nothing stored the row uses
        // NORMAL_NO_DESCRIPTION.
        val sp = PreferenceManager.getDefaultSharedPreferences(thisContext)
        showSmall = sp.getBoolean(
                "compact", false
        )
        showDescription = sp.getBoolean(
                "description", false
        )

    }

    private fun setDescriptionText(description: String?) {
        // A non-empty description only sets text and leaves visibility as setVisibilityViews
        // chose, so in a no-description mode the text is set but stays hidden.
        if (description == null || description == "") {
            tvAllIdeasIdeaDescription?.visibility = View.GONE
        } else {
            tvAllIdeasIdeaDescription?.text = description
        }
    }

    private fun setHighlightImage(highlight: String?) {
        // Only the exact string "star" shows the icon. Both stars are toggled because only one of
        // the two layouts is visible at a time.
        if (highlight == "star") {
            ivAllIdeasSmallStar?.visibility = View.VISIBLE
            ivAllIdeasNormalStar?.visibility = View.VISIBLE
        } else {
            ivAllIdeasSmallStar?.visibility = View.GONE
            ivAllIdeasNormalStar?.visibility = View.GONE
        }
    }

    private fun setMode(
        isLabel: Boolean,
        showSmall: Boolean,
        showDescription: Boolean,
        inPerspectiveEditMode: Boolean
    ) {
        // Branch order sets priority: a label wins over edit mode, and edit mode wins over both
        // preferences. Example: isLabel true with inPerspectiveEditMode true gives LABEL; neither
        // flag, showSmall true and showDescription false gives SMALL_NO_DESCRIPTON.
        mode =
                when {
                    isLabel -> {
                        Mode.LABEL
                    }
                    inPerspectiveEditMode -> {
                        Mode.PERSPECTIVE_EDIT
                    }
                    showSmall && showDescription -> {
                        Mode.SMALL_WITH_DESCRIPTON
                    }
                    showSmall && !showDescription -> {
                        Mode.SMALL_NO_DESCRIPTON
                    }
                    !showSmall && showDescription -> {
                        Mode.NORMAL_WITH_DESCRIPTION
                    }
                    else -> {
                        Mode.NORMAL_NO_DESCRIPTION
                    }
                }
    }

    private fun setSecondaryText(secondaryLabelText: String?) {
        // The string "0" hides both secondary labels. A null value is not "0", so it falls to the
        // else branch, where it is set as the text.
        if (secondaryLabelText == "0") {
            tvAllIdeasNormalSecondaryLabel?.visibility = View.GONE
            tvAllIdeasSmallSecondaryLabel?.visibility = View.GONE
        } else {
            // In PERSPECTIVE_EDIT and LABEL the labels keep whatever setVisibilityViews gave them,
            // for example the normal label hidden in edit mode.
            if (mode != Mode.PERSPECTIVE_EDIT && mode != Mode.LABEL) {
                tvAllIdeasNormalSecondaryLabel?.text = secondaryLabelText
                tvAllIdeasSmallSecondaryLabel?.text = secondaryLabelText
                tvAllIdeasNormalSecondaryLabel?.visibility = View.VISIBLE
                tvAllIdeasSmallSecondaryLabel?.visibility = View.VISIBLE
            }
        }
    }

    private fun setTags(ideaListItem: IdeaListItem) {
        val tagList: MutableList<String> = ArrayList()
        // Newlines become spaces before splitting, so tags on separate lines are found. A word
        // counts if it contains "#" anywhere, with punctuation kept, so "#idea," and "#idea" are
        // different tags. Empty pieces from double spaces hold no "#" and drop out. Example: "Try
        // #x\n#x #y" gives [#x, #y], in first-seen order.
        val terms = ideaListItem.description.replace("\n", " ").split(" ").toTypedArray()
        // make sure there are no duplicates for the rv!
        for (s in terms) {
            if (s.contains("#")) {
                if (!tagList.contains(s)) {
                    tagList.add(s)
                }
            }
        }
        // The callback puts "#" in front of whatever text the adapter passes and posts it as a
        // filter request.
        val tagsAdapter = TagsAdapter(tagList) { txt: String ->
            EventBus.getDefault().post(FilterIdeasEvent("#$txt"))
        }
        // The wrapper is hidden when the description has no tags.
        if (tagList.isEmpty()) {
            layIdeaTagsWrapper?.visibility = View.GONE
        } else {
            layIdeaTagsWrapper?.visibility = View.VISIBLE
        }
        // A new adapter and a horizontal, non-reversed layout manager are set on every bind,
        // replacing those from the previous item.
        rvIdeaTags?.adapter = tagsAdapter
        rvIdeaTags?.layoutManager = LinearLayoutManager(
            context, RecyclerView.HORIZONTAL, false
        )
    }

    private fun setTitleText(name: String?) {
        tvAllIdeasNormalIdeaTitle?.text = name
        tvAllIdeasSmallIdeaTitle?.text = name
    }

    /**
     * Each branch sets the same five views, so no visibility carries over from an earlier item
     * bound to this holder.
     */
    private fun setVisibilityViews() {
        when (mode) {
            Mode.SMALL_WITH_DESCRIPTON -> {
                tvAllIdeasIdeaDescription?.visibility = View.VISIBLE
                layAllIdeasSmall?.visibility = View.VISIBLE
                layAllIdeasNormal?.visibility = View.GONE
                layAllIdeasLabel?.visibility = View.GONE
                ivAllIdeasNormalEdit?.visibility = View.GONE
            }
            Mode.SMALL_NO_DESCRIPTON -> {
                tvAllIdeasIdeaDescription?.visibility = View.GONE
                layAllIdeasSmall?.visibility = View.VISIBLE
                layAllIdeasNormal?.visibility = View.GONE
                layAllIdeasLabel?.visibility = View.GONE
                ivAllIdeasNormalEdit?.visibility = View.GONE
            }
            Mode.NORMAL_WITH_DESCRIPTION -> {
                tvAllIdeasIdeaDescription?.visibility = View.VISIBLE
                layAllIdeasSmall?.visibility = View.GONE
                layAllIdeasNormal?.visibility = View.VISIBLE
                layAllIdeasLabel?.visibility = View.GONE
                ivAllIdeasNormalEdit?.visibility = View.GONE
            }
            Mode.NORMAL_NO_DESCRIPTION -> {
                tvAllIdeasIdeaDescription?.visibility = View.GONE
                layAllIdeasSmall?.visibility = View.GONE
                layAllIdeasNormal?.visibility = View.VISIBLE
                layAllIdeasLabel?.visibility = View.GONE
                ivAllIdeasNormalEdit?.visibility = View.GONE
            }
            Mode.LABEL -> {
                tvAllIdeasIdeaDescription?.visibility = View.GONE
                layAllIdeasSmall?.visibility = View.GONE
                layAllIdeasNormal?.visibility = View.GONE
                layAllIdeasLabel?.visibility = View.VISIBLE
                ivAllIdeasNormalEdit?.visibility = View.GONE
            }
            // Edit mode reuses the normal layout but hides its secondary label and star and shows
            // the edit icon.
            Mode.PERSPECTIVE_EDIT -> {
                tvAllIdeasIdeaDescription?.visibility = View.GONE
                layAllIdeasSmall?.visibility = View.GONE
                layAllIdeasNormal?.visibility = View.VISIBLE
                layAllIdeasLabel?.visibility = View.GONE
                tvAllIdeasNormalSecondaryLabel?.visibility = View.GONE
                ivAllIdeasNormalStar?.visibility = View.GONE
                ivAllIdeasNormalEdit?.visibility = View.VISIBLE
            }
        }
    }

    override fun onSetValues(ideaListItem: IdeaListItem, positionInfo: PositionInfo) {
        // Both setVisibilityViews and setSecondaryText read mode, so this call has to come first.
        setMode(ideaListItem.isLabel, showSmall, showDescription, ideaListItem.inPerspectiveEditMode)
        setVisibilityViews()
        // Label rows set only the perspective label. The other views keep their earlier text, but
        // their layouts are hidden.
        if (mode == Mode.LABEL) {
            tvPerspectiveLabel?.text = ideaListItem.perspectiveLabel
        } else {
            setTitleText(ideaListItem.name)
            setSecondaryText(ideaListItem.secondaryLabel)
            // The description is shown after TextUtils.filterTextForTags, but setTags reads the
            // raw description, so the chips come from the unfiltered text.
            setDescriptionText(TextUtils.filterTextForTags(ideaListItem.description))
            setHighlightImage(ideaListItem.highlight)
            setTags(ideaListItem)

        }
    }

}
