package com.mimevia.tools.ideagrowr.questionsets

import android.os.Parcel
import android.os.Parcelable

/**
 * Data structure for a ListView item, i.e. a question.
 * This data structure is used for showing questions in customized question lists, e.g.
 * in CreateOwnSetActivity.
 */
class CreateQuestionListItem @JvmOverloads constructor (var text: String?, var questionId: Long = -1): Parcelable {

    /**
     * Function to set the questionId of this object.
     * @param questionId This object's new question id
     */
    fun setQuestionId (questionId: Int) {
        // The Int is widened to Long. Until then, questionId keeps the constructor default of -1.
        this.questionId = questionId.toLong()
    }

    /*
    Everything following this comment is for making CreateQuestionListItem a parcelable.
     */

    companion object CREATOR: Parcelable.Creator<CreateQuestionListItem> {

        /**
         * The new item is built by the Parcel constructor, which must read in write order.
         */
        override fun createFromParcel(parcel: Parcel) : CreateQuestionListItem {
            return CreateQuestionListItem(parcel)
        }


        override fun newArray(size: Int): Array<CreateQuestionListItem?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The string is read before the long, matching writeToParcel. A null text is kept.
     */
    protected constructor(parcel: Parcel) : this(parcel.readString(), parcel.readLong()) // Construct CreateQuestionListItem from a Parcel.

    override fun describeContents(): Int {
        // Zero, since no file descriptors are included.
        return 0
    }

    // Write a CreateQuestionListItem to a parcel.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Text must be written first and questionId second, or the Parcel constructor reads the
        // wrong types.
        dest.writeString(text)
        dest.writeLong(questionId)
    }

    override fun toString(): String {
        // For example, an item without an id prints as "-1 : text".
        return "$questionId : $text"
    }
}
