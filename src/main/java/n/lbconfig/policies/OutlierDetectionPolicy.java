/*
 * Concrete LbPolicy named "outlier_detection_experimental" that reports priority 5 and always
 * reports itself available.
 */
package n.lbconfig.policies;

import n.lbconfig.LbPolicy;

public final class OutlierDetectionPolicy extends LbPolicy {

  @Override
  public String policyName() {
    return "outlier_detection_experimental";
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
