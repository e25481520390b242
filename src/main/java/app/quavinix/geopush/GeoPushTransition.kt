/*
 * Names the two geofence transitions a zone can report.
 */
package app.quavinix.geopush

enum class GeoPushTransition { ENTER, EXIT }
