package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;

/** Stand-in of the host platform (kd.bos): the filter panel of a list: set up with its columns, then searched with the values entered. */
public class FilterContainer extends Control {
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

    public void addAfterSearchClickListener(AfterSearchClickListener listener) {
        listeners.add(listener);
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        listeners.add(listener);
    }

    public void setBillFormId(String billFormId) {
        state.put("billFormId", billFormId);
    }

    public void setNeedShareScheme(boolean needShareScheme) {
        state.put("needShareScheme", needShareScheme);
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /** Sets the panel up: the init listeners see (and may change) its columns. */
    public void init() {
        FilterContainerInitEvent e = new FilterContainerInitEvent(this, commonFilterColumns);
        tell(FilterContainerInitListener.class, l -> l.filterContainerInit(e));
    }

    /** The search button with the values entered per field: tells the search listeners. */
    public SearchClickEvent search(Map<String, Object> values, List<Long> mainOrgIds) {
        SearchClickEvent e = new SearchClickEvent(this, values, mainOrgIds);
        tell(AfterSearchClickListener.class, l -> l.click(e));
        return e;
    }
}
