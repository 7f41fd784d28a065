package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Replacement of the base-data module (kd.imc.bdm): hands a list to a consumer in slices of a given size. */
public class CollectionBatchProcessor {
    public static <T> void processInBatches(List<T> list, int size, Consumer<List<T>> consumer) {
        if (list == null) return;
        for (int i = 0; i < list.size(); i += size) consumer.accept(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
    }
}
