/*
 * Holds a start and an end as read-only doubles, with no ordering between them enforced.
 */
package app.common

class Range(
  val start: Double,
  val end: Double
)
