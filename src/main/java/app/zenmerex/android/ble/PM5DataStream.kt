package app.zenmerex.android.ble

import app.zenmerex.android.domain.SessionEvent
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * PM5DataStream — fan-out de telemetria. Volátil: só o último valor de
 * cada característica (`StateFlow`), SEM histórico.
 *
 * Implementa [PM5Broadcast]: expõe o último `GeneralStatus` via
 * [latestGeneralStatus]. [onEvent]: hook OPCIONAL chamado, nos dois caminhos,
 * DEPOIS de publicar o último valor no flow:
 * (a) [handleNotification] (decode real);
 * (b) [publishSimulated] (evento já tipado).
 *
 * [detach] limpa o último valor; [onEvent] NÃO é limpo por [detach] (é
 * configuração do consumidor, não telemetria).
 */
class PM5DataStream : PM5Broadcast {

    /**
     * Each field holds the last decoded value of one characteristic and is null until that
     * characteristic is published; Latest() with no arguments is the empty state that detach
     * restores.
     */
    data class Latest(
        val generalStatus: SessionEvent.GeneralStatus? = null,
        val generalStatusReceivedAtMillis: Long? = null,
        val additionalStatus1: SessionEvent.AdditionalStatus1? = null,
        val additionalStatus2: AdditionalStatus2? = null,
        val stroke: SessionEvent.StrokeData? = null,
        val additionalStroke: SessionEvent.AdditionalStrokeData? = null,
        val splitInterval: SessionEvent.SplitInterval? = null,
        val additionalSplitInterval: SessionEvent.AdditionalSplitInterval? = null,
        val endOfWorkout: SessionEvent.EndOfWorkout? = null,
    )

    private val _latest = MutableStateFlow(Latest())
    val latest: StateFlow<Latest> = _latest.asStateFlow()

    /**
     * Hook OPCIONAL disparado sobre CADA tipo de evento que publica um último
     * valor (GeneralStatus/AdditionalStatus1/StrokeData/AdditionalStrokeData/
     * SplitInterval/AdditionalSplitInterval/EndOfWorkout), APÓS o valor já estar
     * publicado em [latest] — o consumidor relê [latestGeneralStatus] (ou o
     * StateFlow) DENTRO do callback e vê o evento já refletido.
     * AdditionalStatus2 NÃO dispara.
     */
    var onEvent: ((SessionEvent) -> Unit)? = null

    /**
     * Relógio injetável usado para carimbar o recebimento do `GeneralStatus`.
     */
    var nowMillis: () -> Long = { System.currentTimeMillis() }

    /**
     * Limpa o último valor publicado, para NÃO vazar telemetria da sessão
     * anterior para uma sessão nova.
     */
    fun detach() {
        // Resets every field, including the GeneralStatus stamp, to null; onEvent and nowMillis
        // are left unchanged.
        _latest.value = Latest()
    }

