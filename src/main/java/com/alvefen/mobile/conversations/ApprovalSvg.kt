/*
 * Checks and rasterizes SVG for approval previews. supportsApprovalSvg streams the source through
 * a namespace-aware SAX handler that throws on anything outside a small static profile and turns
 * any throw into false. renderApprovalSvg runs that check first, then parses with AndroidSVG and
 * draws into a bitmap sized by approvalSvgSize, working on Dispatchers.Default and checking for
 * cancellation before allocating and after drawing.
 */
package com.alvefen.mobile.conversations

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import com.caverock.androidsvg.SVG
import java.io.StringReader
import java.util.concurrent.CancellationException
import javax.xml.parsers.SAXParserFactory
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler

private const val MaxSvgBytes = 64 * 1024
private const val MaxSvgDepth = 32
private const val MaxSvgElements = 2_048
private const val MaxSvgEdge = 1_024
private const val SvgNamespace = "http://www.w3.org/2000/svg"
private val staticSvgElements = setOf(
    "svg", "g", "defs", "title", "desc", "rect", "circle", "ellipse", "line", "polyline",
    "polygon", "path", "text", "tspan", "linearGradient", "radialGradient", "stop",
)
private val svgUrl = Regex("""url\s*\(""", RegexOption.IGNORE_CASE)
private val localPaintReference = Regex("""\s*(['"]?)#[^\s'"()]+\1\s*""")

/** The SVG preview deliberately accepts only static vector artwork. */
internal fun supportsApprovalSvg(source: String): Boolean {
    // The char count is a cheap early exit; the UTF-8 byte count is the real limit, since it is
    // never smaller.
    if (source.length > MaxSvgBytes || source.toByteArray(Charsets.UTF_8).size > MaxSvgBytes) {
        return false
    }
    // Rejecting DOCTYPE before SAX bans all entity declarations, including `&name;` references
    // in otherwise safe labels or attribute values.
    if (source.contains("<!DOCTYPE")) return false
    val handler = object : DefaultHandler() {
        private var depth = 0
        private var elements = 0
        override fun startElement(
            uri: String, localName: String, qName: String, attributes: Attributes,
        ) {
            depth += 1
            elements += 1
            // depth == 1 forces the root to be svg, and the uri test rejects elements in no
            // namespace or another one.
            if (depth > MaxSvgDepth || elements > MaxSvgElements || uri != SvgNamespace ||
                localName !in staticSvgElements || (depth == 1 && localName != "svg")
            ) reject()
            for (index in 0 until attributes.length) {
                val attribute = attributes.getLocalName(index)
                val value = attributes.getValue(index)
                // Local names are compared, so href is refused with or without an xlink prefix,
                // along with every on* event attribute.
                if (attribute == "href" || attribute.startsWith("on", ignoreCase = true)) reject()
                // Inline styles may not use escapes, at-rules or comments.
                if (attribute == "style" && (value.any { it == '\\' || it == '@' } || "/*" in value)) reject()
                // Every url(...) must point at a local fragment such as `#gradient`.
                for (match in svgUrl.findAll(value)) {
                    // For fill="url(#g)" the text between "(" and the next ")" is "#g", which
                    // matches; a missing ")" or a non-fragment target rejects.
                    val start = match.range.last + 1
                    val end = value.indexOf(')', start)
                    if (end == -1 || !localPaintReference.matches(value.substring(start, end))) reject()
                }
            }
        }
        override fun processingInstruction(target: String, data: String?): Unit = reject()
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource = reject()
        // Only depth goes back down, so it tracks nesting while elements counts every element
        // seen.
        override fun endElement(uri: String, localName: String, qName: String) { depth -= 1 }
        override fun error(error: SAXParseException): Unit = throw error
        override fun fatalError(error: SAXParseException): Unit = throw error
        private fun reject(): Nothing = throw SAXException("Unsupported SVG preview")
    }
    return try {
        // A leading BOM is stripped because StringReader would hand it to the parser as content.
        SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser()
            .parse(InputSource(StringReader(source.removePrefix("\uFEFF"))), handler)
        true
    } catch (_: Exception) {
        false
    }
}

/** Returns a raster size whose longer edge is [MaxSvgEdge], or null for an invalid aspect ratio. */
internal fun approvalSvgSize(aspectRatio: Float): Pair<Int, Int>? =
    if (!aspectRatio.isFinite() || aspectRatio <= 0f) null else if (aspectRatio >= 1f)
        /**
         * A ratio of 2 gives 1024 by 512 and 0.5 gives 512 by 1024; coerceAtLeast(1) stops a ratio
         * such as 5000 from giving a zero edge.
         */
        MaxSvgEdge to (MaxSvgEdge / aspectRatio).roundToInt().coerceAtLeast(1)
    else (MaxSvgEdge * aspectRatio).roundToInt().coerceAtLeast(1) to MaxSvgEdge

/** Returns null when the SVG is outside the accepted profile or cannot be rasterized safely. */
internal suspend fun renderApprovalSvg(source: String): Bitmap? = withContext(Dispatchers.Default) {
    if (!supportsApprovalSvg(source)) return@withContext null
    try {
        // This setter is global, so entity expansion stays off for later AndroidSVG parses too.
        SVG.setInternalEntitiesEnabled(false)
        val document = SVG.getFromString(source)
        val width = document.documentWidth
        val height = document.documentHeight
        // -1 marks an unknown value; without a ratio or positive size the preview falls back to
        // 2:1.
        val aspectRatio = document.documentAspectRatio.takeIf { it != -1f }
            ?: if (width > 0f && height > 0f) width / height else 2f
        val (bitmapWidth, bitmapHeight) = approvalSvgSize(aspectRatio) ?: return@withContext null
        // A missing width or height draws at bitmap size, giving a scale of 1 on that axis.
        val renderWidth = if (width == -1f) bitmapWidth.toFloat() else width
        val renderHeight = if (height == -1f) bitmapHeight.toFloat() else height
        val scaleX = bitmapWidth / renderWidth
        val scaleY = bitmapHeight / renderHeight
        if (!scaleX.isFinite() || scaleX <= 0f || !scaleY.isFinite() || scaleY <= 0f) {
            return@withContext null
        }
        // Cancellation is checked before allocating pixel memory.
        ensureActive()
        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap)
            canvas.scale(scaleX, scaleY)
            document.renderToCanvas(canvas, RectF(0f, 0f, renderWidth, renderHeight))
            ensureActive()
            bitmap
        } catch (failure: Exception) {
            // The bitmap is recycled before rethrowing, including when ensureActive throws, so a
            // failed render never holds its memory.
            bitmap.recycle()
            throw failure
        }
    } catch (failure: CancellationException) {
        // Cancellation is rethrown so the generic catch below does not turn it into null.
        throw failure
    } catch (_: Exception) {
        null
    }
}
