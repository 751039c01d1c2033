/*
 * Pairs a fixed value with a changeable checked flag that starts false, for list rows that are
 * ticked on and off.
 */
package app.util2;

/**
 * A list value with its own checked flag.
 */
public class CheckableItem<T> {
    private final T value;
    private boolean checked;

    public CheckableItem(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
