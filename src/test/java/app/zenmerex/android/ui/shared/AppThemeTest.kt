/*
 * Checks the theme's colour roles by reading them inside one composition twice, once with
 * LocalIsDark false and once true, and comparing the two results. The first test pins four
 * adaptive roles to exact light and dark values. The second checks that derived roles equal their
 * source in both themes, and that a band fill stays the same in both. The third checks that two
 * control grounds resolve to palette roles.
 */
package app.zenmerex.android.ui.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class AppThemeTest {
    val compose = sharedComposeRule()

    @get:Rule
    val rules = withComponentActivity(compose)

    /** Reads [read] once under the light theme and once under the dark theme. */
    private fun <T> lightAndDark(read: @Composable () -> T): Pair<T, T> {
        // Both values are filled during composition. If the lambda had not run for both providers
        // by the time waitForIdle returns, a null would slip through the unchecked cast below.
        var light: T? = null
        var dark: T? = null
        compose.setContent {
            CompositionLocalProvider(LocalIsDark provides false) { light = read() }
            CompositionLocalProvider(LocalIsDark provides true) { dark = read() }
        }
        compose.waitForIdle()
        @Suppress("UNCHECKED_CAST")
        return (light as T) to (dark as T)
    }

    @Test
    fun adaptiveRolesTakeTheirLightAndDarkValues() {
        val (light, dark) = lightAndDark {
            listOf(AppTheme.Palette.ground, AppTheme.Palette.ink, AppTheme.Palette.accent, AppTheme.Palette.go)
        }
        assertEquals(listOf(Color(0xFFF7F7F8), Color(0xFF16181D), Color(0xFF6D28D9), Color(0xFF22C55E)), light)
        assertEquals(listOf(Color(0xFF09070F), Color(0xFFF3F6FF), Color(0xFFB07CFF), Color(0xFF2FCF78)), dark)
        light.zip(dark).forEach { (l, d) -> assertNotEquals(l, d) }
    }

    @Test
    fun derivedRolesFollowTheirSourceAndFixedColoursStay() {
        val (light, dark) = lightAndDark {
            listOf(
                AppTheme.Palette.background, AppTheme.Palette.ground,
                AppTheme.Palette.textPrimary, AppTheme.Palette.ink,
                AppTheme.Palette.bandFill(IntensityBandToken.Orange), AppTheme.Palette.bandOrange,
            )
        }
        // Each list holds derived and source pairs at indices 0/1, 2/3 and 4/5. Every pair must be
        // equal under both themes.
        for (palette in listOf(light, dark)) {
            assertEquals(palette[1], palette[0])
            assertEquals(palette[3], palette[2])
            assertEquals(palette[5], palette[4])
        }
        // Without this, a background that resolves the same in both themes would still pass the
        // loop above.
        assertNotEquals(light[0], dark[0])
        // A band fill is not adaptive: the same colour in both themes.
        assertEquals(light[4], dark[4])
    }

    @Test
    fun controlGroundsPickTheirPaletteColours() {
        val (light, dark) = lightAndDark {
            listOf(AppTheme.ControlGround.Shelf.fill, AppTheme.ControlGround.Glass.step, AppTheme.Palette.background, AppTheme.Palette.surfaceRaised)
        }
        // Under each theme, the Shelf fill must equal the background and the Glass step must equal
        // the raised surface.
        for (palette in listOf(light, dark)) {
            assertEquals(palette[2], palette[0])
            assertEquals(palette[3], palette[1])
        }
    }
}
