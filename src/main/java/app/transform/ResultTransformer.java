/*
 * Single-method mapping from a raw object to a transformed result.
 */
package app.transform;

public interface ResultTransformer {
    Object transform(Object raw);
}
