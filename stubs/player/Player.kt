// Stand-ins for media3's Player.Listener callbacks and their event payloads.
package player

import text.TextEvent

interface PlayerListener {
    fun onMetadataChanged(event: ConnectionEvent)

    fun onAttributesChanged(event: AttributesEvent)

    fun onTextEvent(event: TextEvent)

    fun onProviderEvent(event: ProviderEvent)
}

class ConnectionEvent

class AttributesEvent

class ProviderEvent

class ListenerEvent
