package scanner

/** The scanner's side of a camera image buffer: the listener the focused, converged frames are kept for. */
class ScannerState
