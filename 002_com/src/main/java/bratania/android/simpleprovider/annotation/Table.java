package bratania.android.simpleprovider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface extending {@link bratania.android.simpleprovider.database.BaseEmptyTable} as a table of a
 * {@link bratania.android.simpleprovider.SimpleProvider}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    /**
     * Table name. It is also the path of the table's content URIs.
     */
    String value();

    /**
     * Sort order used by queries that give none.
     */
    String defaultSortOrder() default "";

    /**
     * {@code true} makes the provider refuse inserts, updates and deletes on this table.
     */
    boolean readOnly() default false;
}
