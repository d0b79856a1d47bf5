// Stand-in for an outside library's request-to-key conversion.
package app.encoding

import core.Key
import requests.Request

object RequestConverter {
    @JvmStatic
    fun convert(request: Request): Key = Key(request)
}
