/*
 * Holds three nullable settings: a text label, a no-argument callback returning Unit, and a boxed
 * flag. Each has a plain getter and setter with no validation, and every getter returns null until
 * its setter runs.
 */
package accessibility;

import org.jetbrains.annotations.Nullable;


public final class ScreenConfig {
  @Nullable
  private kotlin.jvm.functions.Function0<kotlin.Unit> results;
  @Nullable
  private String label;
  @Nullable
  private Boolean flag;

  public final void setLabel(@Nullable String label) {
      this.label = label;
  }

  @Nullable
  public final String getLabel() {
      return this.label;
  }

  @Nullable
  public final kotlin.jvm.functions.Function0<kotlin.Unit> getResults() {
      return this.results;
  }

  public final void setResults(@Nullable kotlin.jvm.functions.Function0<kotlin.Unit> results) {
      this.results = results;
  }

  /**
   * Takes a primitive that is boxed on assignment, so once this has been called getFlag never
   * returns null again.
   */
  public final void setFlag(boolean flag) {
      this.flag = flag;
  }

  @Nullable
  public final Boolean getFlag() {
      return this.flag;
  }
}
