/*
 * Describes the device build and the host app's identity, using nullable types for values that may
 * be absent, and offers a multi-line toString summary.
 */
package sdk.data.model.systemInfo

/**
 * The generated equals and hashCode still compare all thirteen properties, including those
 * toString leaves out.
 */
data class GeneralInfo(
    val manufacturer: String,
    val model: String,
    val brand: String,
    val product: String,
    val device: String,
    val hardware: String,
    val androidVersion: String,
    val sdkInt: Int,
    val securityPatch: String?,
    val buildId: String,
    val appPackageName: String?,
    val appVersionCode: Long?,
    val locationEnabled: LocationProvider?
) {
    /**
     * String fields are quoted and nullable ones are not. A blank line precedes appVersionCode,
     * and appPackageName and locationEnabled are not printed.
     */
    override fun toString(): String {
        return "GeneralInfo(\n" +
                "nmanufacturer='$manufacturer'\n" +
                "model='$model'\n" +
                "brand='$brand'\n" +
                "product='$product'\n" +
                "device='$device'\n" +
                "hardware='$hardware'\n" +
                "androidVersion='$androidVersion'\n" +
                "sdkInt=$sdkInt\n" +
                "securityPatch=$securityPatch\n" +
                "buildId='$buildId'\n" +
                "\n" +
                "appVersionCode=$appVersionCode" +
                ")"
    }
}
