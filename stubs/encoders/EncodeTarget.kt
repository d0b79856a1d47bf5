// Stand-in for firebase-encoders' ObjectEncoderContext (renamed copy); the encoders only cast to it.
package encoders

interface EncodeTarget
