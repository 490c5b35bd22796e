package analytics.dispatch

import java.io.File
import json.JsonObject2

/**
 * The event store on disk: one file a tag under [dir], one JSON event a line. load hands out
 * the waiting events, oldest first, with the tag as the batch key; remove takes the tag (all of
 * them) or "tag:n" (the oldest n, a sink's uploaded batch). The recorder and each upload open their
 * own store on the same files, so all of them take one lock.
 */
class FileEventStore(private val dir: File) : EventStore {

    private fun file(tag: String) = File(dir, tag)

    override fun save(tag: String, event: JsonObject2, limit: Int): Boolean = synchronized(FileEventStore::class.java) {
        dir.mkdirs()
        val lines = readLines(tag) + event.toString()
        file(tag).writeText(lines.takeLast(limit).joinToString("\n", postfix = "\n"))
        lines.size <= limit
    }

    override fun load(tag: String): Pair<String, List<JsonObject2>>? = synchronized(FileEventStore::class.java) {
        val lines = readLines(tag)
        if (lines.isEmpty()) null else tag to lines.map { JsonObject2(it) }
    }

    override fun remove(tag: String) = synchronized(FileEventStore::class.java) {
        val count = tag.substringAfterLast(':', "").toIntOrNull()
        val name = tag.substringBeforeLast(':')
        val rest = if (count == null) emptyList() else readLines(name).drop(count)
        if (rest.isEmpty()) file(if (count == null) tag else name).delete() else file(name).writeText(rest.joinToString("\n", postfix = "\n"))
        Unit
    }

    private fun readLines(tag: String): List<String> =
        file(tag).takeIf { it.exists() }?.readLines()?.filter { it.isNotBlank() } ?: emptyList()
}
