// Stand-in for a Firebase auth API client (obfuscated name): it records each call it is given.
package com.google.android.gms.internal.firebase_auth_api

class A0_2 {
    val calls = ArrayList<Pair<J.x_2, Any?>>()

    fun f(service: J.x_2, arg: Any?) {
        calls.add(service to arg)
    }
}
