package app.zenmerex.android.ui.connect

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import app.zenmerex.android.ble.BluetoothPermissions
import app.zenmerex.android.ble.DiscoveredHRM
import app.zenmerex.android.ble.DiscoveredPM5
import app.zenmerex.android.ble.HRMConnection
import app.zenmerex.android.ble.PM5Connection
import app.zenmerex.android.ble.PM5ConnectionState
import app.zenmerex.android.ble.PM5DataStream
import app.zenmerex.android.ble.PM5Programmer
import app.zenmerex.android.domain.PendingStart
import app.zenmerex.android.domain.TemplateStanding
import app.zenmerex.android.persistence.DeviceKind
import app.zenmerex.android.persistence.Defaults
import app.zenmerex.android.persistence.KnownDevices
import app.zenmerex.android.ui.shared.AppBarButton
import app.zenmerex.android.ui.shared.ScreenHeaderRow
import app.zenmerex.android.ui.shared.appGround
import app.zenmerex.android.ui.shared.sheetWindowInsets

/// Builds the erg and heart-rate radios once per [defaults] and keeps them
/// across recompositions. The radios use the application context and a
/// composition-scoped coroutine scope.
@Composable
fun rememberDeviceRadios(defaults: Defaults): DeviceRadios {
    // The application context keeps the radios from holding the Activity.
    val context = LocalContext.current.applicationContext
    // This scope is cancelled when the caller leaves composition, which ends the radios'
    // coroutines.
    val scope = rememberCoroutineScope()
    // A different defaults instance builds a fresh set of radios; the same instance reuses them.
    return remember(defaults) {
        val connection = PM5Connection(context, scope)
        val dataStream = PM5DataStream()
        val programmer = PM5Programmer()

        // Route the erg's notifications to the data stream and the
        // programmer, and detach both when the erg disconnects.
        connection.onRowingNotification = { uuid, bytes -> dataStream.handleNotification(uuid, bytes) }
        connection.onControlNotification = { bytes -> programmer.handleControlNotification(bytes) }
        // The programmer gets a transport only once the control channel reports ready, not on
        // connect.
        connection.onControlReady = { transport -> programmer.attach(transport) }
        // Detaching both on disconnect keeps the stream and programmer from acting on a dead link.
        connection.onDisconnected = {
            dataStream.detach()
            programmer.detach()
        }

        val hrm = HRMConnection(context, scope, defaults)
        val known = KnownDevices(defaults)

        DeviceRadios(connection = connection, hrm = hrm, stream = dataStream, programmer = programmer, known = known)
    }
}

