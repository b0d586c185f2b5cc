/*
 * Binds one NoteListItem into a row of the all-notes list, as an easyadapter ItemViewHolder. The
 * constructor reads display density and shared preferences once; onSetValues then sets the media
 * controls, pulls "#" words out of the note text as tags, matches those tags against the item's
 * idea names to build links, wires the click listeners, and renders the text in compact or full
 * form. Tag and link clicks are posted on the EventBus as FilterNotesEvent and IdeaLinkEvent. The
 * play and stop buttons share one MediaPlayer captured by their listeners, and the star button
 * saves the Answer model.
 */
package com.mimevia.tools.ideagrowr.notes

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.activeandroid.Model
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.note.CreateNoteActivity
import com.mimevia.tools.ideagrowr.util.FileUtils
import com.mimevia.tools.ideagrowr.util.MyMethods
import com.mimevia.tools.ideagrowr.util.TextUtils
import com.mimevia.tools.ideagrowr.notes.events.FilterNotesEvent
import com.mimevia.tools.ideagrowr.notes.events.IdeaLinkEvent
import com.squareup.picasso.Picasso

import app.ideas.LinkAdapter
import com.mimevia.tools.ideagrowr.note.TagsAdapter

import java.io.File
import java.io.IOException

import org.greenrobot.eventbus.EventBus

import uk.co.ribot.easyadapter.ItemViewHolder
import uk.co.ribot.easyadapter.PositionInfo
import uk.co.ribot.easyadapter.annotations.LayoutId
import uk.co.ribot.easyadapter.annotations.ViewId

@LayoutId(R.layout.all_notes_list_item)
class NoteHolder(view: View) : ItemViewHolder<NoteListItem>(view) {

    @field:ViewId(R.id.bAllNotesEditNote)
    var bAllNotesEditNote: Button? = null

    @field:ViewId(R.id.bAllNotesStar)
    var bAllNotesStar: ImageButton? = null

    @field:ViewId(R.id.bNoteItemPlay)
    var bNoteItemPlay: ImageButton? = null

    @field:ViewId(R.id.bNoteItemStop)
    var bNoteItemStop: ImageButton? = null

    @field:ViewId(R.id.imNoteItemPreview)
    var imNoteItemPreview: ImageView? = null

    @field:ViewId(R.id.layAllNotesItemContent)
    var layAllNotesItemContent: RelativeLayout? = null

    @field:ViewId(R.id.layNotesLinkWrapper)
    var layNotesLinkWrapper: RelativeLayout? = null

    @field:ViewId(R.id.layNotesTagWrapper)
    var layNotesTagWrapper: RelativeLayout? = null

    @field:ViewId(R.id.rvNoteLinks)
    var rvNoteLinks: RecyclerView? = null

    @field:ViewId(R.id.rvNoteTags)
    var rvNoteTags: RecyclerView? = null

    @field:ViewId(R.id.tvNote)
    var tvNote: TextView? = null

    @field:ViewId(R.id.tvNoteDateChanged)
    var tvNoteDateChanged: TextView? = null

    /**
     * Context of the row view; the edit click casts it to AllNotesActivity, so the holder must be
     * built inside that activity.
     */
    private val thisContext: Context = view.context

    /**
     * These preference values are read once, in init, so a later preference change affects only
     * holders created after it.
     */
    private val showNoteCompact: Boolean
    private val showPictureSizeSmall: Boolean
    private val dateFormat: String?

    private val small_width = 50
    /**
     * dp values are converted to pixels as dp * density + 0.5, truncated, which rounds to nearest;
     * at density 2.0, 50 dp gives 100.5 and so 100 px.
     */
    private val small_width_dp: Int
    private val padding_5dp: Int
    private val padding_10dp: Int
    private val padding_50dp: Int

    private val myTextSize : Float

    init {
        val scale = thisContext.resources.displayMetrics.density
        small_width_dp = (small_width * scale + 0.5f).toInt()

        padding_5dp = (5 * scale + 0.5f).toInt()
        padding_10dp = (10 * scale + 0.5f).toInt()
        padding_50dp = (50 * scale + 0.5f).toInt()

        // 14sp converted to pixels; it is applied later with COMPLEX_UNIT_PX, so the compact text
        // ends up 14sp.
        myTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            14f, thisContext.resources.displayMetrics)

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(thisContext)

