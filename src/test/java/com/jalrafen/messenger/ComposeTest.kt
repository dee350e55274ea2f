package com.jalrafen.messenger

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComposeTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** The start screen already has content: the piece under test replaces it. */
    private fun show(content: @Composable () -> Unit) = rule.runOnUiThread { rule.activity.setContent(content = content) }

    @Test
    fun startScreenDrawsTheBackground() {
        rule.onRoot().assertIsDisplayed()
        val bounds = rule.onRoot().getUnclippedBoundsInRoot()
        assertTrue(bounds.right > bounds.left)
    }

    @Test
    fun settingsTabContentShowsItsLabelBelowTheSwatch() {
        show { Row { SettingsTabContent(true, Color.Red, "Tmavý", true)(this) } }
        val label = rule.onNodeWithText("Tmavý").assertIsDisplayed()
        assertTrue(label.getUnclippedBoundsInRoot().top >= 15.dp)
    }

    @Test
    fun settingsTabLabelShowsItsLabel() {
        show { Row { SettingsTabLabel(false, "Systém")(this) } }
        rule.onNodeWithText("Systém").assertIsDisplayed()
    }
}
