/*
 * Parses Markdown with commonmark and its GFM tables extension, then renders the node tree either
 * as Compose UI or as plain text. Markdown parses once per text and publishes the image-link map
 * through a composition local. MarkdownBlocks lays out sibling blocks in a column, and
 * MarkdownBlock picks a layout per node type, recursing into quotes and list items. Paragraphs and
 * headings become AnnotatedStrings through appendInline, which styles emphasis, tags inline code
 * ranges and turns links into click or URL annotations. MarkdownInlineText then paints rounded
 * plates behind the tagged code ranges using the text layout, while markdownPlainText walks the
 * same tree to produce text.
 */
package com.alvefen.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvefen.shared.MobileRules

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder

import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.node.BlockQuote
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListBlock
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

/**
 * Tag for the string annotations that span inline code. MarkdownInlineText reads them back to know
 * where to paint plates; the annotation value is empty and only the range matters.
 */
private const val inlineCodeTag = "markdown-inline-code"
/**
 * Built once and reused by every parse; the tables extension makes pipe tables parse as TableBlock
 * nodes.
 */
private val markdownParser: Parser = Parser.builder()
    .extensions(listOf(TablesExtension.create()))
    .build()
private val codeBackground = Color(0xFFE6EBF3)
private val inlineCodeBackground = Color(0xFFF1F4F9)
private val linkStyles = TextLinkStyles(SpanStyle(
    color = conversationAccent, textDecoration = TextDecoration.Underline))
/**
 * Image callbacks keyed by the exact link or image destination. Markdown provides the map so
 * nested lines and tables can read it without threading it through every call; outside Markdown it
 * is empty.
 */
private val LocalImageLinks = compositionLocalOf<Map<String, () -> Unit>> { emptyMap() }
/**
 * Matches a leading scheme. Because dots are allowed, "Main.kt:42" also matches as scheme
 * "Main.kt:", which is why nonImageFilePath checks bareFileLocation as well.
 */
private val uriScheme = Regex("^[a-z][a-z0-9+.-]*:", RegexOption.IGNORE_CASE)
/**
 * Used with matches, so the whole candidate must be a name with an extension plus a line and an
 * optional column, e.g. "Main.kt:42" or "Main.kt:42:7". A slash, colon or whitespace in the name
 * part fails the match.
 */
private val bareFileLocation = Regex("[^\\s/:]+\\.[^\\s/:]+:\\d+(?::\\d+)?")
/**
 * Image extension at the end of the path, optionally followed by a line or line:column suffix.
 * Paths that match are treated as images and get no file path.
 */
private val imageFileLocation = Regex(
    "\\.(?:png|jpe?g|gif|webp|bmp)(?::\\d+(?::\\d+)?)?$", RegexOption.IGNORE_CASE)

fun parseMarkdown(text: String): Node = markdownParser.parse(text)

/**
 * Strong emphasis inside a heading uses Bold; everywhere else it uses SemiBold.
 */
fun markdownInline(node: Node, imageLinks: Map<String, () -> Unit> = emptyMap()): AnnotatedString = buildAnnotatedString {
    appendInline(node, imageLinks,
        if (node is Heading) FontWeight.Bold else FontWeight.SemiBold)
}

fun markdownPlainText(text: String): String = plainTextBlocks(parseMarkdown(text))

/**
 * Blocks that yield empty text, such as thematic breaks or unknown nodes, are dropped before
 * joining, so no doubled separators appear.
 */
private fun plainTextBlocks(parent: Node, separator: String = "\n\n"): String = children(parent)
    .mapNotNull { node -> plainTextBlock(node).takeIf { it.isNotEmpty() } }
    .joinToString(separator)

/**
 * Follows the same node dispatch as MarkdownBlock but produces text. Any unhandled node type
 * yields "", which plainTextBlocks then drops.
 */
