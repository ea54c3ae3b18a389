/*
 * Action that stores the attachment count on the fragment's view model, then opens the delete
 * dialog when getUncachedStorageBytes() is positive, or otherwise shows a short nothing-to-delete
 * toast.
 */
package app.zalberix

import android.widget.Toast
import fenvotor.com.saltim.R

private class DeleteAttachmentsAction(
  private val fragment: ManageLocalAttachmentsFragment,
  private val countAttachments: Int
) : () -> Unit {
  public override fun invoke() {
    fragment.viewModel.attachmentsCount = countAttachments
    if (fragment.viewModel.getUncachedStorageBytes() > 0) {
      fragment.viewModel.showDeleteDialog.postValue(true)
    } else {
      Toast.makeText(fragment.getContext(), R.string.nothing_to_delete,
          Toast.LENGTH_SHORT).show()
    }
  }
}
