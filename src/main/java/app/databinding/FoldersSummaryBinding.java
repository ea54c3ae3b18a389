/*
 * Declares the view holder for a folder screen, keeping the folder list and the summary view that
 * FoldersBinding supplies. inflate builds the layout through the data binding library and returns
 * its binding.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvotor.saltim.ui.custom.IManageDirectorySummaryView;
import android.view.LayoutInflater;
import androidx.databinding.DataBindingUtil;
import fenvotor.com.saltim.R;
import android.view.ViewGroup;
import androidx.annotation.Nullable;

public abstract class FoldersSummaryBinding extends ViewDataBinding {

    @NonNull
    public final RecyclerView folderList;
    @NonNull
    public final IManageDirectorySummaryView summaryView;

    public static final int DEFAULT_TAG = 0;

    public FoldersSummaryBinding(Object _bindingComponent, View _root, RecyclerView folderList, IManageDirectorySummaryView summaryView) {
        super(_bindingComponent, _root, 0);
        this.folderList = folderList;
        this.summaryView = summaryView;
    }

    @NonNull
    public static FoldersSummaryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the global default binding component; when attachToRoot is true the inflated layout
        // is added to root.
        return ViewDataBinding.<FoldersSummaryBinding>inflateInternal(inflater, R.layout.fragment_imanage_folder, root, attachToRoot,
                DataBindingUtil.getDefaultComponent());
    }
}
