/*
 * Holds the fixed UUIDs for the PM5's device-information, control and rowing services, plus
 * ready-made lists of those characteristics. Every UUID shares one base string and differs only in
 * characters five to eight, so each service's characteristics follow its service value in
 * sequence. The two rowing lists contain the same eight characteristics in different orders: one
 * is the set to subscribe to, the other the order in which to rank them when streaming.
 */
package app.zenmerex.android.ble

import java.util.UUID

/**
 * Concept2 PM5 BLE service / characteristic UUIDs.
 */
object PM5UUIDs {
    /**
     * Unlike every other member, this is a plain String rather than a parsed UUID, so comparing it
     * with a characteristic UUID needs a conversion or a case-insensitive string match.
     */
    const val MULTIPLEXED_INFORMATION_NOT_SUBSCRIBED = "CE060080-43E5-11E4-916C-0800200C9A66"

    // Device Information Service
    val deviceInfoService: UUID = UUID.fromString("CE060010-43E5-11E4-916C-0800200C9A66")
    val deviceModel: UUID = UUID.fromString("CE060011-43E5-11E4-916C-0800200C9A66")
    val deviceSerial: UUID = UUID.fromString("CE060012-43E5-11E4-916C-0800200C9A66")
    val deviceHardware: UUID = UUID.fromString("CE060013-43E5-11E4-916C-0800200C9A66")
    val deviceFirmware: UUID = UUID.fromString("CE060014-43E5-11E4-916C-0800200C9A66")
    val deviceMfgName: UUID = UUID.fromString("CE060015-43E5-11E4-916C-0800200C9A66")
    val ergMachineType: UUID = UUID.fromString("CE060016-43E5-11E4-916C-0800200C9A66")
    val attMtu: UUID = UUID.fromString("CE060017-43E5-11E4-916C-0800200C9A66")

    // Control Service
    val controlService: UUID = UUID.fromString("CE060020-43E5-11E4-916C-0800200C9A66")
    val controlReceive: UUID = UUID.fromString("CE060021-43E5-11E4-916C-0800200C9A66")
    val controlTransmit: UUID = UUID.fromString("CE060022-43E5-11E4-916C-0800200C9A66")

    // Rowing Service
    val rowingService: UUID = UUID.fromString("CE060030-43E5-11E4-916C-0800200C9A66")
    /**
     * Rowing characteristics run in hex from 0031 to 003A, so the last one ends in A rather than
     * 40.
     */
    val generalStatus: UUID = UUID.fromString("CE060031-43E5-11E4-916C-0800200C9A66")
    val additionalStatus1: UUID = UUID.fromString("CE060032-43E5-11E4-916C-0800200C9A66")
    val additionalStatus2: UUID = UUID.fromString("CE060033-43E5-11E4-916C-0800200C9A66")
    /**
     * Neither notify list includes this characteristic, so subscribing through those lists never
     * enables it.
     */
    val sampleRate: UUID = UUID.fromString("CE060034-43E5-11E4-916C-0800200C9A66")
    val strokeData: UUID = UUID.fromString("CE060035-43E5-11E4-916C-0800200C9A66")
    val additionalStrokeData: UUID = UUID.fromString("CE060036-43E5-11E4-916C-0800200C9A66")
    val splitIntervalData: UUID = UUID.fromString("CE060037-43E5-11E4-916C-0800200C9A66")
    val additionalSplitInterval: UUID = UUID.fromString("CE060038-43E5-11E4-916C-0800200C9A66")
    val endOfWorkout: UUID = UUID.fromString("CE060039-43E5-11E4-916C-0800200C9A66")
    /**
     * Like sampleRate, this characteristic is left out of both notify lists.
     */
    val endOfWorkoutAdditional: UUID = UUID.fromString("CE06003A-43E5-11E4-916C-0800200C9A66")

    /** Characteristics we subscribe to for streaming. */
    val rowingNotifyCharacteristics: List<UUID> = listOf(
        generalStatus,
        additionalStatus1,
        additionalStatus2,
        strokeData,
        additionalStrokeData,
        splitIntervalData,
        additionalSplitInterval,
        endOfWorkout,
    )

    /**
     * Priority order for streaming (highest first).
     */
    val rowingNotifyByPriority: List<UUID> = listOf(
        generalStatus,
        additionalStatus1,
        splitIntervalData,
        additionalStrokeData,
        strokeData,
        additionalStatus2,
        additionalSplitInterval,
        endOfWorkout,
    )

    /**
     * The list holds controlReceive first and controlTransmit second, so code that reads it by
     * index depends on that order.
     */
    val controlServiceCharacteristics: List<UUID> = listOf(controlReceive, controlTransmit)
}
