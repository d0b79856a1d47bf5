// Stand-in for a media3 text (cue) event payload.
package text

class TextEvent
