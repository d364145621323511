/*
 * Pairs a name with a selected flag and is Serializable. equals and hashCode both use the name and
 * the flag.
 */
package app.model;

import java.io.Serializable;
import java.util.Objects;

public class SelectableItem implements Serializable {
    private String name;
    private boolean selected;

    public SelectableItem(String name, boolean selected) {
        this.name = name;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Changing the flag changes equality and the hash, so an item stored in a HashSet or used as a
     * HashMap key may not be found after this call.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other){
            return true;
        }
        if (!(other instanceof SelectableItem)) {
            return false;
        }

        SelectableItem otherMyClass = (SelectableItem) other;

        return this.isSelected() == otherMyClass.isSelected()
                && Objects.equals(this.getName(), otherMyClass.getName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName(), isSelected());
    }
}
