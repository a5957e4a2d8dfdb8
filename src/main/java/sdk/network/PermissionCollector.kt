package sdk.network

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

/**
 * appContext, packageManager and packageName must be assigned before getGrantedPermissions runs,
 * or lateinit access throws.
 */
internal object PermissionCollector {

    /**
     * Returns a list of all **granted** permissions (e.g., "android.permission.CAMERA").
     * Returns an empty list if none were granted, or a list holding "UNKNOWN" if the
     * package could not be found.
     */
    fun getGrantedPermissions(): ArrayList<String> {
        val listOfPermissions = ArrayList<String>()
        try {
            val packageInfo: PackageInfo = packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_PERMISSIONS
            )
            val requestedPermissions: Array<String>? = packageInfo.requestedPermissions
            val permissionFlags: IntArray? = packageInfo.requestedPermissionsFlags

            // If either array is null, the result is an empty list.
            if (requestedPermissions != null && permissionFlags != null) {
                for (i in requestedPermissions.indices) {
                    // requestedPermissionsFlags is index-aligned with requestedPermissions. A
                    // permission is granted when its REQUESTED_PERMISSION_GRANTED bit is set.
                    val isGranted =
                        (permissionFlags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
                    if (isGranted) {
                        listOfPermissions.add(requestedPermissions[i])
                    }
                }
            }
        } catch (exception: PackageManager.NameNotFoundException) {
            listOfPermissions.add("UNKNOWN")
        }

        return listOfPermissions
    }



    /** Sets the three fields below; later calls change nothing. */
    fun init(context: Context) {
        if (this::appContext.isInitialized) return
        appContext = context.applicationContext ?: context
        packageManager = appContext.packageManager
        packageName = appContext.packageName
    }

    lateinit var appContext: Context
    lateinit var packageManager: PackageManager
    lateinit var packageName: String
}
