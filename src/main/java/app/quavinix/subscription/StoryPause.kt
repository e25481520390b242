/*
 * Lists the reasons a story's playback can be held paused.
 */
package app.quavinix.subscription

enum class StoryPause {
    Hold,
    Background,
    Manual,
    Accessibility
}
