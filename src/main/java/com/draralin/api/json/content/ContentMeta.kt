/*
 * Common type for parsed content; each class sends itself to its own visitor method.
 */
package com.draralin.api.json.content

interface ContentMeta {
    fun acceptVisitor(visitor: ContentVisitor)
}
