/*
 * Sends JSON requests to the competition server over HttpURLConnection and turns each reply into
 * an ApiResult. Each public call picks a method, path, optional JSON body, optional response
 * serializer and optional bearer token, then hands them to request, which does the blocking work
 * on the IO dispatcher. A 2xx reply becomes Ok, decoded with cjson or Unit when no serializer is
 * given; any other status becomes Err with the server's detail text; a thrown exception becomes
 * Err with code 0.
 */
package com.dorvifen.game.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Unknown keys are skipped, like GameStore's, so server fields the app lacks still decode. */
val cjson = Json { ignoreUnknownKeys = true }

object CompetitionApi {

    /** The competition server's address; runs and tests point it at a stand-in on this machine. */
    var baseUrl = "https://game-server.example/fzb/api"

    suspend fun register(alias: String, pin: String): ApiResult<AuthResp> =
        request("POST", "/players/register", cjson.encodeToString(AliasPin.serializer(), AliasPin(alias, pin)), AuthResp.serializer(), null)

    suspend fun recover(alias: String, pin: String): ApiResult<AuthResp> =
        request("POST", "/players/recover", cjson.encodeToString(AliasPin.serializer(), AliasPin(alias, pin)), AuthResp.serializer(), null)

    suspend fun submitScore(token: String, score: Int): ApiResult<Unit> =
        request("POST", "/scores", cjson.encodeToString(ScoreBody.serializer(), ScoreBody(score)), null, token)

    suspend fun leaderboard(period: String, metric: String, limit: Int = 50): ApiResult<Leaderboard> =
        request("GET", "/leaderboard?period=$period&metric=$metric&limit=$limit", null, Leaderboard.serializer(), null)

    suspend fun myRanks(token: String): ApiResult<List<MyRank>> =
        request("GET", "/scores/my-ranks", null, ListSerializer(MyRank.serializer()), token)

    suspend fun trophies(token: String): ApiResult<Trophies> =
        request("GET", "/me/trophies", null, Trophies.serializer(), token)

    /**
     * Reads the detail field of a JSON object body, e.g. {"detail":"alias taken"} gives "alias
     * taken"; an empty or non-object body makes parsing throw, so the result is null.
     */
    fun parseDetail(body: String): String? = try {
        cjson.parseToJsonElement(body).jsonObject["detail"]?.jsonPrimitive?.content
    } catch (e: Exception) { null }

    /**
     * The Unit cast is unchecked, so a null serializer only works where T is Unit, as in
     * submitScore.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> request(
        method: String, path: String, body: String?,
        serializer: KSerializer<T>?, token: String?,
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = 10_000
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    setRequestProperty("Content-Type", "application/json")
                    doOutput = true
                    // doOutput must be set before the output stream is opened, and the body is
                    // sent before responseCode is read.
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = conn.responseCode
            if (code in 200..299) {
                if (serializer == null) return@withContext ApiResult.Ok(Unit as T)
                val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                ApiResult.Ok(cjson.decodeFromString(serializer, text))
            } else {
                // A missing error stream becomes "", so parseDetail returns null and the message
                // falls back to, e.g., "HTTP 404".
                val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                ApiResult.Err(code, parseDetail(err) ?: "HTTP $code")
            }
        } catch (e: Exception) {
            // Code 0 marks failures with no HTTP status, such as timeouts, unreachable hosts or a
            // 2xx body that fails to decode.
            ApiResult.Err(0, e.message ?: "Network error")
        } finally {
            // This also runs after the early return for Unit results.
            conn?.disconnect()
        }
    }
}
