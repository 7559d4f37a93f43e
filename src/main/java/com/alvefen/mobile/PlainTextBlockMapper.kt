/*
 * Function object that turns a commonmark node into a string by delegating to plainTextBlock.
 */
package com.alvefen.mobile

import org.commonmark.node.Node

private object PlainTextBlockMapper : (Node) -> String {
    override fun invoke(node: Node): String {
        return plainTextBlock(node)
    }
}
