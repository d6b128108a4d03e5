package unnamed;

import java.util.Collection;

public final class Iterables {
    private Iterables() {}

    public static <T> Iterable<T> fromCollection(Collection<T> collection) { return collection; }
}
