package app.loop

import conversation.StreamUtils
import kotlinx.coroutines.CoroutineDispatcher

internal abstract class EventLoop : CoroutineDispatcher() {
  /**
   * Set once a non-unconfined user has been registered; only then does [decrementUseCount]
   * call [shutdown] when the use count drops to zero.
   */
  @JvmField
  internal var shutdownRequested: Boolean = false

  /**
   * Number of users of this event loop. Unconfined users add [UNCONFINED_COUNT], all others add one,
   * so `useCount >= UNCONFINED_COUNT` means that there is at least one unconfined user.
   */
  private var useCount: Long = BASE_COUNT

  /**
   * Queue of unconfined tasks, created on the first [enqueue].
   */
  internal var queue: ArrayDeque<DispatchedTask<*>>? = null

  /**
   * Shut downs this event loop.
   */
  protected open fun shutdown() {}

  /**
   * This only validates parallelism and returns this loop unchanged.
   */
  public override fun limitedParallelism(parallelism: Int): CoroutineDispatcher {
    StreamUtils.checkParallelism(parallelism)
    return this
  }

  fun incrementUseCount(unconfined: Boolean) {
    useCount += delta(unconfined)
    if (!unconfined) {
      shutdownRequested = true
    }
  }

  /**
   * Shutdown happens only when the count reaches zero or below and a non-unconfined user was ever
   * registered. shutdownRequested is never cleared.
   */
  fun decrementUseCount(unconfined: Boolean) {
    useCount -= delta(unconfined)
    if (useCount > 0) return
    if (shutdownRequested) shutdown()
  }

  val isUnconfined: Boolean
    get() = useCount >= UNCONFINED_COUNT

  /**
   * Runs at most one task, oldest first. Returns false when the queue was never created or is
   * empty.
   */
  fun processNextEvent(): Boolean {
    val queue = queue ?: return false
    val task = if (queue.isEmpty()) null else queue.removeFirst()
    task ?: return false
    task.run()
    return true
  }

  fun enqueue(task: DispatchedTask<*>) {
    if (queue == null) queue = ArrayDeque()
    queue!!.addLast(task)
  }

  /**
   * 0 if a queued task was run, otherwise [Long.MAX_VALUE].
   */
  open val nextTime: Long
    get() = if (processNextEvent()) 0 else Long.MAX_VALUE

  /**
   * Example: two unconfined users and three others give useCount = 2 * 2^32 + 3, and isUnconfined
   * is true.
   */
  private fun delta(unconfined: Boolean): Long = when {
    unconfined -> UNCONFINED_COUNT
    else -> 1L
  }

  companion object {
    private const val BASE_COUNT = 0L
    private const val UNCONFINED_COUNT = 1L shl 32
  }
}
