// Small stand-in for ooo.oxo.library.widget.TouchImageView, written for this project: a plain
// ImageView without pinch zoom, inflatable from a layout.
package ooo.oxo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