internal fun plainTextBlock(node: Node): String = when (node) {
    is Paragraph, is Heading -> markdownInline(node).text
    is BlockQuote -> plainTextBlocks(node)
    is ListBlock -> {
        // Null for bullet lists. Ordered lists count up from their first marker, so start 3
        // numbers the items "3. ", "4. ", and so on.
        val start = (node as? OrderedList)?.markerStartNumber
        // Tight lists use one newline between items, loose lists a blank line. The same separator
        // is passed down to join the blocks inside each item.
        val separator = if (node.isTight) "\n" else "\n\n"
        children(node).mapIndexed { index, item ->
            val prefix = if (start == null) "• " else "${start + index}. "
            // Continuation lines are indented to line up after the list marker.
            val content = plainTextBlocks(item, separator)
                .replace("\n", "\n" + " ".repeat(prefix.length))
            // The indent equals the prefix length, e.g. prefix "10. " (4 chars) turns item text
            // "a\nb" into "10. a\n    b".
            prefix + content
        }.joinToString(separator)
    }
    is FencedCodeBlock -> node.literal.removeSuffix("\n")
    is IndentedCodeBlock -> node.literal.removeSuffix("\n")
    is HtmlBlock -> node.literal.trimEnd()
    is TableBlock -> tableRows(node).joinToString("\n") { row ->
        children(row).filterIsInstance<TableCell>()
            .joinToString("\t") { cell -> markdownInline(cell).text }
    }
    else -> ""
}

fun webLink(destination: String): String? = try {
    URI(destination).takeIf {
        (it.scheme.equals("https", true) || it.scheme.equals("http", true)) && it.host != null
    }?.let { destination }
} catch (_: URISyntaxException) {
    null
}

// Returns the decoded local file path a link points to, or null for web links, anchors and images.
private fun nonImageFilePath(destination: String): String? {
    // Protocol-relative, anchor-only and query-only destinations are not file paths. first()
    // cannot fail here because blank input has already returned.
    if (destination.isBlank() || destination.startsWith("//") || destination.first() in "#?") return null
    val encoded = if (destination.startsWith("file:", ignoreCase = true)) {
        // Spaces are encoded first, so file URLs written with raw spaces still parse.
        val uri = try { URI(destination.replace(" ", "%20")) } catch (_: URISyntaxException) { return null }
        if (uri.rawAuthority != null && !uri.rawAuthority.equals("localhost", true)) return null
        (uri.rawPath ?: return null).also { if (!it.startsWith('/')) return null } +
            (uri.rawFragment?.let { "#$it" } ?: "")
    } else {
        // Fragment and query are removed so the path tests below see only the path part.
        val unschemedPathCandidate = destination.substringBefore('#').substringBefore('?')
        // A destination with a scheme is rejected unless its path part satisfies
        // MobileRules.absoluteProjectPath or is a bare file location. "Main.kt:42" passes through
        // the second test; "mailto:x" returns null.
        if (uriScheme.containsMatchIn(destination) &&
            !MobileRules.absoluteProjectPath(unschemedPathCandidate) &&
            !bareFileLocation.matches(unschemedPathCandidate)
        ) return null
        destination
    }
    val path = try {
        // A literal plus is escaped first, so URLDecoder keeps it instead of turning it into a
        // space: "a+b%20c.kt" decodes to "a+b c.kt".
        URLDecoder.decode(encoded.replace("+", "%2B"), Charsets.UTF_8.name())
    } catch (_: IllegalArgumentException) {
        // A malformed escape such as "%zz" makes decode throw, and the raw text is then used as
        // is.
        encoded
    }
    // Checked again after decoding, since "%2F%2F" can decode to "//" and "%0A" to a newline
    // control character.
    if (path.startsWith("//") || path.any { it.isISOControl() }) return null
    val filePath = path.substringBefore('#').substringBefore('?')
    // Image paths give null. Any other path is returned with its fragment or query still attached.
    return path.takeUnless { imageFileLocation.containsMatchIn(filePath) }
}

