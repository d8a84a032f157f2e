package app.zenmerex.android.app

import app.zenmerex.android.ble.PM5DataStream
import app.zenmerex.android.domain.ErgType

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector-side `map` over a flow of `PM5DataStream.Latest`: each upstream element is
 * projected to `SessionModel.connectedErgType(latest)` and passed downstream.
 */
class ErgTypeMapCollector<T>(
  private val collector: FlowCollector<ErgType>,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Upstream must emit only PM5DataStream.Latest; any other element throws ClassCastException at
    // this cast despite the generic T.
    val projected = SessionModel.connectedErgType(value as PM5DataStream.Latest)
    collector.emit(projected)
  }
}
