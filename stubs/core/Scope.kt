// Stand-in for an outside library's scope that holds a key for the block it is passed to.
package core

class Scope(val key: Key)
