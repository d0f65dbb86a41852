/*
 * Empty final class with no members; PolicySelection keeps one in its error field.
 */
package n.lbconfig;

public final class ConfigError {
}
