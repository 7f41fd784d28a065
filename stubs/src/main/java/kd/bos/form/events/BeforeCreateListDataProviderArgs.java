package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.mvc.list.ListDataProvider;

/** Stand-in of the host platform (kd.bos): lets a list plug-in supply the provider of the list rows. */
public class BeforeCreateListDataProviderArgs extends EventObject {
    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
