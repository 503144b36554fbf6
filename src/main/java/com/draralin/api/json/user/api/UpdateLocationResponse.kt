package com.draralin.api.json.user.api

/**
 * The answer to a location update; callers do not read it, so it maps no field.
 */
class UpdateLocationResponse
