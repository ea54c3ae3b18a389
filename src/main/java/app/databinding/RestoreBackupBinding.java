/*
 * Drives a backup-restore screen from a ContactDetails object whose four LiveData values
 * (progress, failed, inProgress, message) are observed in local field slots 0 to 3. A LiveData
 * change comes in through onFieldChange, sets that slot's dirty bit and leads to executeBindings.
 * That pass snapshots and clears the flags, rereads and re-registers only the LiveData whose bits
 * are set, and derives visibilities, texts, tint and progress from them. Setting a new details
 * object marks bit 0x10, which every section's mask includes.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.viewmodel.ContactDetails;
import fenvotor.com.saltim.R;

public final class RestoreBackupBinding extends DetailsBinding {

    @Nullable
    public static final android.util.SparseIntArray viewIds;

    static
    {
        // Views with ids but no binding expressions get fixed slots 9 to 11 so mapBindings can
        // place them in the array.
        viewIds = new android.util.SparseIntArray();
        viewIds.put(R.id.restore_image_view, 9);
        viewIds.put(R.id.restore_in_progress_text_view, 10);
        viewIds.put(R.id.restore_skip_text_view, 11);
    }

    // Dirty bits: 0x1 progress, 0x2 failed, 0x4 inProgress, 0x8 message, 0x10 details, 0x20 invalidate all
    public long dirtyFlags = -1;

    public RestoreBackupBinding(@NonNull final View view, @Nullable final androidx.databinding.DataBindingComponent bindingComponent)
    {
        // Twelve slots: the three id-mapped views plus the expression-bound views found by their
        // tags.
        this(view, bindingComponent, ViewDataBinding.mapBindings(bindingComponent, view, 12, null, viewIds));
    }

    private RestoreBackupBinding(final View view, final androidx.databinding.DataBindingComponent bindingComponent, final Object[] bindings)
    {
        super(bindingComponent, view, (LinearLayout) bindings[7], (TextView) bindings[5], (ImageView) bindings[9],
          (LinearLayout) bindings[2], (TextView) bindings[6], (ProgressBar) bindings[3], (Button) bindings[8],
          (TextView) bindings[11], (TextView) bindings[4], (TextView) bindings[1]);

        final RelativeLayout boundView0 = (RelativeLayout) bindings[0];

        boundView0.setTag(null);
        rootLayout.setTag(null);
        titleView.setTag(null);
        progressLayout.setTag(null);
        statusView.setTag(null);
        progressBar.setTag(null);
        endButton.setTag(null);
        nameView.setTag(null);
        infoView.setTag(null);

        setRootTag(view);

        // Sets bit 0x20 so the first pass computes every view.
        invalidateAll();
    }

    @Override
    public final void executeBindings()
    {
        long dirtyFlagsTemp;

        synchronized (this)
        {
        	dirtyFlagsTemp = dirtyFlags;
        	dirtyFlags = 0;
        }

        // Read once into a local so the whole pass works on one details object even if setDetails
        // runs meanwhile.
        ContactDetails details = this.details;

        String message = null;
        MutableLiveData<Boolean> details_failed = null;

        int progress;
        Boolean details_failed_getValue;
        boolean failed;
        int titleVisibility;
        int progressColor;
        int nameVisibility;
        String endButtonText;
        boolean inProgress;
        boolean notInProgress;
        String infoText;
        int rootVisibility;

        // 0x3f covers all six input bits; when none is set, the else branch zeros every value and
        // none of the view sections below runs.
        if ((0x3fL & dirtyFlagsTemp) != 0L)
        {
            if ((0x31L & dirtyFlagsTemp) != 0L)
            {
                final LiveData<Integer> details_progress;

                if (details != null)
                {
                    details_progress = details.getProgress();
                }
                else
                {
                    details_progress = null;
                }

                // Registers the progress LiveData in slot 0 so its changes come back as
                // localFieldId 0; with null details, null is registered and progress unboxes to 0.
                updateLiveDataRegistration(0, details_progress);

                progress = ViewDataBinding.safeUnbox(details_progress != null ? details_progress.getValue() : null);
            }
            else
            {
                progress = 0;
            }

            if ((0x32L & dirtyFlagsTemp) != 0L)
            {
                if (details != null)
                {
                    details_failed = details.getFailed();
                }
                else
                {
                    details_failed = null;
                }

                updateLiveDataRegistration(1, details_failed);

                if (details_failed != null)
                {
                    details_failed_getValue = details_failed.getValue();
                }
                else
                {
                    details_failed_getValue = null;
                }

                failed = ViewDataBinding.safeUnbox(details_failed_getValue);

                if (failed)
                {
                    dirtyFlagsTemp |= 0x80L | 0x80000L | 0x200000L | 0x2000000L;
                }
                else
                {
                    dirtyFlagsTemp |= 0x40L | 0x40000L | 0x100000L | 0x1000000L;
                }

                titleVisibility = failed ? View.VISIBLE : View.GONE;
                // The bar tint is the negative colour on failure and the positive one otherwise.
                progressColor = ViewDataBinding.getColorFromResource(progressBar, failed ? R.color.negative : R.color.positive);
                nameVisibility = failed ? View.GONE : View.VISIBLE;
                // On failure the title shows, the name hides and the button reads retry instead of
                // restore_backup.
                endButtonText = endButton.getResources().getString(failed ? R.string.retry : R.string.restore_backup);
            }
            else
            {
                details_failed = null;
                endButtonText = null;
                details_failed_getValue = null;
                titleVisibility = 0;
                progressColor = 0;
                nameVisibility = 0;
                failed = false;
            }

            if ((0x36L & dirtyFlagsTemp) != 0L)
            {
                final LiveData<Boolean> details_inProgress;

                if (details != null)
                {
                    details_inProgress = details.getInProgress();
                }
                else
                {
                    details_inProgress = null;
                }

                updateLiveDataRegistration(2, details_inProgress);

                inProgress = ViewDataBinding.safeUnbox(details_inProgress != null ? details_inProgress.getValue() : null);

                if (inProgress)
                {
                    // 0x100 (not in progress) and, below, 0x2000 (notInProgress) are the bits that
                    // later make the failed-dependent visibility block run.
                    dirtyFlagsTemp |= 0x200L;
                }
                else
                {
                    dirtyFlagsTemp |= 0x100L;
                }

                // Info text and root visibility depend only on inProgress, details and
                // invalidate-all, so a failed-only change that entered through 0x36 skips them.
                if ((0x34L & dirtyFlagsTemp) != 0L)
                {
                    if (inProgress)
                    {
                        dirtyFlagsTemp |= 0x800L | 0x20000L;
                    }
                    else
                    {
                        dirtyFlagsTemp |= 0x400L | 0x10000L;
                    }
                }

                notInProgress = !inProgress;

                if (notInProgress)
                {
                    dirtyFlagsTemp |= 0x2000L;
                }
                else
                {
                    dirtyFlagsTemp |= 0x1000L;
                }

                if ((0x34L & dirtyFlagsTemp) != 0L)
                {
                    // In progress: root hidden and info reads restoring_backup; otherwise root
                    // visible with restore_backup_title.
                    infoText = infoView.getResources().getString(inProgress ? R.string.restoring_backup : R.string.restore_backup_title);
                    rootVisibility = inProgress ? View.GONE : View.VISIBLE;
                }
                else
                {
                    infoText = null;
                    rootVisibility = 0;
                }
            }
            else
            {
                infoText = null;
                notInProgress = false;
                inProgress = false;
                rootVisibility = 0;
            }

            if ((0x38L & dirtyFlagsTemp) != 0L)
            {
                final LiveData<String> details_message;

                if (details != null)
                {
                    details_message = details.getMessage();
                }
                else
                {
                    details_message = null;
                }

                updateLiveDataRegistration(3, details_message);

                if (details_message != null)
                {
                    message = details_message.getValue();
                }
            }
        }
        else
        {
            message = null;
            endButtonText = null;
            infoText = null;
            details_failed_getValue = null;
            progress = 0;
            titleVisibility = 0;
            progressColor = 0;
            nameVisibility = 0;
            notInProgress = false;
            inProgress = false;
            rootVisibility = 0;
            failed = false;
        }

        // Defaults for the in-progress case: progress layout shown, status view hidden.
        boolean showProgressLayout = true;
        boolean showStatus = false;

        // 0x100 or 0x2000 is set only when no restore is in progress, the one case where layout
        // and status visibility depend on failed, so failed is fetched and registered again here.
        if ((0x2100L & dirtyFlagsTemp) != 0L)
        {
            if (details != null)
            {
                details_failed = details.getFailed();
            }

            updateLiveDataRegistration(1, details_failed);

            // With a null LiveData the earlier value is used, and a null value unboxes to false.
            failed = ViewDataBinding.safeUnbox(details_failed != null ? details_failed.getValue() : details_failed_getValue);

            if ((0x32L & dirtyFlagsTemp) != 0L)
            {
                if (failed)
                {
                    dirtyFlagsTemp |= 0x80L | 0x80000L | 0x200000L | 0x2000000L;
                }
                else
                {
                    dirtyFlagsTemp |= 0x40L | 0x40000L | 0x100000L | 0x1000000L;
                }
            }

            if ((0x2000L & dirtyFlagsTemp) != 0L)
            {
                showStatus = !failed;
            }
        }

        int progressLayoutVisibility;
        int statusVisibility;

        // Worked cases: in progress gives layout visible and status hidden; not in progress and
        // failed gives layout visible and status hidden; not in progress and not failed gives
        // layout hidden and status visible.
        if ((0x36L & dirtyFlagsTemp) != 0L)
        {
            if (!inProgress)
            {
                showProgressLayout = failed;
            }

            // Keeps the status view hidden while a restore is running.
            if (!notInProgress)
            {
                showStatus = false;
            }

            if (showProgressLayout)
            {
                dirtyFlagsTemp |= 0x8000L;
            }
            else
            {
                dirtyFlagsTemp |= 0x4000L;
            }

            if (showStatus)
            {
                dirtyFlagsTemp |= 0x800000L;
            }
            else
            {
                dirtyFlagsTemp |= 0x400000L;
            }

            progressLayoutVisibility = showProgressLayout ? View.VISIBLE : View.GONE;
            statusVisibility = showStatus ? View.VISIBLE : View.GONE;
        }
        else
        {
            progressLayoutVisibility = 0;
            statusVisibility = 0;
        }

        // Each view update runs only when one of its inputs' bits, details (0x10) or
        // invalidate-all (0x20) is set.
        if ((0x34L & dirtyFlagsTemp) != 0L)
        {
            rootLayout.setVisibility(rootVisibility);
            TextViewBindingAdapter.setText(infoView, infoText);
        }

        if ((0x32L & dirtyFlagsTemp) != 0L)
        {
        	titleView.setVisibility(titleVisibility);
        	TextViewBindingAdapter.setText(endButton, endButtonText);
        	nameView.setVisibility(nameVisibility);

            // setProgressTintList exists only from API 21, so older devices keep the default tint.
            if (ViewDataBinding.getBuildSdkInt() >= 21)
            {
                progressBar.setProgressTintList(Converters.convertColorToColorStateList(progressColor));
            }
        }

        if ((0x36L & dirtyFlagsTemp) != 0L)
        {
            progressLayout.setVisibility(progressLayoutVisibility);
        	statusView.setVisibility(statusVisibility);
        }

        if ((0x31L & dirtyFlagsTemp) != 0L)
        {
            progressBar.setProgress(progress);
        }

        if ((0x38L & dirtyFlagsTemp) != 0L)
        {
            // The message goes into nameView, whose visibility is set separately from failed.
            TextViewBindingAdapter.setText(nameView, message);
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
            // 0x20 alone matches every section mask, so the next pass recomputes and re-registers
            // everything.
            dirtyFlags = 32;
        }

        requestRebind();
    }

    @Override
    public final boolean onFieldChange(final int localFieldId, final Object object, final int fieldId)
    {
        // Slots match the updateLiveDataRegistration calls: 0 progress, 1 failed, 2 inProgress, 3
        // message.
        switch (localFieldId)
        {
            case 0:
                return onChangeDetailsProgress((MutableLiveData<Integer>) object, fieldId);
            case 1:
                return onChangeDetailsFailed((MutableLiveData<Boolean>) object, fieldId);
            case 2:
                return onChangeDetailsInProgress((MutableLiveData<Boolean>) object, fieldId);
            case 3:
                return onChangeDetailsMessage((MutableLiveData<String>) object, fieldId);
            default:
                return false;
        }
    }

    private boolean onChangeDetailsProgress(final MutableLiveData<Integer> details_progress, final int fieldId)
    {
        // Only fieldId 0 is acted on; any other id leaves the flags unchanged and returns false.
        if (fieldId == 0)
        {
            synchronized (this)
            {
                // Bit 1 matches only the 0x3f and 0x31 masks, so the next pass refreshes just the
                // progress bar value.
                dirtyFlags |= 1;
            }

            return true;
        }

        return false;
    }

    private boolean onChangeDetailsFailed(final MutableLiveData<Boolean> details_failed, final int fieldId)
    {
        if (fieldId == 0)
        {
            synchronized (this)
            {
                // Bit 2 hits the 0x32 and 0x36 masks, so title, button text, name visibility, tint
                // and the layout and status visibilities are recomputed.
                dirtyFlags |= 2;
            }

            return true;
        }

        return false;
    }

    private boolean onChangeDetailsInProgress(final MutableLiveData<Boolean> details_inProgress, final int fieldId)
    {
        if (fieldId == 0)
        {
            synchronized (this)
            {
                dirtyFlags |= 4;
            }

            return true;
        }

        return false;
    }

    private boolean onChangeDetailsMessage(final MutableLiveData<String> details_message, final int fieldId)
    {
        if (fieldId == 0)
        {
            synchronized (this)
            {
                dirtyFlags |= 8;
            }

            return true;
        }

        return false;
    }

    @Override
    public final boolean setVariable(final int variableId, @Nullable final Object value)
    {
        boolean variableSet = true;

        // Id 19 is the only variable this layout accepts; any other id returns false.
        if (19 == variableId)
        {
            setDetails((ContactDetails) value);
        }
        else
        {
            variableSet = false;
        }

        return variableSet;
    }

    @Override
    public final void setDetails(@Nullable final ContactDetails details)
    {
        this.details = details;

        synchronized (this)
        {
            // 0x10 is in every section mask, so the next pass rereads and re-registers all four
            // LiveData from the new details.
            dirtyFlags |= 0x10;
        }

        notifyPropertyChanged(19);
        super.requestRebind();
    }
}
