/*
 * Value type that names one encoded field together with a map of extra properties keyed by class.
 * Equality, hashing and toString all combine the name and that map.
 */
package encoding;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Map;

public final class FieldDescriptor {
    public final String name;
    /**
     * Stored exactly as passed in; of() supplies an empty immutable map.
     */
    public final Map<Class<?>, Object> properties;

    public FieldDescriptor(String name, Map<Class<?>, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

    @NonNull
    public static FieldDescriptor of(@NonNull String name) {
        return new FieldDescriptor(name, Collections.emptyMap());
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof FieldDescriptor)) {
            return false;
        } else {
            FieldDescriptor that = (FieldDescriptor)o;
            // For example, two results of of("id") are equal, because the names match and both
            // maps are empty.
            return this.name.equals(that.name) && this.properties.equals(that.properties);
        }
    }

    @Override
    public final int hashCode() {
        // Computed as 31 times the name's hash plus the map's hash. A null name or map throws
        // NullPointerException here and in equals.
        return 31 * this.name.hashCode() + this.properties.hashCode();
    }

    @Override
    @NonNull
    public final String toString() {
        // Prints only the property values, not their class keys.
        return "FieldDescriptor{name=" + this.name + ", properties=" + this.properties.values() + "}";
    }
}
