/*
 * Declares an ActiveAndroid table with no columns beyond those that Model adds, and only the
 * no-argument constructor the ORM needs.
 */
package com.mimevia.tools.ideagrowr.data.perspectives;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

@Table(name = "PerspectiveCompositionPart")
public class PerspectiveCompositionPart extends Model {

    // Empty constructor for orm
    public PerspectiveCompositionPart() {
        super();
    }

}
