/*
 * Stores a Perspective, a named grouping whose values are the PerspectiveLabel rows that point at
 * it. The predefined set comes from string resources. hasAllPredefined compares the resource
 * titles with stored names, and createPredefined saves a perspective with its labels and then
 * posts a ReloadPerspectivesEvent on the default EventBus. loadAll and getLabels return rows
 * sorted by name, while getLast returns the final row of an unordered query.
 */
package com.mimevia.tools.ideagrowr.data.perspectives;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.mimevia.tools.ideagrowr.R;
import com.mimevia.tools.ideagrowr.perspectives.events.ReloadPerspectivesEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

@Table(name = "Perspective")
public class Perspective extends Model {

    /**
     * May be null. isProtected treats a null name as protected, and getNonNullName maps it to "".
     */
    @Column(name = "name", notNull = false)
    public String name;

    @Column(name = "description")
    public String description;

    @Column(name = "type")
    public String type;

    @Column(name = "author")
    public String author;

    /**
     * Together with a null name, this makes isProtected return true.
     */
    @Column(name = "isDefault")
    public boolean defaultPerspective;

    @Column(name = "isUsedForIdeas")
    public boolean usedForIdeas;

    @Column(name = "providedByApp")
    public Boolean providedByApp;

    // Empty constructor for orm
    public Perspective() {
        super();
    }

    /**
     * Returns true only if every predefined title, in the context's current resource language,
     * equals some stored name. For example, with a stored "Status" row but no match for the
     * categories title, it returns false.
     */
    public static boolean hasAllPredefined(Context context) {
        // Check if perspectives have been created already (check if the required categories have been created)
        List<Perspective> perspectives = Perspective.loadAll();
        boolean allRequiredPerspectivesPresent = true;
        for (PredefinedPerspective predefinedPerspective : PredefinedPerspective.values()) {
            String title = predefinedPerspective.getTitle(context);
            boolean present = false;
            for (Perspective perspective : perspectives) {
                if (title.equals(perspective.getNonNullName())) {
                    present = true;
                }
            }
            if (!present) {
                allRequiredPerspectivesPresent = false;
            }
        }
        return allRequiredPerspectivesPresent;
    }

    /**
     * Does not check for existing rows, so a second call adds a second perspective with the same
     * title.
     */
    public static void createPredefined(Context context, PredefinedPerspective predefinedPerspective) {
        String[] values = predefinedPerspective.getValues(context);
        String title = predefinedPerspective.getTitle(context);

        // Marks the row as default, used for ideas and provided by the app, so isProtected returns
        // true for it.
        Perspective perspective = new Perspective(title, "",
                "Alex Example", true, true, true, "TYPE_GROUPING");
        // Saved before the labels so it has a row id for their parentPerspective column.
        perspective.save();
        for (String value : values) {
            // Every predefined label gets rank 1, so their order comes from the name sort in
            // getLabels.
            PerspectiveLabel perspectiveLabel = new PerspectiveLabel(perspective, value, 1);
            perspectiveLabel.save();
        }
        // Posted only after the perspective and all its labels are saved.
        EventBus.getDefault().post(new ReloadPerspectivesEvent());
    }

    public static List<Perspective> loadAll() {
        return new Select().all().from(Perspective.class).orderBy("name ASC").execute();
    }

    public static Perspective getLast() {
        List<Perspective> perspectives = new Select().from(Perspective.class).execute();
        // The query has no orderBy, so "last" is whatever row the database returns last. An empty
        // table makes get(-1) throw IndexOutOfBoundsException.
        return perspectives.get(perspectives.size() - 1);
    }

    public List<PerspectiveLabel> getLabels() {
        // Uses this perspective's row id, so an unsaved perspective matches no labels.
        return new Select().all().from(PerspectiveLabel.class)
                .where("parentPerspective = ?", this.getId()).orderBy("name ASC").execute();
    }

    public Perspective(String name, String description, String author, boolean defaultPerspective,
                       boolean usedForIdeas, boolean providedByApp, String type) {
        this.name = name;
        this.description = description;
        this.author = author;
        this.defaultPerspective = defaultPerspective;
        this.usedForIdeas = usedForIdeas;
        this.providedByApp = providedByApp;
        this.type = type;
    }

    public boolean isProtected() {
        return (name == null || defaultPerspective);
    }

    public String getNonNullName() {
        return name == null ? "" : name;
    }

    /**
     * Perspectives provided by the app, with title and labels taken from resources.
     */
    public enum PredefinedPerspective {
        CATEGORIES(
                R.string.predefined_perspective_categories,
                R.array.predefined_perspective_categories
        ),
        STATUS(
                R.string.predefined_perspective_status,
                R.array.predefined_perspective_status
        );

        private int stringRes;
        private int arrayRes;

        PredefinedPerspective(int stringRes, int arrayRes) {
            this.stringRes = stringRes;
            this.arrayRes = arrayRes;
        }

        public String[] getValues(Context context) {
            return context.getResources().getStringArray(arrayRes);
        }

        public String getTitle(Context context) {
            return context.getResources().getString(stringRes);
        }

    }

}
