/*
 * Holds one collection-statistics measurement, which is the context fields overridden from
 * SampleBase plus a list of test execution records.
 */
package sdk.data

import sdk.data.enums.MeasurementType
import sdk.data.enums.StandbyBucket
import sdk.data.model.stats.TestExecutionRecord
import sdk.data.model.time.TrueTime

/**
 * Type, both versions and panelId have defaults, while all other fields must be passed;
 * appPackageName, panelId and isScreenInteractive accept null.
 */
data class CollectionStatsSample(
  override val type: MeasurementType = MeasurementType.COLLECTION_STATS,
  override val modelVersion: Int = 20260521,
  override val sdkVersion: Int = 20260521,

  override val time: TrueTime,
  override val instanceId: String,
  override val standbyBucket: StandbyBucket,
  override val grantedPermissions: List<String>,
  override val appPackageName: String?,
  override val panelId: String? = "timber",

  override val isScreenInteractive: Boolean?,

  val executionRecords: List<TestExecutionRecord>

) : SampleBase()
