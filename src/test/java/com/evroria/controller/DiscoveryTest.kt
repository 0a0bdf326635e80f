/*
 * Sends discovery announcements from the test and checks the list. Each valid announcement becomes
 * a card named by its packet, and packets that aren't valid JSON or lack an ip or devId leave no
 * card. A repeated devId leaves a single card, and online cards are ordered by name.
 */
package com.evroria.controller

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// J2
@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun announcedDevicesAreListedByNameAndOddPacketsIgnored() {
        rule.waitFor("Wall Panel")
        // No closing brace, so the text isn't valid JSON.
        TestNetwork.announce("""{"ops":"iAmDigisyn","devId":"aio44-aa00","name":"Broken Panel","ip":"10.167.0.90"""")
        TestNetwork.announce("""{"ops":"iAmDigisyn","devId":"aio44-aa01","name":"No Ip Panel","model":"aio44"}""")
        TestNetwork.announce("""{"ops":"iAmDigisyn","name":"No Id Panel","ip":"10.167.0.91","model":"aio44"}""")
        TestNetwork.announce("""{"ops":"iAmDigisyn","devId":"dmx1616p-aa02","name":"Desk A","ip":"10.167.0.92","model":"dmx1616p"}""")
        TestNetwork.announce("""{"ops":"iAmDigisyn","devId":"aio44-aa03","name":"Panel A","ip":"10.167.0.93","model":"aio44"}""")
        // Same devId as Panel A; the checks below keep Panel A, while for the dmx1616p id the
        // later Desk B replaces Desk A.
        TestNetwork.announce("""{"ops":"iAmDigisyn","devId":"aio44-aa03","name":"Panel B","ip":"10.167.0.93","model":"aio44"}""")
        TestNetwork.announce("""{"ops":"iAmDigisyn","devId":"dmx1616p-aa02","name":"Desk B","ip":"10.167.0.92","model":"dmx1616p"}""")
        rule.waitFor("Desk B")
        rule.onNodeWithText("10.167.0.15").assertExists()
        val online = listOf("Desk B", "Main Console", "Matrix 636U", "Panel A", "Stage Rack", "Studio USB", "Virtual Card", "Wall Panel")
        val tops = online.map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // The names are listed alphabetically, so ascending tops mean the cards are sorted by
        // name.
        assertEquals(tops.sorted(), tops)
        for (absent in listOf("Expander XEB", "Broken Panel", "No Ip Panel", "No Id Panel", "Desk A", "Panel B")) {
            rule.onNodeWithText(absent).assertDoesNotExist()
        }
    }
}