/// The pair flow, shown as a full-screen dialog.
///
/// `pendingStart` and `heldStanding` are passed through to the view.
/// The header's Cancel calls [onCancel], which defaults to [onDismiss].
@Composable
fun PairDevicesSheet(
    radios: DeviceRadios,
    onDismiss: () -> Unit,
    pendingStart: PendingStart? = null,
    onCancel: () -> Unit = onDismiss,
    /// Passed through to [PairDevicesView].
    heldStanding: TemplateStanding? = null,
) {
    // Full width and edge to edge; the body applies the window insets itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val context = LocalContext.current

        val ergState by radios.connection.state.collectAsState()
        val hrmState by radios.hrm.state.collectAsState()
        val ergs by radios.connection.discovered.collectAsState()
        val hrms by radios.hrm.discovered.collectAsState()

        // Permission rides in state so the grant actually moves the UI.
        var hasAccess by remember { mutableStateOf(BluetoothPermissions.granted(context)) }
        var locationOff by remember { mutableStateOf(BluetoothPermissions.locationOff(context)) }

        // On resume, re-read permission and location; if either just got
        // resolved (e.g. after a round trip into system settings), start
        // scanning.
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        DisposableEffect(lifecycle) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    // Capture the old values before re-reading so the check below sees a
                    // transition; scans restart only when something changed, not on every resume.
                    val wasGranted = hasAccess
                    val wasLocationOff = locationOff
                    hasAccess = BluetoothPermissions.granted(context)
                    locationOff = BluetoothPermissions.locationOff(context)
                    val justResolved =
                        (hasAccess && !wasGranted) || (wasLocationOff && !locationOff)
                    // Both conditions must hold after the change: a new grant with location still
                    // off starts nothing.
                    if (justResolved && hasAccess && !locationOff) startBothScans(radios)
                }
            }
            lifecycle.addObserver(observer)
            onDispose { lifecycle.removeObserver(observer) }
        }

        val askForAccess = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { result ->
            // Access only when every requested permission came back granted.
            hasAccess = result.values.all { it }
            // Location is checked here too, because a grant alone does not enable scanning while
            // the location switch is off.
            if (hasAccess && !locationOff) startBothScans(radios)
        }

        // Runs once when the dialog enters composition. With permission missing, scanning starts
        // from the permission callback instead; with location off, it waits for a resume that
        // finds location on.
        LaunchedEffect(Unit) {
            if (!hasAccess) {
                askForAccess.launch(BluetoothPermissions.required().toTypedArray())
            } else if (!locationOff) {
                startBothScans(radios)
            }
        }

        // Follows the Bluetooth adapter being switched on or off while the
        // sheet is up. Leaving the effect unregisters the receiver and stops
        // both scans.
        DisposableEffect(radios) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    if (intent == null) return
                    if (intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
                    // Off and turning off both count as the radio going
                    // down; turning on is ignored until the radio is on.
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)) {
                        // The missing-extra default and STATE_TURNING_ON both fall through to the
                        // empty branch.
                        BluetoothAdapter.STATE_OFF,
                        BluetoothAdapter.STATE_TURNING_OFF,
                            -> radios.connection.radioStateChanged(on = false)
                        BluetoothAdapter.STATE_ON -> {
                            radios.connection.radioStateChanged(on = true)
                            // Only permission is checked here; the location switch is not re-read
                            // on this path.
                            if (hasAccess) startBothScans(radios)
                        }
                        else -> {}
                    }
                }
            }
            // `RECEIVER_NOT_EXPORTED`: the state-changed broadcast comes from
            // the system, other apps need not reach this receiver.
            ContextCompat.registerReceiver(
                context,
                receiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            // Leaving the effect, whether the dialog closes or the radios key changes, always
            // stops both scans.
            onDispose {
                context.unregisterReceiver(receiver)
                radios.connection.stopScanning()
                radios.hrm.stopScanning()
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().appGround().sheetWindowInsets(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ScreenHeaderRow(
                title = "Pair",
                leading = {
                    AppBarButton("Cancel", onCancel)
                },
            )
            // Rebuilt on each recomposition, so it always reflects the current collected states.
            val model = PairingState(
                // The location panel only matters once permission is granted.
                locationOff = hasAccess && locationOff,
                ergs = ergs,
                hrms = hrms,
                // Without permission the erg is reported as unauthorized.
                ergState = if (hasAccess) ergState else PM5ConnectionState.Unauthorized,
                hrmState = hrmState,
                known = radios.knownIds(),
                connectedErgId = radios.connection.connectedDeviceId,
                connectedHrmId = radios.hrm.heldId,
            )
            PairDevicesView(
                state = model,
                actions = object : PairingActions {
                    override fun startScanning() { startBothScans(radios) }
                    override fun stopScanning() {
                        radios.connection.stopScanning()
                        radios.hrm.stopScanning()
                    }
                    override fun connectErg(device: DiscoveredPM5) = radios.connection.selectAndConnect(device)
                    override fun connectHRM(device: DiscoveredHRM) = radios.hrm.selectAndConnect(device)
                    override fun forgetErg() = radios.connection.forgetSelection()
                    override fun forgetHRM() = radios.hrm.forget()
                    override fun remember(id: String, name: String, kind: DeviceKind) =
                        radios.remember(id, name, kind)
                    override fun dismiss() = onDismiss()
                    override fun fixAccess() {
                        // Permission is handled before location: while
                        // permission is missing, the fix is the permission
                        // prompt or the app's settings page.
                        val activity = context.findActivity()
                        val needed = BluetoothPermissions.required()
                        if (!hasAccess && activity != null) {
                            // Ask again in-app only when the system would
                            // still show its dialog for one of the permissions.
                            val canStillAsk = needed.any {
                                ActivityCompat
                                    .shouldShowRequestPermissionRationale(activity, it)
                            }
                            if (canStillAsk) {
                                askForAccess.launch(needed.toTypedArray())
                                return
                            }
                        }
                        if (!hasAccess) {
                            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
                            context.startActivity(
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.fromParts("package", context.packageName, null))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        } else {
                            // Reached only with permission granted, so the remaining fix is the
                            // location switch.
                            context.startActivity(
                                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                    }
                },
                pendingStart = pendingStart,
                heldStanding = heldStanding,
            )
        }
    }
}

/// Walks the context wrappers down to the hosting Activity, if any.
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/// Starts scanning on both the erg and the heart-rate radio.
private fun startBothScans(radios: DeviceRadios) {
    radios.connection.startScanning()
    radios.hrm.startScanning()
}

/// Is the system location provider off?
///
/// Always `false` from Android 12 on, and when no location service is
/// available.
fun BluetoothPermissions.locationOff(context: Context): Boolean {
    // From Android 12 on the location switch is not consulted, so the location panel never shows
    // and scans never wait on it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return false

    val manager = context.getSystemService(Context.LOCATION_SERVICE)
        // A missing or unexpected location service counts as location on, so scanning is not
        // blocked by it.
        as? LocationManager ?: return false
    return !LocationManagerCompat.isLocationEnabled(manager)
}

/// Whether every required Bluetooth permission is granted.
fun BluetoothPermissions.granted(context: Context): Boolean =
    required().all {
        // With an empty required() list this is true.
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
