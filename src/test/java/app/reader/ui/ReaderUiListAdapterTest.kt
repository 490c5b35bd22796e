package app.reader.ui

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.reader.display.ReaderDisplayMapper
import cardreader.R
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderUiListAdapterTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun reader(address: String, code: String, clicks: MutableList<String>) = ReaderListAdapter2.ReaderInfo(
        onClick = { clicks.add(it) },
        address = address,
        code = code,
        readerImageTransitionName = "readerImage-$address",
        backgroundTransitionName = "readerItemContainer-$address",
        readerImage = ReaderDisplayMapper.map(ReaderModel.DatecsV2, ReaderColor.Unknown).imageRes,
        readerModelName = ReaderDisplayMapper.map(ReaderModel.DatecsV2, ReaderColor.Unknown).labelRes
    )

    @Test
    fun readersSitBetweenHeaderAndFooterAndReportTheirAddress() {
        val clicks = mutableListOf<String>()
        val adapter = ReaderListAdapter2(LayoutInflater.from(context))
        assertEquals(2, adapter.itemCount)

        adapter.newReaders = listOf(reader("AA:01", "1234", clicks), reader("AA:02", "5678", clicks))
        adapter.applyDiff()
        assertEquals(4, adapter.itemCount)
        assertEquals(
            listOf(ReaderListAdapter2.HEADER, ReaderListAdapter2.READER, ReaderListAdapter2.READER, ReaderListAdapter2.FOOTER),
            (0 until 4).map(adapter::getItemViewType)
        )

        val parent = FrameLayout(context)
        val holder = adapter.onCreateViewHolder(parent, ReaderListAdapter2.READER)
        adapter.onBindViewHolder(holder, 2)
        val code = holder.itemView.findViewById<TextView>(R.id.code_text)
        assertEquals("5678", code.text.toString())
        // Numeric codes are spoken digit by digit.
        assertEquals("5 6 7 8 ", code.contentDescription.toString())
        holder.itemView.performClick()
        assertEquals(listOf("AA:02"), clicks)

        val footer = adapter.onCreateViewHolder(parent, ReaderListAdapter2.FOOTER)
        assertEquals(android.view.View.INVISIBLE, footer.itemView.visibility)
    }

    @Test
    fun aNewReaderFadesInOnlyOnItsFirstBind() {
        val clicks = mutableListOf<String>()
        val adapter = ReaderListAdapter2(LayoutInflater.from(context))
        adapter.newReaders = listOf(reader("AA:01", "1", clicks))
        adapter.applyDiff()
        val holder = adapter.onCreateViewHolder(FrameLayout(context), ReaderListAdapter2.READER)
        val content = holder.itemView.findViewById<android.view.View>(R.id.content_root)

        adapter.onBindViewHolder(holder, 1)
        assertEquals(android.view.View.INVISIBLE, content.visibility)
        adapter.onBindViewHolder(holder, 1)
        assertEquals(android.view.View.VISIBLE, content.visibility)

        // The same address again is the same reader: no second fade.
        adapter.newReaders = listOf(reader("AA:01", "1", clicks))
        adapter.applyDiff()
        adapter.onBindViewHolder(holder, 1)
        assertEquals(android.view.View.VISIBLE, content.visibility)
    }
}
