/*
 * Empty marker type used as the Taplytics tracker's underlying type.
 */
package com.draralin.api.analytics

class TaplyticsClient
