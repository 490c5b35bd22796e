package analytics.dispatch

import java.io.File
import json.JsonObject2

/**
 * The event store on disk: one file a tag under [dir], one JSON event a line. load hands out
 * the waiting events with the tag as the batch key that remove takes once they are uploaded.
 */
class BusService(private val dir: File) : EventStore {

    private fun file(tag: String) = File(dir, tag)

    @Synchronized
    override fun save(tag: String, event: JsonObject2, limit: Int): Boolean {
        dir.mkdirs()
        val lines = readLines(tag) + event.toString()
        file(tag).writeText(lines.takeLast(limit).joinToString("\n", postfix = "\n"))
        return lines.size <= limit
    }

    @Synchronized
    override fun load(tag: String): Pair<String, List<JsonObject2>>? {
        val lines = readLines(tag)
        if (lines.isEmpty()) return null
        return tag to lines.map { JsonObject2(it) }
    }

    @Synchronized
    override fun remove(tag: String) {
        file(tag).delete()
    }

    private fun readLines(tag: String): List<String> =
        file(tag).takeIf { it.exists() }?.readLines()?.filter { it.isNotBlank() } ?: emptyList()
}
