/*
 * Checks CompetitionApi without a server. parseDetail must return the detail string only from a
 * JSON object that has one, and a request to a local port where nothing listens must come back as
 * ApiResult.Err with code 0 and a non-blank message.
 */
package com.dorvifen.game.data

import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CompetitionApiTest {
    @Test
    fun parseDetailReadsOnlyAJsonObjectsDetail() {
        // An HTML error page and a JSON object without detail both give null.
        assertNull(CompetitionApi.parseDetail("<html>502 Bad Gateway</html>"))
        assertNull(CompetitionApi.parseDetail("""{"error": "taken"}"""))
        assertEquals("taken", CompetitionApi.parseDetail("""{"detail": "taken"}"""))
    }

    @Test
    fun aNetworkFailureIsCodeZeroWithAMessage() {
        // A port just freed on this machine: nothing listens there.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The base URL is shared, so it is kept here and the finally block restores it for later
        // tests.
        val written = CompetitionApi.baseUrl
        CompetitionApi.baseUrl = "http://127.0.0.1:$port/fzb/api"
        try {
            val r = runBlocking { CompetitionApi.leaderboard("day", "best") } as ApiResult.Err
            assertEquals(0, r.code)
            assertTrue(r.message.isNotBlank())
        } finally {
            CompetitionApi.baseUrl = written
        }
    }
}
