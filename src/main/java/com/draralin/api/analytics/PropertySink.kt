/*
 * Receives user-level properties for one analytics backend, one or many at once.
 */
package com.draralin.api.analytics

interface PropertySink<ImplClass>
{
    fun setProperty(key : String, value : Any)
    fun setProperties(properties : Map<String, Any>)
}
