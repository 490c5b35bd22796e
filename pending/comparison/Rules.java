/*
 * Extends Equivalence with accessors for a schema and RuleOptions. It also exposes, through the
 * defaults holder, one shared RulesImpl built once from RuleOptions.Default.INSTANCE when
 * DefaultsHolder initializes.
 */
package comparison;

public interface Rules extends Equivalence {

  pn.l_2 getSchema();

  RuleOptions getOptions();

  DefaultsHolder defaults = DefaultsHolder.INSTANCE;

  static final class DefaultsHolder {

    static final DefaultsHolder INSTANCE = new DefaultsHolder();

    private DefaultsHolder() {
    }

    private static final RulesImpl defaultMatcher = new RulesImpl(RuleOptions.Default.INSTANCE, null, 2, null);

    public final RulesImpl getDefault() {
      return defaultMatcher;
    }
  }
}
