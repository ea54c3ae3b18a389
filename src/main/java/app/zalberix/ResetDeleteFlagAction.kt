/*
 * Posts false to the view model's deleting flag when invoked.
 */
package app.zalberix

private class ResetDeleteFlagAction(
  private val fragment: ManageLocalAttachmentsFragment
) : () -> Unit {
  public override fun invoke() {
    fragment.viewModel.deleting.postValue(false)
  }
}
