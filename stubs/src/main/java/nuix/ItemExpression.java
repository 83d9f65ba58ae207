// Stand-in for the Nuix engine API (host program, not rebuilt): a value computed from an item, used for sorting and deduplication.
package nuix;

public interface ItemExpression<T> {
    T evaluate(Item item);
}
