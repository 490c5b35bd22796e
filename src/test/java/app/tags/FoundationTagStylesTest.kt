package app.tags

import android.graphics.Color
import com.cyridor.common.data.config.tags.CustomTagDisplayStyle
import com.cyridor.common.data.config.tags.CustomTagsDisplayInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoundationTagStylesTest {

    private fun style(text: String, container: String) = CustomTagDisplayStyle().apply {
        this.text = CustomTagDisplayStyle.Text().apply { color = text }
        this.container = CustomTagDisplayStyle.Container().apply { color = container }
    }

    private fun tag(label: String, styleId: String?) =
        CustomTagsDisplayInfo.TagDisplayInfo().apply { this.label = label; style_id = styleId }

    @Test
    fun tagsTakeTheirNamedStyleElseThePrefixStyleElseTheDefault() {
        val info = CustomTagsDisplayInfo().apply {
            default_style = style("#FFFFFF", "#000000")
            styles["gold"] = style("#111111", "#FFD700")
            styles["broken"] = style("not a colour", "#FFD700")
            tags["vip"] = tag("VIP", "gold")
            tags["tag.vehicle.7"] = tag("Van", "broken")
            tags["pets"] = tag("Pets", null)
        }
        val styles = TagDisplayStyles().apply { load(info) }

        assertEquals(Color.parseColor("#FFD700"), styles.getTag("vip").style.background)
        assertEquals(Color.parseColor("#C2FFC2"), styles.getVehicleTag(7).style.background)
        assertEquals(Color.parseColor("#000000"), styles.getTag("pets").style.background)
        assertEquals("Pets", styles.getTag("pets").label)
        assertNull(styles.getDriverTag(1))
    }
}
