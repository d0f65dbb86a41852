/*
 * Empty final subclass of ServiceConfigBase with no members of its own.
 */
package n.lbconfig.pickfirst;

import n.lbconfig.ServiceConfigBase;

public final class PickFirstConfig extends ServiceConfigBase {

}
