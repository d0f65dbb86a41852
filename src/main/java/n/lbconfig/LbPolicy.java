package n.lbconfig;

/**
 * Load-balancing policy described by its name, priority and availability; instances are
 * compared by identity.
 */
public abstract class LbPolicy extends LbProvider {

  /**
   * Config to represent the config was unused.
   */
  private static final PolicySelection unusedConfig =
      PolicySelection.forConfig(new UnusedConfig());

  /**
   * Returns the name of this policy.
   */
  public abstract String policyName();

  /**
   * Returns the priority of this policy.
   */
  public abstract int priority();

  /**
   * Returns whether this policy is available.
   */
  public abstract boolean available();

  /**
   * Final, like equals, so no subclass can break the identity-based contract.
   */
  @Override
  public final int hashCode() {
    return super.hashCode();
  }

  /**
   * Two policies are equal only when they are the same instance, even if name, priority and
   * availability all match.
   */
  @Override
  public final boolean equals(Object other) {
    return this == other;
  }

  @Override
  public final String toString() {
    return l.d.b.a.c.a(this)
        .b("policy", policyName())
        .a("priority", priority())
        .c("available", available())
        .toString();
  }

  private static final class UnusedConfig {
    @Override
    public String toString() {
      return "service config is unused";
    }
  }
}
