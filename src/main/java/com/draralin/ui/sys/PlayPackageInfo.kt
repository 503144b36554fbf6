/*
 * Pulls a version and release notes out of an HTML page by plain string splitting, without an HTML
 * parser. parse runs both extractors on the same text. parseVersion falls back to Version.zero
 * when its marker is absent or the text is not three dot-separated parts.
 */
package com.draralin.ui.sys

class PlayPackageInfo(val version: Version, val releaseNote: String) {

    companion object Parser {
        /**
         * Matches a single '<', so splitting on it cuts a fragment off at the next tag.
         */
        private val RGX_LT = "(<)".toRegex()

        fun parse(html: String): PlayPackageInfo {
            return PlayPackageInfo(
                version = parseVersion(html),
                releaseNote = parseReleaseNote(html))
        }

        private fun parseVersion(html: String): Version {
            // Takes the text between the first softwareVersion marker and the next '<', e.g.
            // 'itemprop="softwareVersion"> 1.2.3 </div>' yields ' 1.2.3 ', trimmed to 1.2.3.
            return html.split("itemprop=\"softwareVersion\">")
                    .getOrNull(1)
                    ?.let { it.split(RGX_LT).getOrNull(0) }
                    ?.let { Version.parse(it.trim()) }
                    ?: Version.zero
        }

        private fun parseReleaseNote(html: String): String {
            val newMarker = "recent-change\">"
            val split = html.split(newMarker)

            // Each piece after a marker adds its text up to the next '<', so two recent-change
            // blocks give two lines and no marker gives an empty string.
            return split.drop(1).mapNotNull { it.split(RGX_LT).getOrNull(0) }.joinToString("\n")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlayPackageInfo) return false

        if (version != other.version) return false
        if (releaseNote != other.releaseNote) return false

        return true
    }

    override fun hashCode(): Int {
        var result = version.hashCode()
        result = 31 * result + releaseNote.hashCode()
        return result
    }

    override fun toString(): String {
        return "PlayPackageInfo(version=$version, releaseNote=$releaseNote)"
    }


}
