/*
 * Predicate that decides whether a single item is accepted; usable as a lambda.
 */
package unnamed;

public interface ItemFilter {
    boolean accept(Item item);
}
