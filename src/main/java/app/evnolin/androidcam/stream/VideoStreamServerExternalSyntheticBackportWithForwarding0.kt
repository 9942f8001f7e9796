/*
 * Declares an empty class with no members, state or behavior.
 */
package app.evnolin.androidcam.stream

class VideoStreamServerExternalSyntheticBackportWithForwarding0
