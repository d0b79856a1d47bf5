// Stand-in for flutter_webrtc's AudioSwitchManager: keeps the latest device list and selected device.
package com.cloudwebrtc.webrtc.audio

import audio.AudioDeviceEntry

object AudioSwitchManager {
    var devices: List<*>? = null
    var selected: AudioDeviceEntry? = null

    fun c(devices: List<*>?, selected: AudioDeviceEntry?): Any? {
        this.devices = devices
        this.selected = selected
        return Unit
    }
}