/**
 * The parse is remembered per text, so recompositions with the same text reuse the tree. A new
 * imageLinks map does not reparse; it reaches lines through the local.
 */
@Composable
fun Markdown(
    text: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    imageLinks: Map<String, () -> Unit> = emptyMap(),
) {
    val document = remember(text) { parseMarkdown(text) }
    CompositionLocalProvider(LocalImageLinks provides imageLinks) {
        MarkdownBlocks(document, modifier)
    }
}

/**
 * Sibling blocks are spaced 7dp apart. The same column also holds the contents of quotes and list
 * items.
 */
@Composable
private fun MarkdownBlocks(node: Node, modifier: Modifier) = Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(7.dp),
) {
    children(node).forEach { MarkdownBlock(it) }
}

@Composable
private fun MarkdownBlock(node: Node) {
    val typography = MaterialTheme.typography
    val colors = MaterialTheme.colorScheme
    when (node) {
        is Paragraph -> MarkdownLine(node, typography.bodyLarge)
        is Heading -> MarkdownLine(
            node,
            when (node.level) {
                // Level 1 uses the theme's titleLarge; level 2 and all deeper levels override font
                // size and line height.
                1 -> typography.titleLarge
                2 -> typography.titleMedium.copy(fontSize = 18.sp, lineHeight = 24.sp)
                else -> typography.titleSmall.copy(fontSize = 16.sp, lineHeight = 22.sp)
            },
            Modifier.padding(top = 5.dp).semantics { heading() },
            FontWeight.Bold,
        )
        is BlockQuote -> {
            val accent = colors.primary.copy(alpha = 0.35f)
            MarkdownBlocks(
                node,
                Modifier.fillMaxWidth()
                    .drawBehind {
                        // Accent bar on the leading edge.
                        val stroke = 3.dp.toPx()
                        // In RTL the bar sits at the right edge. padding(start) also flips with
                        // layout direction, so the text stays clear of the bar. drawBehind comes
                        // before padding, so the bar spans the full padded height.
                        val start = if (layoutDirection == LayoutDirection.Ltr) 0f else size.width - stroke
                        drawRoundRect(
                            accent,
                            topLeft = Offset(start, 0f),
                            size = Size(stroke, size.height),
                            cornerRadius = CornerRadius(2.dp.toPx()),
                        )
                    }
                    .padding(start = 12.dp, top = 2.dp, bottom = 2.dp),
            )
        }
        is ListBlock -> {
            val start = (node as? OrderedList)?.markerStartNumber
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                children(node).forEachIndexed { index, item ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Ordered items get numbers from start plus index, e.g. start 1 gives
                        // "1.", "2."; bullet lists use a dot glyph.
                        Text(if (start == null) "•" else "${start + index}.",
                            color = colors.secondary, style = typography.bodyLarge)
                        // The weight gives item content the remaining row width, so long text
                        // wraps beside the marker instead of pushing it off screen.
                        MarkdownBlocks(item, Modifier.weight(1f))
                    }
                }
            }
        }
        is FencedCodeBlock -> MarkdownCode(node.literal, node.info?.substringBefore(' '))
        is IndentedCodeBlock -> MarkdownCode(node.literal)
        is HtmlBlock -> Text(
            node.literal.trimEnd(), color = colors.onSurface, style = typography.bodyLarge)
        is ThematicBreak -> HorizontalDivider(color = colors.outlineVariant)
        is TableBlock -> MarkdownTable(node, LocalImageLinks.current)
        else -> Unit
    }
}

@Composable
private fun MarkdownLine(
    node: Node, style: TextStyle, modifier: Modifier = Modifier, weight: FontWeight? = null,
) {
    val imageLinks = LocalImageLinks.current
    // The string is rebuilt when the node or the image-link map changes.
    val content = remember(node, imageLinks) { markdownInline(node, imageLinks) }
    MarkdownInlineText(content, style, modifier, weight)
}

