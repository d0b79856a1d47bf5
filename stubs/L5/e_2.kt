// Stand-in for firebase-encoders' ObjectEncoderContext (obfuscated name); the encoders only cast to it.
package L5

interface e_2
