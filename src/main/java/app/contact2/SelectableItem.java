/*
 * Holds a list row's texts, id and rank, together with its own checked flag. A numeric state field
 * drives the active and blocked queries.
 */
package app.contact2;

import android.widget.Checkable;

public class SelectableItem implements Checkable {
    protected long id;
    protected String detail;
    protected String title;
    protected String summary;
    private String label;
    int rank;
    /**
     * 1 means active and 2 means blocked. The default 0, or any other value, is neither.
     */
    private int state;
    boolean checked;
    /**
     * Parameters arrive as summary, title, label, detail, so callers must keep this order. state
     * and checked start at 0 and false.
     */
    public SelectableItem(String summary, String title,String label,String detail, long id, int rank) {
        this.title = title;
        this.label = label;
        this.summary = summary;
        this.id = id;
        this.rank = rank;
        this.detail=detail;
    }

    public String getLabel() {
        return label;
    }
    public long getId() {
        return id;
    }
    public int getRank() {
        return rank;
    }
    public String getDetail() {
        return detail;
    }
    public String getTitle() {
        return title;
    }
    public boolean isActive() {
        return this.state == 1;
    }
    public boolean isBlocked() {
        return this.state == 2;
    }
    public void setState(int state) {
        this.state = state;
    }


    @Override
    public boolean isChecked() {
        return checked;
    }


    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }


    @Override
    public void toggle() {
        this.checked=!checked;
    }

}
