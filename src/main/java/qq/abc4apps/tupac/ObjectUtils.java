/*
 * A static holder for null-safe equality; the private constructor keeps it from being
 * instantiated.
 */
package qq.abc4apps.tupac;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a non-null.
     */
    static boolean equal(final Object a, final Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