@Composable
fun MarkdownInlineText(
    content: AnnotatedString,
    style: TextStyle,
    modifier: Modifier = Modifier,
    weight: FontWeight? = null,
    align: TextAlign? = null,
) {
    // The code ranges are found once per content from the annotations that appendInline added.
    val ranges = remember(content) { content.getStringAnnotations(inlineCodeTag, 0, content.length) }
    // The text layout is only tracked when there is inline code to paint a plate behind.
    val layout = if (ranges.isEmpty()) null else remember(content) { mutableStateOf<TextLayoutResult?>(null) }
    // drawWithCache rebuilds its cache when layout.value, read inside it, changes. The first frame
    // has no layout and so no plates; onTextLayout then stores one, which causes a redraw with
    // rectangles.
    val plate = if (layout == null) Modifier else Modifier.drawWithCache {
        val horizontalPad = 1.5f.dp.toPx()
        val vertical = 2.dp.toPx()
        val corners = CornerRadius(4.dp.toPx())
        val rects = layout.value?.let { layout ->
            ranges.flatMap { inlineCodeBounds(layout, it.start, it.end) }
        }.orEmpty()
        onDrawBehind {
            rects.forEach {
                // The horizontal padding is clamped so a plate never extends past the text bounds.
                val left = (it.left - horizontalPad).coerceAtLeast(0f)
                val right = (it.right + horizontalPad).coerceAtMost(size.width)
                // The inset is capped at a quarter of the box height, e.g. a 16px box with a 6px
                // pad gets a 4px inset, leaving an 8px plate.
                val verticalInset = vertical.coerceAtMost((it.bottom - it.top) / 4)
                if (right > left) drawRoundRect(inlineCodeBackground,
                    topLeft = Offset(left, it.top + verticalInset),
                    size = Size(right - left, it.bottom - it.top - 2 * verticalInset),
                    cornerRadius = corners)
            }
        }
    }
    // onTextLayout stores the layout only when code ranges exist; otherwise layout is null and the
    // call does nothing.
    Text(content, modifier.then(plate), color = MaterialTheme.colorScheme.onSurface,
        fontWeight = weight, textAlign = align, style = style,
        onTextLayout = { layout?.value = it })
}

// One rectangle per visual run of glyphs in [start, end), merging adjacent glyphs on each line.
private fun inlineCodeBounds(layout: TextLayoutResult, start: Int, end: Int): List<Rect> {
    // An empty or inverted range has nothing to paint.
    if (start >= end) return emptyList()
    val result = mutableListOf<Rect>()
    // end is exclusive, so the last code character is end - 1; offset end itself could already sit
    // on the next line.
    val lastLine = layout.getLineForOffset(end - 1)
    for (line in layout.getLineForOffset(start)..lastLine) {
        val lineStart = maxOf(start, layout.getLineStart(line))
        val lineEnd = minOf(end, layout.getLineEnd(line))
        var row: Rect? = null
        (lineStart until lineEnd)
            .map(layout::getBoundingBox)
            .filter { it.width > 0f && it.height > 0f }
            .sortedBy { it.left }
            .forEach { glyph ->
                val current = row
                row = if (current != null && glyph.left <= current.right + 0.5f) {
                    Rect(
                        current.left,
                        minOf(current.top, glyph.top),
                        maxOf(current.right, glyph.right),
                        maxOf(current.bottom, glyph.bottom),
                    )
                } else {
                    if (current != null) result.add(current)
                    glyph
                }
            }
        // Adds the last open run on each line.
        row?.let(result::add)
    }
    return result
}

/**
 * Recurses through inline children. Inside a link label, linkAllowed is false, so nested links get
 * no annotation and no path suffix.
 */
