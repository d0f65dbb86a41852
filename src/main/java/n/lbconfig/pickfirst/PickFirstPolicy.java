/*
 * Concrete LbPolicy named "pick_first" that reports priority 5 and always reports itself
 * available.
 */
package n.lbconfig.pickfirst;

import n.lbconfig.LbPolicy;

public final class PickFirstPolicy extends LbPolicy {

  @Override
  public String policyName() {
    return "pick_first";
  }

  @Override
  public int priority() {
    return 5;
  }

  @Override
  public boolean available() {
    return true;
  }

}
