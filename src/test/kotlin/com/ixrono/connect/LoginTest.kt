package com.ixrono.connect

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() { override fun before() { freshApp() } }).around(compose)

    @Test fun logsInAgainstServer() {
        compose.onNodeWithText("LOG IN").assertExists()
        compose.onNodeWithText("Email").performTextInput(EMAIL)
        compose.onNodeWithText("Password").performTextInput(PASSWORD)
        compose.onNodeWithText("LOG IN").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Dashboard")).fetchSemanticsNodes().isNotEmpty() }
        assertNotNull(AuthStore(app).token())
    }
}
