/*
 * Immutable holder for a pack's id, grid size, emoticon list and optional group emoticon. Cells
 * per page are rows times columns, so a 3 x 7 pack shows 21 emoticons a page.
 */
package emoticon;

import java.util.List;

/**
 * A set of emoticons shown on pages of rows x columns cells, with an optional group emoticon
 * (the pack's icon) and the id that taps report.
 */
public class EmoticonPack {
    private final String packId;
    private final int rowCount;
    private final int columnCount;
    /**
     * The list is kept as given, not copied, so later changes made through the caller's list show
     * up here.
     */
    private final List<Emoticon> emoticons;
    private final Emoticon groupEmoticon;

    public EmoticonPack(String packId, int rowCount, int columnCount, List<Emoticon> emoticons, Emoticon groupEmoticon) {
        this.packId = packId;
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        this.emoticons = emoticons;
        this.groupEmoticon = groupEmoticon;
    }

    public String getPackId() {
        return packId;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public List<Emoticon> getEmoticons() {
        return emoticons;
    }

    /** Null for a pack without one. */
    public Emoticon getGroupEmoticon() {
        return groupEmoticon;
    }
}
