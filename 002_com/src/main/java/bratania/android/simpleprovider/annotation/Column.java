package bratania.android.simpleprovider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@code String} constant of a {@link Table} as a column; the constant's value is the column name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    /**
     * SQLite column types.
     */
    enum Type {
        INTEGER, TEXT, REAL, BLOB
    }

    /**
     * Has no default, so every column must name its SQLite type.
     */
    Type type();

    boolean notNull() default false;

    /**
     * {@code true} gives the column {@link #defaultValueAsLong()} as default value.
     */
    boolean hasDefaultValue() default false;

    /**
     * Applies only when hasDefaultValue is true; this 0 alone sets no default.
     */
    long defaultValueAsLong() default 0;
}
