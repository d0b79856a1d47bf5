// Stand-in for CameraX's Camera2 interop callback repository (an obfuscated name under another package).
package com.google.android.gms.internal.firebase_auth_api

class i4_2
