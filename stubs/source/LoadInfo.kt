// Stand-in for media3's LoadEventInfo.
package source

class LoadInfo
