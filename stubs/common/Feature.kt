// Stand-in for Google Play services' common.Feature: a named, versioned API feature.
package common

class Feature(val name: String, val version: Long)
