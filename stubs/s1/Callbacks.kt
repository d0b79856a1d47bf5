// Stand-in (guess) for the result registry (z_2, records a callback by key) and the merged callback
// classes (i_2, s_2, t_2, u_2, v_2, w_2) that CameraIdManager's second constructor creates.
package s1

import app.camera.CameraIdManager

class z_2 {
    val registered = LinkedHashMap<Any?, i_2>()

    fun a(key: Any?, callback: i_2): Any {
        registered[key] = callback
        return callback
    }
}

class i_2(owner: CameraIdManager, kind: Int)

class s_2(owner: CameraIdManager)

class t_2(owner: CameraIdManager, kind: Int)

class u_2(owner: CameraIdManager, kind: Int)

class v_2(owner: CameraIdManager, kind: Int)

class w_2(owner: CameraIdManager, kind: Int)
