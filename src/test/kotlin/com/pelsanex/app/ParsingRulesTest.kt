/*
 * Robolectric tests of the rules the scan rests on: TestingPageParser on small hand-built pages,
 * PlayVersion on ld+json and ds:5 script blocks, and NetworkRetry on exception types and attempt
 * counts.
 */
package com.pelsanex.app

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The page-reading and retry rules the scan rests on. */
@RunWith(RobolectricTestRunner::class)
class ParsingRulesTest {
    /**
     * Wraps a fragment in a bare html and body.
     */
    private fun page(body: String) = "<html><body>$body</body></html>"

    /**
     * When several phrases appear, the asserted status shows which one wins: not-available beats
     * the join button, being a tester beats full, and full beats the join button. The join link
     * still counts across extra spaces and a line break, but an exact phrase with extra words does
     * not.
     */
    @Test fun testingPageStatesInOrderAndHiddenTextIgnored() {
        assertEquals(Status.NONE, TestingPageParser.parse(page("<p>App not available</p><button>Become a tester</button>")))
        assertEquals(Status.JOINED, TestingPageParser.parse(page("<p>You\u2019re a tester</p><p>The testing program is full</p>")))
        assertEquals(Status.FULL, TestingPageParser.parse(page("<p>This beta is full.</p><button>Become a tester</button>")))
        assertEquals(Status.FULL, TestingPageParser.parse(page("<p>The app has reached the maximum number of testers</p>")))
        assertEquals(Status.AVAILABLE, TestingPageParser.parse(page("<a href='/join'>  Become a\n tester </a>")))
        // Hidden text and disabled controls don't count.
        assertNull(TestingPageParser.parse(page("<div style='display: none'>You are a tester</div><p hidden>App not available</p>")))
        assertNull(TestingPageParser.parse(page("<button disabled>Become a tester</button><div role=button aria-disabled=true>Become a tester</div>")))
        assertNull(TestingPageParser.parse(page("<button>Become a tester now</button>")))
    }

    /**
     * In ld+json the first script's "12" is passed over and the second value is trimmed. The ds:5
     * block yields a version in both layouts the test builds, ld+json wins when both are present,
     * and a URL or "Varies with device" gives null.
     */
    @Test fun playVersionFromLdJsonThenDs5() {
        val ld = "<script type=\"application/ld+json\">{\"softwareVersion\":\"12\"}</script>" +
            "<script type='application/ld+json'>{\"softwareVersion\":\" 2.4.1-beta \"}</script>"
        assertEquals("2.4.1-beta", PlayVersion.parse(ld))
        fun ds5(block: String) = "AF_initDataCallback({key: 'ds:5', hash: '1', data:[null,[null,null,$block]], sideChannel: {}});"
        assertEquals("7.0.3", PlayVersion.parse(ds5("[" + "null,".repeat(140) + "[[[\"7.0.3\"]]]]")))
        assertEquals("8.1", PlayVersion.parse(ds5("[[\"x\"],[\"141\",[[[\"8.1\"]]]]]")))
        // Both sources present: ld+json wins.
        assertEquals("2.4.1-beta", PlayVersion.parse(ld + ds5("[[141,[[[\"8.1\"]]]]]")))
        assertNull(PlayVersion.parse(ds5("[[141,[[[\"https://x.y/1.2\"]]]]]")))
        assertNull(PlayVersion.parse("<script type=\"application/ld+json\">{\"softwareVersion\":\"Varies with device\"}</script>"))
    }

    /**
     * A DNS failure, a timeout and a plain IOException are retried; SSLException, though an
     * IOException, is not. shouldRetry needs a transient failure and fewer than 3 attempts: (true,
     * 2) retries, while (true, 3) and (false, 0) do not.
     */
    @Test fun networkRetryRetriesOnlyTransientFailuresBelowThreeAttempts() {
        assertTrue(NetworkRetry.transient(UnknownHostException()))
        assertTrue(NetworkRetry.transient(SocketTimeoutException()))
        assertTrue(NetworkRetry.transient(IOException()))
        assertFalse(NetworkRetry.transient(SSLException("x")))
        assertFalse(NetworkRetry.transient(IllegalStateException()))
        assertEquals("Secure connection failed, not retried", NetworkRetry.reason(SSLException("x")))
        assertEquals("Network DNS lookup failed", NetworkRetry.reason(UnknownHostException()))
        assertEquals("Request failed: IllegalStateException", NetworkRetry.reason(IllegalStateException()))
        assertTrue(NetworkRetry.shouldRetry(true, 2))
        assertFalse(NetworkRetry.shouldRetry(true, 3))
        assertFalse(NetworkRetry.shouldRetry(false, 0))
    }
}
