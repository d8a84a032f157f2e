/*
 * Renders PairDevicesView from a fixed PairingState, with no radios behind it, and records every
 * action it calls through FakeActions so their order can be asserted. The test picks one of two
 * unknown ergs, then checks both the pair button's count and the exact calls the button makes.
 */
package app.zenmerex.android.ui.connect

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zenmerex.android.ble.DiscoveredHRM
import app.zenmerex.android.ble.DiscoveredPM5
import app.zenmerex.android.persistence.DeviceKind
import app.zenmerex.android.ui.shared.ZenmeRexTheme
import app.zenmerex.android.ui.shared.withComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class PairDevicesViewTest {
    val compose = createComposeRule()

    // The manifest declares no ComponentActivity for the compose rule to launch, so it is
    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    /**
     * Each callback appends a string naming the call and its ids, so one list comparison checks
     * which actions ran and in what order.
     */
    private class FakeActions : PairingActions {
        val calls = mutableListOf<String>()
        override fun connectErg(device: DiscoveredPM5) { calls += "connect ${device.id}" }
        override fun connectHRM(device: DiscoveredHRM) { calls += "connect hrm ${device.id}" }
        // kind is printed through its toString, which gives the "Erg" and "HeartRate" seen in the
        // expected list.
        override fun remember(id: String, name: String, kind: DeviceKind) { calls += "remember $id $kind" }
        override fun dismiss() { calls += "dismiss" }
    }

    @Test
    fun listsDiscoveredErgsAndConnectsTheTappedOne() {
        val actions = FakeActions()
        // hrm-a is already known while neither erg is, and that is what leaves both ergs unpicked
        // at first.
        val state = PairingState(
            ergs = listOf(
                DiscoveredPM5("erg-a", "PM5 430000001", -60, 0L),
                DiscoveredPM5("erg-b", "PM5 430000002", -80, 0L),
            ),
            hrms = listOf(DiscoveredHRM("hrm-a", "Strap", -70)),
            known = setOf("hrm-a"),
        )
        compose.setContent {
            ZenmeRexTheme(darkTheme = false) { PairDevicesView(state = state, actions = actions) }
        }
        compose.onNodeWithText("PM5 430000001").assertExists()
        // Two unknown ergs: nothing is picked for the reader, so only the strap would connect.
        compose.onNodeWithText("Pair 1 device").assertExists()

        compose.onNodeWithText("PM5 430000002").performScrollTo().performClick()
        // With erg-b picked, the count rises to 2. The tap connects and remembers each device, erg
        // before strap, and then dismisses the sheet.
        compose.onNodeWithText("Pair 2 devices").performScrollTo().performClick()

        assertEquals(
            listOf("connect erg-b", "remember erg-b Erg", "connect hrm hrm-a", "remember hrm-a HeartRate", "dismiss"),
            actions.calls,
        )
    }
}
