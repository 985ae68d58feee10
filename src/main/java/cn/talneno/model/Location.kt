/*
 * Holds a place name with optional latitude and longitude.
 */
package cn.talneno.model

data class Location(val name: String?, val lat: Double?, val long: Double?)
