package accessibility;

import org.jetbrains.annotations.Nullable;

import jl.b0_2;

/**
 * All fields start null. getFlag stays null until setFlag is called, so null means the flag was
 * never set.
 */
public final class ScreenConfig {
  @Nullable
  private xl.a_2<b0_2> results;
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
  public final xl.a_2<b0_2> getResults() {
      return this.results;
  }

  public final void setFlag(boolean flag) {
      this.flag = flag;
  }

  @Nullable
  public final Boolean getFlag() {
      return this.flag;
  }
}
