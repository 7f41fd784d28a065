package kd.bos.entity.report;

/** Stand-in of the host platform (kd.bos): what a report is queried with: its filter. */
public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
