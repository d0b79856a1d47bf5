package app.activity

/** The request code an activity-result request is started under. */
class RequestState(val requestCode: Int)
