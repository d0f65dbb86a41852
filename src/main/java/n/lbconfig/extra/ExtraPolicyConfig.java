/*
 * Empty final subclass of PolicyConfig that adds no fields or methods.
 */
package n.lbconfig.extra;

import n.lbconfig.PolicyConfig;

public final class ExtraPolicyConfig extends PolicyConfig {

}
