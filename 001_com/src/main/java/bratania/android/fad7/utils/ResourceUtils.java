package bratania.android.fad7.utils;

import android.content.Context;
import android.util.TypedValue;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;

public class ResourceUtils
{

    private ResourceUtils() {/* Category */}

    /**
     * Tries to resolves an attribute in your current theme.
     *
     * @param context a context
     * @param attrId  an ID
     * @return the resolved value, or {@code 0} if the given ID cannot be solved.
     */
    public static int resolveAttribute(@NonNull final Context context, final @IdRes int attrId) {
        // Returns 0 when the attribute cannot be resolved; callers use 0 to mean no resource.
        return resolveAttribute(context, attrId, 0);
    }

    /**
     * Tries to resolves an attribute in your current theme.
     *
     * @param context      a context
     * @param attrId       an ID
     * @param defaultValue a default value to return if the given ID cannot be resolved.
     * @return the resolved value, or {@code defaultValue} if the given ID cannot be solved.
     */
    public static int resolveAttribute(@NonNull final Context context
            , final @IdRes int attrId
            , final int defaultValue)
    {
        TypedValue tmpValue = new TypedValue();
        // The third argument true follows references, so the result is the final resource id; an
        // attribute holding a literal value with no resource id gives 0.
        if (context.getTheme().resolveAttribute(attrId, tmpValue, true))
            return tmpValue.resourceId;
        return defaultValue;
    }

}
