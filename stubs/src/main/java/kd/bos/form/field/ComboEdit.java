package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the host platform (kd.bos): a drop-down field whose choices the plug-ins may set. */
public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        state.put("items", items == null ? new ArrayList<ComboItem>() : new ArrayList<>(items));
    }

    @SuppressWarnings("unchecked")
    public List<ComboItem> getComboItems() {
        Object items = state.get("items");
        return items == null ? new ArrayList<>() : (List<ComboItem>) items;
    }
}
