package com.mimevia.tools.ideagrowr.questionsets

import android.os.Parcel
import android.os.Parcelable

/**
 * Data structure for a ListView item, i.e. a label.
 * This data structure is used for showing labels in customized label lists, e.g.
 * in CreateOwnPerspectiveActivity.
 */
class CreateLabelListItem @JvmOverloads constructor (var text: String?, var labelId: Long = -1): Parcelable {

    /**
     * Function to set the labelId of this object.
     * @param labelId This object's new label id
     */
    fun setLabelId (labelId: Int) {
        // The Int is widened to Long. The constructor's default of -1 stays until this is called.
        this.labelId = labelId.toLong()
    }

    /*
    Everything following this comment is for making CreateLabelListItem a parcelable.
     */

    companion object CREATOR: Parcelable.Creator<CreateLabelListItem> {

        override fun createFromParcel(parcel: Parcel) : CreateLabelListItem {
            return CreateLabelListItem(parcel)
        }


        override fun newArray(size: Int): Array<CreateLabelListItem?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The fields are read in the same order writeToParcel writes them: text first, then labelId. A
     * null text survives the round trip.
     */
    protected constructor(parcel: Parcel) : this(parcel.readString(), parcel.readLong()) // Construct CreateLabelListItem from a Parcel.

    override fun describeContents(): Int {
        // Zero, as no file descriptors are written.
        return 0
    }

    // Write a CreateLabelListItem to a parcel.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // This order must match the Parcel constructor. Swapping it would mix up the string and
        // long reads.
        dest.writeString(text)
        dest.writeLong(labelId)
    }

    override fun toString(): String {
        // For example, a label without an id prints as "-1 : text".
        return "$labelId : $text"
    }
}
