/*
 * Declares the three ad settings that an experiment backend must supply.
 */
package com.draralin.abtest

interface AbTestManager {
  fun getAdDisplayTiming(): String
  fun getMaxTimesIn24Hours(): Int
  fun getMultipleTimesAfterNTimes(): Int

  companion object
}
