package cern.nxcals.common.utils;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * This utility provides methods that leverage reflection and are useful when the need of accessing
 * some objects to manipulate is mandatory.
 */
@SuppressWarnings("WeakerAccess")
public final class ReflectionUtils {

    @CanIgnoreReturnValue
    public static <T> T enhanceWithId(T identifiableObject, Long id) {
        // This writes the field named "id" directly and bypasses setters. The field may be private
        // or inherited. If no such field exists, FieldUtils throws IllegalArgumentException.
        return setField(identifiableObject, "id", id);
    }

    @CanIgnoreReturnValue
    public static <T> T enhanceWithRecVersion(T versionedObject, Long recVersion) {
        return setField(versionedObject, "recVersion", recVersion);
    }

    public static <T> long extractRecVersion(T versionedObject) {
        // A null recVersion throws when unboxed to long. A non-Long field fails with
        // ClassCastException.
        return getField(versionedObject, "recVersion");
    }

    /**
     * Sets the field value directly from the object entity.
     *
     * @throws IllegalArgumentException When the access to the field is illegal.
     */
    private static <T> T setField(T object, String fieldName, Object value) {
        try {
            // true forces access to non-public fields.
            FieldUtils.writeField(object, fieldName, value, true);
            return object;
        }
        catch (IllegalAccessException e) {
            // Callers only need to handle unchecked exceptions.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Gets the field value directly from the object entity.
     *
     * @throws IllegalArgumentException When the access to the field is illegal.
     */
    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    private static <T, P> P getField(T object, String fieldName) {
        try {
            // This cast is unchecked; a type mismatch shows up at the caller's assignment.
            return (P) FieldUtils.readField(object, fieldName, true);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private ReflectionUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
