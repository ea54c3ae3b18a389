/*
 * Holds the five views of the directory summary card so calling code can fill them directly, and
 * inflates the card through the data binding runtime, which supplies the concrete binding.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.fenvotor.saltim.ui.custom.SaltTextView;

import fenvotor.com.saltim.R;

/**
 * Base of the iManage directory summary card (layout_imanage_directory_summary): name, owner and
 * access labels and the export button. The layout binds no expressions.
 */
public abstract class ExportDetailsBindingBase extends ViewDataBinding {
    @NonNull
    public final SaltTextView accessText;
    @NonNull
    public final ImageView exportButton;
    @NonNull
    public final SaltTextView folderName;
    @NonNull
    public final SaltTextView ownerName;
    @NonNull
    public final CardView rootCard;

    protected ExportDetailsBindingBase(Object _bindingComponent, View _root, SaltTextView accessText,
            ImageView exportButton, SaltTextView folderName, SaltTextView ownerName, CardView rootCard) {
        // The 0 means no observable local fields, so nothing here is watched for changes and the
        // views change only when code sets them.
        super(_bindingComponent, _root, 0);
        this.accessText = accessText;
        this.exportButton = exportButton;
        this.folderName = folderName;
        this.ownerName = ownerName;
        this.rootCard = rootCard;
    }

    @NonNull
    public static ExportDetailsBindingBase inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        // inflateInternal looks up the generated binding for this layout id and returns it typed
        // as this base class. When attachToRoot is false and a root is given, the root only
        // supplies layout parameters.
        return ViewDataBinding.<ExportDetailsBindingBase>inflateInternal(inflater, R.layout.layout_imanage_directory_summary,
                root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
