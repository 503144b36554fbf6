/*
 * Plain JUnit checks, with no Android runner, of Version ordering and parsing and of
 * PlayPackageInfo reading a Play page's HTML.
 */
package com.draralin.ui.sys

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionRulesTest {

    @Test
    fun versionsCompareByTheFirstDifferingPartAndAnythingElseIsZero() {
        assertTrue(Version.parse("1.2.0") > Version.parse("1.1.9"))
        // Parts compare as numbers, not as text, so 10 is above 9.
        assertTrue(Version.parse("1.0.10") > Version.parse("1.0.9"))
        assertTrue(Version.parse("2.0.0") > Version.current)
        assertEquals(Version.parse("1.0.47"), Version.current)
        // Both a two-part string and empty text parse to a zero version.
        assertTrue(Version.parse("1.0").isZero())
        assertTrue(Version.parse("").isZero())
    }

    @Test
    fun thePlayPageGivesItsVersionAndEveryRecentChangeLine() {
        // The spaces around 1.1.0 are trimmed, and the two recent-change lines are joined with a
        // newline.
        val page = """<div itemprop="softwareVersion"> 1.1.0 </div>
            <div class="recent-change">Voice replies</div><div class="recent-change">Fixes</div>"""
        val info = PlayPackageInfo.parse(page)
        assertEquals(Version.parse("1.1.0"), info.version)
        assertEquals("Voice replies\nFixes", info.releaseNote)

        // A page with neither element gives a zero version and an empty note.
        val empty = PlayPackageInfo.parse("<html></html>")
        assertTrue(empty.version.isZero())
        assertEquals("", empty.releaseNote)
    }
}
