// Firebase's heartbeat info storage under the name ContactLookupFunction imports (see Q5.j).
package storage

typealias Storage = Q5.j
