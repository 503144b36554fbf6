/*
 * Models a three-part numeric version that is ordered component by component. parse accepts only
 * exactly three dot-separated parts and returns zero otherwise. equals goes through compareTo, and
 * hashCode mixes the same three fields, so equal versions hash alike.
 */
package com.draralin.ui.sys

class Version(private val major: Int, private val minor: Int, private val revision: Int) : Comparable<Version> {

    companion object Factory {
        val current: Version = parse("1.0.47")

        val zero: Version = Version(0, 0, 0)

        fun parse(version: String): Version {
            val v = version.split('.')
            return if (v.size == 3) {
                // A part that is not an integer, as in '1.x.2', makes toInt throw
                // NumberFormatException instead of returning zero.
                Version(v[0].toInt(), v[1].toInt(), v[2].toInt())
            } else {
                zero
            }
        }
    }

    // The first differing component decides the order
    override fun compareTo(other: Version): Int {
        // For 1.2.9 against 1.3.0 the per-component results are [0, -1, 1], so the result is -1.
        return toList().zip(other.toList()).map { (a, b) -> a.compareTo(b) }
                .firstOrNull { it != 0 } ?: 0
    }

    fun isZero() = this == zero

    private fun toList(): List<Int> = listOfNotNull(major, minor, revision)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return if (other is Version) {
            compareTo(other) == 0
        } else {
            super.equals(other)
        }
    }

    override fun toString(): String {
        return "$major.$minor.$revision"
    }

    override fun hashCode(): Int {
        var result = major
        result = 31 * result + minor
        result = 31 * result + revision
        return result
    }
}
