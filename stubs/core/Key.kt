// Stand-in for an outside library's key made from a request.
package core

import requests.Request

class Key(val request: Request)
