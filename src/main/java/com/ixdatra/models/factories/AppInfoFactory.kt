/*
 * Assembles an AppInfo snapshot for the running app. It gathers package metadata, identity values,
 * device state, foreground status and permission lists from separate helpers, then passes them to
 * the AppInfo constructor.
 */
package com.ixdatra.models.factories

import android.content.Context
import com.ixdatra.AppIdentity
import com.ixdatra.extensions.compatVersionCode
import com.ixdatra.extensions.getPackageInfo
import com.ixdatra.lifecycle.ProcessLifecycle
import com.ixdatra.managers.PermissionManager
import com.ixdatra.models.AppInfo

object AppInfoFactory {

    suspend fun create(context: Context): AppInfo {
        val identity = AppIdentity.from(context)
        val packageInfo = context.getPackageInfo(0)
        val packageName = context.packageName
        val state = StateFactory.create(context)
        val isForeground = ProcessLifecycle.isForeground
        val id = identity.id()
        val version = identity.version()
        // When packageInfo is null, versionCode and versionName both become null instead of
        // failing.
        val versionCode = packageInfo?.compatVersionCode
        val versionName = packageInfo?.versionName
        val grantedPermissions = PermissionManager.granted(context)
        val permissions = PermissionManager.get(context)

        // Arguments are positional, so their order must match AppInfo's parameters.
        return AppInfo(
            packageName,
            state,
            isForeground,
            id,
            grantedPermissions,
            permissions,
            version,
            versionCode,
            versionName
        )
    }
}
