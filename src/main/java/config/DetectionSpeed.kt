package config

/** NORMAL analyses one frame per timeout and drops the frames between; UNRESTRICTED analyses every frame. */
enum class DetectionSpeed { NORMAL, UNRESTRICTED }
