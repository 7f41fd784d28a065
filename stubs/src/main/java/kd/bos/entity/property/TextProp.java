package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in of the host platform (kd.bos): a text property with its maximum length. */
public class TextProp extends DynamicProperty {
    private final int maxLenth;

    public TextProp(String name, int maxLenth) {
        super(name);
        this.maxLenth = maxLenth;
    }

    public int getMaxLenth() {
        return maxLenth;
    }
}
