/*
 * Stores a join row that ties one Idea to one PerspectiveLabel. Its static finders query these
 * rows by idea id, by label id or by both.
 */
package com.mimevia.tools.ideagrowr.data.perspectives;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.mimevia.tools.ideagrowr.data.Idea;

import java.util.List;

@Table(name = "IdeaPerspectiveValue")
public class IdeaPerspectiveValue extends Model {

    @Column(name = "label")
    public PerspectiveLabel perspectiveLabel;

    @Column(name = "idea")
    public Idea idea;

    public IdeaPerspectiveValue() {
        super();
    }



    public static List<IdeaPerspectiveValue> findByIdea(Idea idea) {
        return new Select().from(IdeaPerspectiveValue.class).where("idea = ?", idea.getId()).execute();
    }

    /**
     * Takes ids, idea first and label second, and the two where calls must both match. It returns
     * a single row even if several rows match.
     */
    public static IdeaPerspectiveValue findByLabelAndIdea(long idea, long label) {
        return new Select().from(IdeaPerspectiveValue.class).where("label = ?", label).where("idea = ?", idea).executeSingle();
    }

        public static List<IdeaPerspectiveValue> findByLabel(PerspectiveLabel label) {
        // Unlike findByLabelAndIdea, this takes the label object and uses its row id.
        return new Select().from(IdeaPerspectiveValue.class).where("label = ?", label.getId()).execute();
    }

    public IdeaPerspectiveValue(PerspectiveLabel perspectiveLabel, Idea idea) {
        this.perspectiveLabel = perspectiveLabel;
        this.idea = idea;
    }

}
