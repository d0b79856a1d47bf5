package barcode

/** Zoom asked for while no camera is bound. */
class NoCameraException : Exception("No camera is bound")
