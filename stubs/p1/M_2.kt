// Stand-in (guess) for the info provider CameraIdManager's second constructor creates.
package p1

class M_2
