/*
 * Predicate-style callback over an int, usable with lambdas.
 */
package team.avion.common.utils;

public interface IntegerOperation {
    boolean execute(int i);
}
