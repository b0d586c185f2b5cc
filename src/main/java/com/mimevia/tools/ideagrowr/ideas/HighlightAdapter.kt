/*
 * An ArrayAdapter of strings that paints drop-down rows, dark gray for the row passed to
 * setSelection and gray for all others.
 */
package com.mimevia.tools.ideagrowr.ideas

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

class HighlightAdapter(context: Context, resource: Int, objects: Array<String>) : ArrayAdapter<CharSequence>(context, resource, objects)
{
    /**
     * -1 matches no row, so every row stays gray until setSelection is called.
     */
    private var mSelectedIndex = -1

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        val view: View = super.getDropDownView(position, convertView, parent)
        view.setBackgroundColor(if (position == mSelectedIndex) Color.DKGRAY else Color.GRAY)
        return view
    }

    fun setSelection(position: Int)
    {
        mSelectedIndex = position
        this.notifyDataSetChanged()
    }
}
