/*
 * Wraps one Context so callers can read resources by id without holding a Context themselves; each
 * getter passes straight through to it.
 */
package app.resources;

import android.content.Context;

import androidx.annotation.ArrayRes;
import androidx.annotation.StringRes;

/** The app's strings and string arrays, read from the application context. */
public class ResourceService {

    private final Context context;

    public ResourceService(Context context) {
        this.context = context;
    }

    public String getString(@StringRes int id) {
        return context.getString(id);
    }

    public String getString(@StringRes int id, Object... formatArgs) {
        return context.getString(id, formatArgs);
    }

    /**
     * Makes the same call as the two-argument getString; both fill the string's format
     * placeholders with formatArgs, in order.
     */
    public String getFormattedString(@StringRes int id, Object... formatArgs) {
        return context.getString(id, formatArgs);
    }

    public String[] getStringArray(@ArrayRes int id) {
        return context.getResources().getStringArray(id);
    }
}
