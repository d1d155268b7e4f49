package unnamed;

import java.lang.reflect.Array;

public final class ClassUtils {

    /**
     * The wrapper class of a primitive type (int gives Integer), any other class as it is, so the
     * result can cast a boxed value.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> wrap(Class<T> c) {
        return c.isPrimitive() ? (Class<T>) Array.get(Array.newInstance(c, 1), 0).getClass() : c;
    }
}
