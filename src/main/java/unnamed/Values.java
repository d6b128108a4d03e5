package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class Values {
    private Values() {}

    public static boolean equal(Object a, Object b) { return Objects.equals(a, b); }

    @SafeVarargs
    public static <T> List<T> listOf(T... items) { return Arrays.asList(items); }
}
