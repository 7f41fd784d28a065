package kd.bos.dataentity.entity;

import java.io.Serializable;

/** Stand-in of the host platform (kd.bos): a text shown to the user (one locale only). */
public class LocaleString implements Serializable {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
