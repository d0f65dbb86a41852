/*
 * Empty abstract subclass of ServiceConfig that adds no members.
 */
package n.lbconfig;

public abstract class ServiceConfigBase extends ServiceConfig {
}
