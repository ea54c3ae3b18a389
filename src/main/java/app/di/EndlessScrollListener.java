package app.di;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.paging.PagingScrollListener;

/**
 * Asks the pager for the next page once the last visible item comes within visibleThreshold of the
 * item count. Subclasses must be PagingScrollListener, because onScrolled casts this to reach
 * pager.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    public final int visibleThreshold = 5;

    // The current offset index of data you have loaded
    public int currentPage = 0;

    // The total number of items in the dataset after the last load
    public int previousItemCount = 0;

    // True if we are still waiting for the last set of data to load.
    public boolean loading = true;

    // Used to access the underlying layout manager provided
    public final LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int lastVisibleItemPosition = 0;
        final int totalItemCount = layoutManager.getItemCount();

        if ((Object) layoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) (Object) layoutManager).findLastVisibleItemPositions(null);
            // get maximum element within the list
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
        } else if (layoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager)layoutManager).findLastVisibleItemPosition();
        } else {
            lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        }

        // If the item count has dropped below the previous one, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousItemCount) {
            // Example: previousItemCount is 40 and the count drops to 10. The page resets to 0 and
            // previousItemCount becomes 10. Loading is forced back on only when the list is empty.
            this.currentPage = 0;
            this.previousItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        // If it's still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the item count.
        if (loading && totalItemCount > previousItemCount) {
            // Because loading starts true with previousItemCount 0, the first nonempty count is
            // taken as the first page arriving.
            loading = false;
            previousItemCount = totalItemCount;
        }

        // If it isn't currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, the pager is asked for the next page.
        if (!loading && ((lastVisibleItemPosition + visibleThreshold) > totalItemCount)) {
            // Example: with 20 items, last visible position 15 gives 20 > 20, so nothing loads.
            // Position 16 gives 21 > 20 and requests page currentPage + 1.
            currentPage++;
            ((PagingScrollListener) this).pager.loadPage(currentPage);
            loading = true;
        }
    }

    // Get maximum element within the list

    private int getLastVisibleItem(int[] lastVisibleItems) {
        // Returns 0 for an empty array, otherwise the largest position.
        int maxValue = 0;
        for (int i = 0; i < lastVisibleItems.length; i++) {
            if (i == 0) {
                maxValue = lastVisibleItems[i];
            } else if (lastVisibleItems[i] > maxValue) {
                maxValue = lastVisibleItems[i];
            }
        }
        return maxValue;
    }
}
