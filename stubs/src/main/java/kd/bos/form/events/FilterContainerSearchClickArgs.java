package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.form.control.events.SearchClickEvent;

/** Stand-in of the host platform (kd.bos): the search button of a list's filter panel was clicked. */
public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        super(searchClickEvent.getSource());
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }
}
