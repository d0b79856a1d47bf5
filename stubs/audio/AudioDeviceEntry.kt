// Stand-in for the audio switch library's AudioDevice (flutter_webrtc).
package audio

data class AudioDeviceEntry(val name: String)
