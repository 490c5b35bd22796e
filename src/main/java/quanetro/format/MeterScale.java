/*
 * Scales millisecond or double inputs by a fixed integer factor and truncates the results to long.
 */
package quanetro.format;

public class MeterScale
{
    final long factor;

    public MeterScale(long factor)
    {
        this.factor = factor;
    }

    public long scaleMillis(long mills) {
        return (factor * mills) / 1000;
    }
    public long scaleDouble(double value) {
        return (long)((double)factor * value);
    }
}
