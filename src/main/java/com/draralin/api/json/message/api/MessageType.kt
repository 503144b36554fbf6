/*
 * Enumerates the three message kinds: audio, text and image.
 */
package com.draralin.api.json.message.api

enum class MessageType {
    Audio,
    Text,
    Image,
}
