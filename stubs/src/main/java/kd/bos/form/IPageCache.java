package kd.bos.form;

import java.util.Map;

/** Stand-in of the host platform (kd.bos): the page cache of one view: texts by key (big objects share the same map). */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    String getBigObject(String key);

    void putBigObject(String key, String value);

    void removeBigObject(String key);

    Map<String, String> getAll();
}
