package app.zalberix

// Action that does nothing
private object NoOpAction : () -> Unit {
  /**
   * One shared instance, and calling it has no effect.
   */
  public override fun invoke() {
  }
}