        showNoteCompact = sharedPreferences.getBoolean("compactNote", false)
        showPictureSizeSmall = sharedPreferences.getBoolean("pictureSize", false)

        // When no format has been saved, the first entry of optionsDateFormats is used;
        // getString's result is nullable, so dateFormat is too.
        val optionsDateFormats = thisContext.resources.getStringArray(R.array.optionsDateFormats)
        dateFormat = sharedPreferences.getString("dateFormatOption", optionsDateFormats[0])
    }

    /**
     * Drops the first character of the tag (the '#' for tags that start with it), lowercases the
     * rest and compares it with each idea name in turn, returning the first matching id; with no
     * match it gives (false, 0). For example, "#MyIdea" is compared as "myidea" and only matches a
     * stored name exactly equal to that.
     */
    private fun isIdeaLink(tag: String): Pair<Boolean, Long> {

        for (ideaEntry in item.ideaNamesWithoutSpaces) {
            val ideaID = ideaEntry.first
            val ideaName = ideaEntry.second

            val tagWithoutHash = tag.drop(1).lowercase()
            if (ideaName == tagWithoutHash) {
                return Pair(true, ideaID)
            }
        }
        return Pair(false, 0L)
    }

    /**
     * sets the links to other ideas in this note
     */
    private fun setNoteLinks(tagNames: ArrayList<String>) {
        // Pairs of (tag text, idea id) in tag order; duplicate tags were already removed by
        // setNoteTags.
        val ideaNames = ArrayList<Pair<String, Long>>()


        for (tagName in tagNames) {
            val isIdeaLinkResult = isIdeaLink(tagName)

            if (isIdeaLinkResult.first) {
                val arrayEntry = Pair(tagName, isIdeaLinkResult.second)
                ideaNames.add(arrayEntry)
            }
        }

        // A link click posts the idea id; the receivers of IdeaLinkEvent are registered elsewhere.
        val linkAdapter = LinkAdapter(ideaNames, { ideaID ->
            EventBus.getDefault().post(IdeaLinkEvent(ideaID))
        })

        // The link area is hidden when no tag names an idea, so rows without links take no space.
        if (ideaNames.isEmpty()) layNotesLinkWrapper?.visibility = View.GONE
        else layNotesLinkWrapper?.visibility = View.VISIBLE

        rvNoteLinks?.adapter = linkAdapter
        // A new adapter and layout manager are attached on every bind, replacing whatever a
        // recycled row held.
        rvNoteLinks?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    /**
     * sets the tags of the note
     */
    private fun setNoteTags(item: NoteListItem): java.util.ArrayList<String> {
        val tagNames = ArrayList<String>()

        // Newlines become spaces so that words on separate lines are split apart; "idea\n#work"
        // yields "idea" and "#work". Any word containing '#' anywhere counts, punctuation
        // included, so "#work," and "#work" are two tags; only exact duplicates are skipped.
        val replacedNewlineWithSpace = item.text.replace("\n", " ")
        for (w in replacedNewlineWithSpace.split(" ")) {
            if (w.contains("#")) {
                if (!tagNames.contains(w)) tagNames.add(w)
            }
        }

        // The filter event gets '#' put in front of the text the adapter reports for the clicked
        // tag.
        val tagAdapter = TagsAdapter(tagNames) { tagText ->
            EventBus.getDefault().post(FilterNotesEvent("#$tagText"))
        }

        if (tagNames.isEmpty()) layNotesTagWrapper?.visibility = View.GONE
        else layNotesTagWrapper?.visibility = View.VISIBLE

        rvNoteTags?.adapter = tagAdapter
        rvNoteTags?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Returned so setNoteLinks can look for idea links among the same tags.
        return tagNames
    }

    /**
     * sets all onClickListeners for the all notes item
     */
    private fun setOnClickListeners(player: MediaPlayer?) {
        // A local copy captured by the play and stop listeners, so both act on the same player;
        // each bind makes new listeners with their own variable.
        var mediaPlayer = player

        // The bound item is stored in each button's tag, and the listeners read it back from the
        // clicked view.
        bAllNotesEditNote?.tag = item
        bNoteItemPlay?.tag = item
        bNoteItemStop?.tag = item

        bAllNotesEditNote?.setOnClickListener { v ->
            val item = v.tag as NoteListItem

            val answerId = item.id
            val ideaId = item.ideaId

            val intent = Intent(thisContext, CreateNoteActivity::class.java)
            intent.putExtra("type", "edit")
            intent.putExtra("answerId", answerId)
            intent.putExtra("ideaId", ideaId)

            thisContext.startActivity(intent)
            (thisContext as AllNotesActivity).finish()
        }

        bNoteItemPlay?.setOnClickListener { v ->
            val item = v.tag as NoteListItem
            bNoteItemPlay?.visibility = View.INVISIBLE
            bNoteItemStop?.visibility = View.VISIBLE
            try {
                // Each play click releases the last player and creates a new one; prepare() blocks
                // until the file is ready.
                mediaPlayer?.release()
                mediaPlayer = MediaPlayer()
                mediaPlayer!!.setDataSource(FileUtils.getCurrentMediaFilePath(item.audioFilename))
                mediaPlayer?.prepare()
                // On natural end the buttons are restored and the player is released.
                mediaPlayer?.setOnCompletionListener { mp ->
                    bNoteItemPlay?.visibility = View.VISIBLE
                    bNoteItemStop?.visibility = View.GONE

                    mp.stop()
                    mp.release()
                }
                mediaPlayer?.start()
            } catch (e: IOException) {
                e.printStackTrace()
                bNoteItemPlay?.visibility = View.VISIBLE
                bNoteItemStop?.visibility = View.GONE
            }

        }

        bNoteItemStop?.setOnClickListener {
            bNoteItemStop?.visibility = View.GONE
            bNoteItemPlay?.visibility = View.VISIBLE

            // Stop is only called while playing; the player is always released and cleared, so the
            // next play click starts fresh.
            if (mediaPlayer?.isPlaying == true) {
                mediaPlayer?.stop()
            }

            mediaPlayer?.release()
            mediaPlayer = null
        }

        // Opens the picture of the item bound at click time, passing its stored picture filename.
        imNoteItemPreview?.setOnClickListener {
            val i = Intent(thisContext, ViewPictureActivity::class.java)
            i.putExtra("pictureURI", item.pictureFilename)
            thisContext.startActivity(i)
        }

        bAllNotesStar?.tag = item

        bAllNotesStar?.setOnClickListener { v ->
            val item = v.tag as NoteListItem
            // The current highlight is loaded from the database by id rather than read from the
            // list item.
            val answer = Model.load(Answer::class.java, item.id)


            // Toggles between "star" and an empty highlight, saves, then sets it on the shown item
            // so the row rebinds with it (the list keeps its order).
            if (answer.highlight == "star") {
                bAllNotesStar?.setImageResource(R.drawable.ic_toggle_star_outline)
                answer.setHighlight("")
                answer.save()

                item.highlight = answer.highlight

            } else {
                bAllNotesStar?.setImageResource(R.drawable.ic_toggle_star)
                answer.setHighlight("star")
                answer.save()

                item.highlight = answer.highlight
            }
        }
    }

    /**
     * function which shows/hides either the preview picture, play button of an all notes item
     */
    private fun showHideMedia(item: NoteListItem): MediaPlayer? {
        // No player is made here; a play click creates one.
        var mediaPlayer: MediaPlayer? = null
        // Stop is hidden at each bind, because a recycled row may still be showing it from an
        // earlier playback.
        bNoteItemStop?.visibility = View.GONE

        // Type strings choose the controls: "picture" shows only the preview, "audio" only play,
        // "picture audio" both, and any other value neither.
        when (item.type) {
            /*text..picture*/        "picture" -> {
                bNoteItemPlay?.visibility = View.GONE
                imNoteItemPreview?.visibility = View.VISIBLE
                showPreview(item)
            }

            /*text..audio*/          "audio" -> {
                bNoteItemPlay?.visibility = View.VISIBLE
                imNoteItemPreview?.visibility = View.GONE
            }

            /*text..picture_audio*/  "picture audio" -> {
                bNoteItemPlay?.visibility = View.VISIBLE
                imNoteItemPreview?.visibility = View.VISIBLE
                showPreview(item)
            }

            /*text*/                 else -> {
                bNoteItemPlay?.visibility = View.GONE
                imNoteItemPreview?.visibility = View.GONE
            }
        }

        return mediaPlayer
    }

    /**
     * shows the preview image of the media item with a scaled down picture size if that option is set
     */
    private fun showPreview(item: NoteListItem) {
        // The picture filename is turned into a full path by FileUtils before Picasso loads it.
        val previewFile = File(FileUtils.getCurrentMediaFilePath(item.pictureFilename))

        // In small mode the view is resized to 50 dp square, in pixels, while Picasso decodes to
        // 50x50 raw pixels; otherwise it decodes to 300x300 and the layout params are left
        // unchanged.
        if (showPictureSizeSmall) {
            val layoutParams = imNoteItemPreview?.layoutParams
            layoutParams?.width = small_width_dp
            layoutParams?.height = small_width_dp
            imNoteItemPreview?.layoutParams = layoutParams
            Picasso.get().load(previewFile).resize(small_width, small_width).centerCrop().into(imNoteItemPreview)
        } else {
            Picasso.get().load(previewFile).resize(300, 300).centerCrop().into(imNoteItemPreview)
        }
    }

    /**
     * Order matters: setNoteTags must run before setNoteLinks, which reads its result, and the
     * media and tag visibility set here are read by the compact block below.
     */
    override fun onSetValues(item: NoteListItem, positionInfo: PositionInfo) {

        var mediaPlayer = this.showHideMedia(item)
        val tagNames: ArrayList<String> = setNoteTags(item)
        this.setNoteLinks(tagNames)
        this.setOnClickListeners(mediaPlayer)


        /*show compact or normal note*/
        if (showNoteCompact) layAllNotesItemContent?.visibility = View.GONE
        else                 layAllNotesItemContent?.visibility = View.VISIBLE

        if (showNoteCompact) {
            // Newlines are flattened so the text fills at most two lines, ending in an ellipsis.
            val compactText = item.renderedText.replace("\n", " ")
            TextUtils.renderHtmlToTextView(tvNoteDateChanged, TextUtils.filterTextForTags(compactText))
            tvNoteDateChanged?.isSingleLine = false
            tvNoteDateChanged?.ellipsize = android.text.TextUtils.TruncateAt.END
            tvNoteDateChanged?.setLines(2)
            tvNoteDateChanged?.setTextSize(TypedValue.COMPLEX_UNIT_PX, myTextSize)

            val bNoteItemPlayIsVisible = bNoteItemPlay?.visibility == View.VISIBLE
            val bNoteItemStopIsVisible = bNoteItemStop?.visibility == View.VISIBLE
            // A 50 dp right padding keeps the text clear of the play or stop button whenever
            // either is visible.
            if (bNoteItemPlayIsVisible || bNoteItemStopIsVisible) tvNoteDateChanged?.setPadding(padding_10dp, 0, padding_50dp, 0)
            else                                                  tvNoteDateChanged?.setPadding(padding_10dp, 0, 0, 0)

            if (layNotesTagWrapper?.visibility == View.VISIBLE) {
                // The margin of 10 is in raw pixels, not dp.
                val layoutParams = rvNoteTags?.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin = 10
            }

        } else {
            // In full mode the date is formatted from item.dateChanged; with no format the date
            // text is set to null and the field is cleared.
            TextUtils.renderHtmlToTextView(tvNote, TextUtils.filterTextForTags(item.renderedText))
            val dateString =
                if (dateFormat != null) MyMethods.getDateStringFromMilliseconds(item.dateChanged, dateFormat)
                else null
            tvNoteDateChanged?.text = dateString
        }

        /*set note information*/
        if (item.highlight == "star") {
            bAllNotesStar?.setImageResource(R.drawable.ic_toggle_star)
        } else {
            bAllNotesStar?.setImageResource(R.drawable.ic_toggle_star_outline)
        }
    }
}
