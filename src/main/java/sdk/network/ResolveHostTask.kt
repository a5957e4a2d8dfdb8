package sdk.network

class ResolveHostTask(private val host: String) {
    /**
     * Returns the first resolved address, or null when nothing resolves or resolution throws.
     */
    suspend fun run(): String? {
        return try {
            val success = HostResolver.resolveHosts(listOf(host)).hostIps
            success.firstOrNull()?.ipAddress
        } catch (e: Exception) {
            null
        }
    }
}
