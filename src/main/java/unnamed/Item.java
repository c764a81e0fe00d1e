/*
 * Declares an empty interface with no members, so implementing it adds nothing.
 */
package unnamed;

public interface Item {
}
