/*
 * Abstract base holding an enabled flag read through isEnabled; its nested Configured subclass
 * also carries a RuleOptions delegate.
 */
package comparison;

public abstract class ConfigurableBase {

  private boolean enabled;

  public final boolean isEnabled() {
    return enabled;
  }

  public static final class Configured extends ConfigurableBase {

    private RuleOptions delegate;

    public final RuleOptions getDelegate() {
      return delegate;
    }
  }
}
