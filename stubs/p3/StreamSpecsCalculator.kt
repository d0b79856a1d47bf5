// Stand-in for CameraX's stream specs calculator, handed to each camera component.
package p3

class StreamSpecsCalculator
