/*
 * Wraps a policy configuration that can only be built through the static forConfig factory.
 * Equality and hashing use both the config and the error field, and toString shows the config when
 * it is non-null and the error otherwise.
 */
package n.lbconfig;

/**
 * The configuration for a policy, or error from resolving the configuration.
 */
public final class PolicySelection {

  private final Object config;
  private ConfigError error;

  private PolicySelection(Object config) {
    this.config = l.d.b.a.f.j(config, "config");
  }

  public static PolicySelection forConfig(Object config) {
    return new PolicySelection(config);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing exact classes keeps equals symmetric with any other type.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PolicySelection that = (PolicySelection) o;
    return l.d.b.a.d.a(error, that.error)
        && l.d.b.a.d.a(config, that.config);
  }

  @Override
  public int hashCode() {
    return l.d.b.a.d.b(error, config);
  }

  @Override
  public String toString() {
    if (this.config != null) {
      return l.d.b.a.c.a(this).b("config", config).toString();
    }
    return l.d.b.a.c.a(this).b("error", error).toString();
  }
}
