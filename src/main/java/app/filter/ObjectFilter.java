/*
 * Single-method predicate: accept reports whether the given value passes the check.
 */
package app.filter;

public interface ObjectFilter {
    boolean accept(Object value);
}
