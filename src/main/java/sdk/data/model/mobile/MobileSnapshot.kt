package sdk.data.model.mobile

import sdk.data.utils.MobileModelFormatter

data class MobileSnapshot(
  val dataSubscriptionId: Int?,  // System default Data SIM (Subscription ID)
  val dataConnectionSim: SimCard? = null,  // The SIM currently handling Data
  val otherSimCards: List<SimCard> = emptyList(),  // Other active SIMs
  val ageMillis: Long? = null,
  val isMetered: Boolean? = null
) {
  override fun toString(): String {
    return buildString {
      append("MobileSnapshot {").append('\n')
      // A null ID prints as None.
      append("  System Data Sub ID: ${dataSubscriptionId ?: "None"}").append('\n')

      if (dataConnectionSim != null) {
        append("  [PRIMARY DATA SIM]").append('\n')
        append(MobileModelFormatter.indent(dataConnectionSim.toString())).append('\n')
      } else {
        // Explicitly printing if no dedicated data SIM was found
        append("  Primary Data SIM: None detected").append('\n')
      }

      // An empty list omits this section entirely, unlike the primary slot, which always prints a
      // line.
      if (otherSimCards.isNotEmpty()) {
        append("  [SECONDARY SIMS]").append('\n')

        // Numbering is 1-based, so the first secondary SIM prints as SIM 1.
        otherSimCards.forEachIndexed { index, simCard ->
          append("  SIM ${index + 1}:").append('\n')
          // Secondary SIMs are indented by 4 spaces
          append(MobileModelFormatter.indent(simCard.toString(), 4)).append('\n')
        }
      }

      append("}")
    }
  }
}
