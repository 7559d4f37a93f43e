/*
 * Stands in for no server: the small JSON reader and writer the stand-ins share, so stubs/ needs
 * only the JDK. Objects read as LinkedHashMap, arrays as List, integers as Long, other numbers as
 * Double. Writing drops object entries whose value is null, as org.json's put does.
 */
package com.alvefen.stubs

internal object Json {
    fun parse(text: String): Any? {
        val reader = Reader(text)
        val value = reader.value()
        reader.skip()
        require(reader.at == text.length) { "trailing JSON text" }
        return value
    }

    @Suppress("UNCHECKED_CAST")
    fun obj(text: String): Map<String, Any?> = parse(text) as Map<String, Any?>

    fun write(value: Any?): String = StringBuilder().also { write(value, it) }.toString()

    private fun write(value: Any?, out: StringBuilder) {
        when (value) {
            null -> out.append("null")
            is String -> quote(value, out)
            is Boolean, is Int, is Long -> out.append(value.toString())
            is Number -> out.append(value.toDouble().toString())
            is Map<*, *> -> {
                out.append('{')
                var first = true
                value.forEach { (key, item) ->
                    if (item == null) return@forEach
                    if (!first) out.append(',')
                    first = false
                    quote(key.toString(), out)
                    out.append(':')
                    write(item, out)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { index, item ->
                    if (index > 0) out.append(',')
                    write(item, out)
                }
                out.append(']')
            }
            else -> quote(value.toString(), out)
        }
    }

    private fun quote(text: String, out: StringBuilder) {
        out.append('"')
        text.forEach { char ->
            when {
                char == '"' -> out.append("\\\"")
                char == '\\' -> out.append("\\\\")
                char == '\n' -> out.append("\\n")
                char == '\r' -> out.append("\\r")
                char == '\t' -> out.append("\\t")
                char < ' ' || char == '\u2028' || char == '\u2029' -> out.append("\\u%04x".format(char.code))
                else -> out.append(char)
            }
        }
        out.append('"')
    }

    private class Reader(val text: String) {
        var at = 0

        fun skip() {
            while (at < text.length && text[at].isWhitespace()) at++
        }

        fun value(): Any? {
            skip()
            require(at < text.length) { "unexpected end of JSON" }
            return when (text[at]) {
                '{' -> {
                    at++
                    val map = LinkedHashMap<String, Any?>()
                    skip()
                    if (text[at] == '}') { at++; return map }
                    while (true) {
                        skip()
                        val key = string()
                        skip()
                        expect(':')
                        map[key] = value()
                        skip()
                        if (text[at] == ',') { at++; continue }
                        expect('}')
                        return map
                    }
                }
                '[' -> {
                    at++
                    val list = ArrayList<Any?>()
                    skip()
                    if (text[at] == ']') { at++; return list }
                    while (true) {
                        list += value()
                        skip()
                        if (text[at] == ',') { at++; continue }
                        expect(']')
                        return list
                    }
                }
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        private fun expect(char: Char) {
            require(at < text.length && text[at] == char) { "expected $char at $at" }
            at++
        }

        private fun word(word: String, value: Any?): Any? {
            require(text.startsWith(word, at)) { "bad JSON literal at $at" }
            at += word.length
            return value
        }

        private fun number(): Any {
            val start = at
            // Takes any run of sign, digit, dot and exponent characters, so text such as +1 or 01,
            // which standard JSON rejects, reads here as a Long.
            while (at < text.length && text[at] in "+-0123456789.eE") at++
            val raw = text.substring(start, at)
            require(raw.isNotEmpty()) { "bad JSON value at $start" }
            return raw.toLongOrNull() ?: raw.toDouble()
        }

        private fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                require(at < text.length) { "unterminated JSON string" }
                val char = text[at++]
                when (char) {
                    '"' -> return out.toString()
                    '\\' -> {
                        val escape = text[at++]
                        when (escape) {
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000c')
                            'u' -> { out.append(text.substring(at, at + 4).toInt(16).toChar()); at += 4 }
                            else -> out.append(escape)
                        }
                    }
                    else -> out.append(char)
                }
            }
        }
    }
}

internal fun Map<String, Any?>.string(key: String): String? = (this[key] as? String)?.takeIf { it.isNotBlank() }

internal fun Map<String, Any?>.long(key: String): Long? = (this[key] as? Number)?.toLong()

@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.map(key: String): Map<String, Any?>? = this[key] as? Map<String, Any?>

@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.maps(key: String): List<Map<String, Any?>> =
    (this[key] as? List<*>)?.filterIsInstance<Map<String, Any?>>().orEmpty()
