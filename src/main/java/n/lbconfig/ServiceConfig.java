/*
 * Empty abstract base class, extended here by ServiceConfigBase.
 */
package n.lbconfig;

public abstract class ServiceConfig {
}
