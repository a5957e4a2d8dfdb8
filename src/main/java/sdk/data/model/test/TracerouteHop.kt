package sdk.data.model.test

/**
 * Representa un salto individual en la ruta de ruteo.
 */
data class TracerouteHop(
    val ttl: Int,                 // TTL (Time To Live) o número de salto
    val ipAddress: String?,       // IP de la interfaz de red, null si no se conoce
    val responseTimesMs: List<Double>, // Lista de latencias de las sondas
    val isSuccessful: Boolean     // Indica si el salto fue exitoso
)