private fun AnnotatedString.Builder.appendInline(
    parent: Node,
    imageLinks: Map<String, () -> Unit>,
    strongWeight: FontWeight,
    linkAllowed: Boolean = true,
) {
    children(parent).forEach { node ->
        when (node) {
            is org.commonmark.node.Text -> append(node.literal)
            is HtmlInline -> append(node.literal)
            is SoftLineBreak -> append(' ')
            is HardLineBreak -> append('\n')
            is StrongEmphasis -> withStyle(SpanStyle(fontWeight = strongWeight)) {
                appendInline(node, imageLinks, strongWeight, linkAllowed)
            }
            is Emphasis -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                appendInline(node, imageLinks, strongWeight, linkAllowed)
            }
            is Code -> {
                // The annotation covers exactly the appended literal: at length 5, the literal
                // "abc" is tagged [5, 8).
                val start = length
                withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) {
                    append(node.literal)
                }
                addStringAnnotation(inlineCodeTag, "", start, length)
            }
            is Link, is Image -> {
                // Links and images share this path; an image's alt text children are appended as
                // its label.
                val link = node as? Link
                val destination = link?.destination ?: (node as Image).destination
                val imageLink = imageLinks[destination]
                // A matching image callback takes priority over a web URL. Images without a
                // callback and non-http links get no annotation.
                val annotation = when {
                    !linkAllowed -> null
                    imageLink != null -> LinkAnnotation.Clickable(destination, linkStyles) { imageLink() }
                    link != null -> webLink(destination)?.let { LinkAnnotation.Url(it, linkStyles) }
                    else -> null
                }
                if (annotation != null) withLink(annotation) {
                    appendInline(node, imageLinks, strongWeight, linkAllowed = false)
                } else {
                    val start = length
                    appendInline(node, imageLinks, strongWeight, linkAllowed = false)
                    // Only links at the outer level (not images, not links nested in a label) can
                    // get a local file path.
                    val localPath = link?.takeIf { linkAllowed }
                        ?.let { nonImageFilePath(destination) }
                    if (localPath != null) {
                        // Non-null only when the label is a single text node. Otherwise the suffix
                        // is always appended.
                        val label = (node.firstChild as? org.commonmark.node.Text)
                            ?.takeIf { node.lastChild === it }?.literal
                        // Show the file path after the label unless the label already is the path.
                        when {
                            // An empty label shows the path itself, e.g. "[](src/a.kt)" renders
                            // "src/a.kt".
                            length == start -> append(localPath)
                            // "[Main.kt:42](Main.kt:42)" shows the path once, while
                            // "[here](Main.kt:42)" renders "here" followed by the path in
                            // parentheses.
                            label == localPath || label == destination -> Unit
                            else -> withStyle(SpanStyle(color = muted, fontFamily = FontFamily.Monospace)) {
                                append("（$localPath）")
                            }
                        }
                    }
                }
            }
            else -> Unit
        }
    }
}

/**
 * Code sits on a rounded plate, with the language label shown only when it is non-blank.
 */
@Composable
private fun MarkdownCode(literal: String, language: String? = null) = Column(
    Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(10.dp))
        .background(codeBackground),
) {
    language?.takeIf { it.isNotBlank() }?.let {
        Text(
            it,
            Modifier.padding(start = 10.dp, top = 7.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    // Scrolling comes before padding, so the padding scrolls with the code, and long lines scroll
    // horizontally instead of wrapping.
    Box(
        Modifier.horizontalScroll(rememberScrollState()).padding(10.dp),
        Alignment.TopStart,
    ) {
        // The literal's trailing newline is removed so no blank line shows under the code.
        Text(
            literal.removeSuffix("\n"),
            color = MaterialTheme.colorScheme.onSurface,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The table's direct children are grouped row sections; flattening one level and keeping TableRow
 * nodes yields header and body rows in order.
 */
fun tableRows(table: TableBlock): Sequence<TableRow> = children(table)
    .flatMap(::children)
    .filterIsInstance<TableRow>()

/**
 * A lazy walk along next links from the first child. It is empty when the node has no children.
 */
fun children(node: Node): Sequence<Node> =
    generateSequence(node.firstChild) { it.next }
