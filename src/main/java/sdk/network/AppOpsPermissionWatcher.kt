/*
 * Watches the app-op changes for fine location and phone state, and tells the caller once per op
 * when it becomes granted. watchPermissions ties each op to a CollectorKind. watchOp registers one
 * listener per op string. When a change arrives for this package, the listener checks both the
 * runtime permission and the op mode. On the first grant it records the op, fires the callback and
 * unregisters itself. The listeners map and grantedOps are shared between registration and these
 * callbacks.
 */
package sdk.network

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process

class AppOpsPermissionWatcher(
  private val context: Context
) {

  private val packageName = context.packageName
  private val appOpsManager =
    context.getSystemService(AppOpsManager::class.java)!!

  private val listeners = mutableMapOf<String, AppOpsManager.OnOpChangedListener>()

  // Ops that have already fired the granted callback
  private val grantedOps = mutableSetOf<String>()

  fun watchPermissions(onGrantedOnce: (CollectorKind, Boolean) -> Unit) {

    watchOp(
      opStr = AppOpsManager.OPSTR_FINE_LOCATION,
      permission = Manifest.permission.ACCESS_FINE_LOCATION
    ) { fineLocationGranted ->
      if (fineLocationGranted) {
        onGrantedOnce(CollectorKind.NETWORK, true)
      }
    }

    watchOp(
      opStr = AppOpsManager.OPSTR_READ_PHONE_STATE,
      permission = Manifest.permission.READ_PHONE_STATE
    ) { phoneStateGranted ->
      if (phoneStateGranted) {
        onGrantedOnce(CollectorKind.VOICE_ONLY, true)
      }
    }
  }

  private fun watchOp(
    opStr: String,
    permission: String,
    onChanged: (Boolean) -> Unit
  ) {

    // Below Android R nothing is registered, so the callback never fires there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    // This keeps a repeated watchPermissions call from adding a second listener for an op that is
    // still being watched.
    if (listeners.containsKey(opStr)) return

    val listener = AppOpsManager.OnOpChangedListener { op, pkg ->
      if (pkg != packageName || op != opStr) return@OnOpChangedListener

      val hasRuntimePermission =
        context.checkSelfPermission(permission) ==
                PackageManager.PERMISSION_GRANTED

      val opAllowed = try {
        val mode = appOpsManager.unsafeCheckOpNoThrow(
          opStr,
          Process.myUid(),
          packageName
        )
        mode == AppOpsManager.MODE_ALLOWED
      } catch (_: Throwable) {
        false
      }

      if (hasRuntimePermission && opAllowed) {
        // add returns false for an op already recorded, so onChanged runs only once per op even if
        // the listener fires again before stopWatchingMode takes effect.
        if (grantedOps.add(opStr)) {
          onChanged(true)

          listeners.remove(opStr)?.let {
            try {
              appOpsManager.stopWatchingMode(it)
            } catch (_: Throwable) {}
          }
        }
      }
    }

    listeners[opStr] = listener
    appOpsManager.startWatchingMode(opStr, packageName, listener)
  }
}

/** Which collectors a newly granted permission restarts: fine location → NETWORK, phone state → VOICE_ONLY. */
enum class CollectorKind {
  NETWORK,
  VOICE_ONLY
}
