/*
 * Stores one named, ranked value of a Perspective. getIdeas follows IdeaPerspectiveValue join rows
 * back to the ideas tagged with this label.
 */
package com.mimevia.tools.ideagrowr.data.perspectives;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.mimevia.tools.ideagrowr.data.Idea;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@Table(name = "PerspectiveLabel")
public class PerspectiveLabel extends Model {
    @Column(name = "parentPerspective")
    public Perspective perspective;

    @Column(name = "name")
    public String name;

    /**
     * The Java field is rank, but it is stored in the rankValue column.
     */
    @Column(name = "rankValue")
    public int rank;

    public PerspectiveLabel() {
        super();
    }

    /**
     * Finds join rows by this label's id, and the HashSet collapses ideas that are linked more
     * than once. Because of the set, the returned list follows no query order.
     */
    public List<Idea> getIdeas() {
        List<IdeaPerspectiveValue> ideaPerspectiveValues = new Select().all().from(IdeaPerspectiveValue.class).where("label = ?", this.getId()).execute();
        // Remove duplicate values
        HashSet<Idea> ideas = new HashSet<Idea>();
        for (IdeaPerspectiveValue ideaPerspectiveValue : ideaPerspectiveValues) {
            ideas.add(ideaPerspectiveValue.idea);
        }
        return new ArrayList<Idea>(ideas);
    }

    public PerspectiveLabel(Perspective perspective, String name, int rank) {
        this.perspective = perspective;
        this.name = name;
        this.rank = rank;
    }
}
