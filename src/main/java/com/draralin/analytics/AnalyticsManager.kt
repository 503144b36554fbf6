/*
 * Extends the tracker contract with pushing the current user's profile to analytics.
 */
package com.draralin.analytics

import com.draralin.api.analytics.CompositeTracker
import com.draralin.api.analytics.Tracker
import com.draralin.api.json.user.api.UserMe

interface AnalyticsManager : Tracker<CompositeTracker> {
  fun updateUser(userMe: UserMe)
}
