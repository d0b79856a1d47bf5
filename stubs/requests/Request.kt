// Stand-in for an outside library's request model (only passed through to RequestConverter).
package requests

class Request
