// Stand-in for Flutter's TextureRegistry: it makes surface producers, each backed by a SurfaceTexture under its
// own texture id, sized by its user, telling its callback when the surface is cleaned up.
package io.flutter.view

import android.graphics.SurfaceTexture
import android.view.Surface

interface TextureRegistry {
    fun createSurfaceProducer(): SurfaceProducer

    interface SurfaceProducer {
        fun id(): Long

        fun setCallback(callback: Callback?)

        fun setSize(width: Int, height: Int)

        fun getWidth(): Int

        fun getHeight(): Int

        fun getSurface(): Surface

        fun release()

        interface Callback {
            fun onSurfaceCleanup()
        }
    }

    class SurfaceTextureProducer(private val id: Long) : SurfaceProducer {
        private val texture = SurfaceTexture(0)
        private val surface = Surface(texture)
        private var callback: SurfaceProducer.Callback? = null
        private var width = 0
        private var height = 0

        override fun id() = id

        override fun setCallback(callback: SurfaceProducer.Callback?) {
            this.callback = callback
        }

        override fun setSize(width: Int, height: Int) {
            this.width = width
            this.height = height
            texture.setDefaultBufferSize(width, height)
        }

        override fun getWidth() = width

        override fun getHeight() = height

        override fun getSurface() = surface

        override fun release() {
            callback?.onSurfaceCleanup()
            texture.release()
        }
    }
}
