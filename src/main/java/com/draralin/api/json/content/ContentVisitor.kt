/*
 * One callback per content kind; acceptVisitor picks which one is called.
 */
package com.draralin.api.json.content

interface ContentVisitor{
    fun processTextContent(textContent: TextContent)

    fun processImageContent(imageContent: ImageContent)

    fun processAudioContent(audioContent: AudioContent)
}
