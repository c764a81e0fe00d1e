/*
 * Immutable holder of two int values, exposed as a PairValue.
 */
package unnamed;

public final class IntPair implements PairValue {
    public final int first;
    public final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