    /**
     * Decodifica um frame cru da característica e publica o último valor.
     * Frames que não decodificam são ignorados.
     */
    @Suppress("CyclomaticComplexMethod") // Um despacho por característica indica a origem do frame.
    fun handleNotification(uuid: UUID, data: ByteArray) {
        // An unknown UUID matches no branch, and a frame whose decode returns null publishes
        // nothing; in both cases the last value stays as it was and onEvent is not called.
        when (uuid) {
            PM5UUIDs.generalStatus -> GeneralStatus.decode(data)?.let { event ->
                _latest.value = _latest.value.copy(
                    generalStatus = event,
                    generalStatusReceivedAtMillis = nowMillis(),
                )
                // Called only after the new value is in _latest, so the callback already sees this
                // event when it reads latest or latestGeneralStatus().
                onEvent?.invoke(event)
            }
            PM5UUIDs.additionalStatus1 -> AdditionalStatus1.decode(data)?.let { event ->
                _latest.value = _latest.value.copy(additionalStatus1 = event)
                onEvent?.invoke(event)
            }
            PM5UUIDs.additionalStatus2 -> AdditionalStatus2.decode(data)?.let {
                // Stored in latest but never passed to onEvent, so consumers see this
                // characteristic only through the StateFlow.
                _latest.value = _latest.value.copy(additionalStatus2 = it)
                // Sem `onEvent` para AdditionalStatus2.
            }
            PM5UUIDs.strokeData -> StrokeData.decode(data)?.let { event ->
                _latest.value = _latest.value.copy(stroke = event)
                onEvent?.invoke(event)
            }
            PM5UUIDs.additionalStrokeData ->
                AdditionalStrokeData.decode(data)?.let { event ->
                    _latest.value = _latest.value.copy(additionalStroke = event)
                    onEvent?.invoke(event)
                }
            PM5UUIDs.splitIntervalData -> SplitInterval.decode(data)?.let { event ->
                _latest.value = _latest.value.copy(splitInterval = event)
                onEvent?.invoke(event)
            }
            PM5UUIDs.additionalSplitInterval ->
                AdditionalSplitInterval.decode(data)?.let { event ->
                    _latest.value = _latest.value.copy(additionalSplitInterval = event)
                    onEvent?.invoke(event)
                }
            PM5UUIDs.endOfWorkout -> EndOfWorkout.decode(data)?.let { event ->
                _latest.value = _latest.value.copy(endOfWorkout = event)
                onEvent?.invoke(event)
            }
            // Notificação desconhecida: ignorar em silêncio.
        }
    }

    /**
     * Publica um `SessionEvent` já tipado direto no último valor, sem passar
     * por `handleNotification` (que decodifica bytes reais). Só alguns tipos
     * têm campo em `Latest`; os demais mantêm o último valor inalterado.
     * Publica o evento no último valor e DEPOIS chama [onEvent] com o MESMO
     * valor, para qualquer tipo de evento.
     */
    fun publishSimulated(event: SessionEvent) {
        // Each update copies the current snapshot and replaces only its own field, so the values
        // of other characteristics are kept.
        _latest.value = when (event) {
            is SessionEvent.GeneralStatus -> _latest.value.copy(
                generalStatus = event,
                generalStatusReceivedAtMillis = nowMillis(),
            )
            is SessionEvent.AdditionalStatus1 ->
                _latest.value.copy(additionalStatus1 = event)
            is SessionEvent.StrokeData -> _latest.value.copy(stroke = event)
            is SessionEvent.AdditionalStrokeData ->
                _latest.value.copy(additionalStroke = event)
            is SessionEvent.SplitInterval ->
                _latest.value.copy(splitInterval = event)
            is SessionEvent.AdditionalSplitInterval ->
                _latest.value.copy(additionalSplitInterval = event)
            is SessionEvent.EndOfWorkout -> _latest.value.copy(endOfWorkout = event)
            // Sem campo em `Latest`: mantém o último valor.
            else -> _latest.value
        }
        // Unlike handleNotification, this runs for every event type, even when the else branch
        // left latest unchanged.
        onEvent?.invoke(event)
    }

    /**
     * [PM5Broadcast]: último snapshot do `GeneralStatus` (workout type/workout
     * state/rowing state + o instante do último pacote recebido,
     * [Latest.generalStatusReceivedAtMillis], carimbado via [nowMillis]).
     * `null` se nenhum `GeneralStatus` foi publicado ainda OU se o carimbo
     * correspondente não existe.
     */
    override fun latestGeneralStatus(): PM5Broadcast.Snapshot? {
        val generalStatus = _latest.value.generalStatus ?: return null
        // Both fields are set together in the same copy, so this returns null only before the
        // first GeneralStatus or after detach.
        val receivedAt = _latest.value.generalStatusReceivedAtMillis ?: return null
        return PM5Broadcast.Snapshot(
            workoutType = generalStatus.workoutType,
            workoutState = generalStatus.workoutState,
            rowingState = generalStatus.rowingState,
            atMillis = receivedAt,
        )
    }
}
