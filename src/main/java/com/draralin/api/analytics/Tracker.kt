/*
 * Defines the operations every analytics backend wrapper offers, typed by the wrapped client so
 * callers can reach it through underlying.
 */
package com.draralin.api.analytics

interface Tracker<ImplClass>
{
    val underlying : ImplClass
    /**
     * Properties default to null, so track(name) sends an event without extra data.
     */
    fun track(eventName : String, properties : Map<String, Any>? = null)
    val propertySink : PropertySink<ImplClass>

    fun setUserId(id : String)
    fun registerSuperProperties(properties : Map<String, Any>)
    fun incrementSuperProperty(name : String) : Int
    val superProperties : Map<String, Any>
    fun clearSuperProperties()
    fun timeEvent(eventName : String)
    fun getElapsedTime(eventName : String) : Double

    companion object
}
