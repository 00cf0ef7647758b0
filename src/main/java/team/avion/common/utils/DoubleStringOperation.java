/*
 * Callback taking two strings and returning nothing, usable with lambdas.
 */
package team.avion.common.utils;

public interface DoubleStringOperation {
    void execute(String s1, String s2);
}
