/*
 * Visitor base with empty text and image handlers, so implementers only supply
 * processAudioContent.
 */
package com.draralin.api.json.content

interface AudioContentVisitor : ContentVisitor{

    override fun processTextContent(textContent: TextContent) {

    }

    override fun processImageContent(imageContent: ImageContent) {

    }
}
