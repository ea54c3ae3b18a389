/*
 * Binds a settings layout whose views carry no binding expressions, so the binding only locates
 * views and keeps a single pending flag. The constructor maps 24 slots, clears the tags on the
 * root and a LinearLayout found by tag, and calls invalidateAll, which sets the flag to 1.
 * executeBindings only clears it, so hasPendingBindings turns false after the first pass.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import fenvotor.com.saltim.R;

public final class SettingsBinding extends SimpleBaseBinding {

    @Nullable
    public static final android.util.SparseIntArray viewIds;

    static
    {
        // Slots 2 to 23 hold views located by id; slots 0 and 1 are found through their binding
        // tags instead.
        viewIds = new android.util.SparseIntArray();
        viewIds.put(R.id.chat_settings, 2);
        viewIds.put(R.id.data_usage_settings, 3);
        viewIds.put(R.id.auto_burn_settings, 4);
        viewIds.put(R.id.conversation_call_tones_settings, 5);
        viewIds.put(R.id.notification_settings, 6);
        viewIds.put(R.id.alias_section, 7);
        viewIds.put(R.id.avatar, 8);
        viewIds.put(R.id.alias, 9);
        viewIds.put(R.id.open_button, 10);
        viewIds.put(R.id.mpop_settings, 11);
        viewIds.put(R.id.open_devices_button, 12);
        viewIds.put(R.id.imanage_settings, 13);
        viewIds.put(R.id.settings_backup_card_view, 14);
        viewIds.put(R.id.settings_manage_local_attachments_card_view, 15);
        viewIds.put(R.id.settings_find_message_by_id_card_view, 16);
        viewIds.put(R.id.purge_and_fetch, 17);
        viewIds.put(R.id.submit_report, 18);
        viewIds.put(R.id.burn_all_history, 19);
        viewIds.put(R.id.developer_settings, 20);
        viewIds.put(R.id.build_settings, 21);
        viewIds.put(R.id.build_title, 22);
        viewIds.put(R.id.build_state, 23);
    }

    /**
     * Starts at -1 until invalidateAll writes 1; executeBindings writes 0, and any non-zero value
     * means a pass is pending.
     */
    public long dirtyFlags = -1;

    public SettingsBinding(@NonNull final View view, @Nullable final androidx.databinding.DataBindingComponent bindingComponent)
    {
        super(bindingComponent, view);
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, view, 24, null, viewIds);

        final ConstraintLayout boundView0 = (ConstraintLayout) bindings[0];
        LinearLayout boundView1 = (LinearLayout) bindings[1];

        boundView0.setTag(null);
        boundView1.setTag(null);

        setRootTag(view);

        invalidateAll();
    }

    @Override
    public final void executeBindings()
    {
        synchronized (this)
        {
            // Nothing is bound, so a pass consists only of clearing the flag.
            dirtyFlags = 0;
        }
    }

    @Override
    public final boolean hasPendingBindings()
    {
        synchronized (this)
        {
            if (dirtyFlags != 0)
            {
                return true;
            }

            return false;
        }
    }

    @Override
    public final void invalidateAll()
    {
        synchronized (this)
        {
            dirtyFlags = 1;
        }

        requestRebind();
    }

    @Override
    public final boolean onFieldChange(final int localFieldId, final Object object, final int fieldId)
    {
        // No observable fields or LiveData are registered, so there is nothing to handle.
        return false;
    }

    @Override
    public final boolean setVariable(final int variableId, @Nullable final Object value)
    {
        // Reports every variable id as accepted without storing anything.
        return true;
    }
}
