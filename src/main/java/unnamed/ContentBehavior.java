/*
 * Declares a ViewBehavior subtype that adds no members of its own.
 */
package unnamed;

public final class ContentBehavior extends ViewBehavior {
}
