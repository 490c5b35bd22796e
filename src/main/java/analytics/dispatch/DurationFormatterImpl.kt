package analytics.dispatch

import java.util.Locale

/** A duration in milliseconds as seconds with three decimals: 1234 gives "1.234". */
class DurationFormatterImpl : DurationFormatter {
    override fun format(duration: Long): String = String.format(Locale.ROOT, "%d.%03d", duration / 1000, duration % 1000)
}
