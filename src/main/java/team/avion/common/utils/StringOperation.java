/*
 * Predicate-style callback over a string, usable with lambdas.
 */
package team.avion.common.utils;

public interface StringOperation {
    boolean execute(String s);
}
