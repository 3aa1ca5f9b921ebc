package tv.galdalio.player.data

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The player's backend calls. A non-2xx reply throws retrofit2.HttpException.
 */
interface PlayerApi {
    @POST("api/player/pair")
    suspend fun pair(@Body body: PairRequest): PairResponse

    @POST("api/player/sync")
    suspend fun sync(@Body body: DeviceSyncRequest): DeviceSyncResponse

    @GET("api/player/playlist-revision")
    suspend fun playlistRevision(): PlaylistRevisionResponse
}

object ApiClient {
    /**
     * Every client shares this one's connection pool and threads.
     */
    private val http = OkHttpClient()

    /**
     * [baseUrl] comes without a trailing slash (see ServerUrl.resolve). A non-blank device token
     * goes on every request as "Authorization: Device <token>".
     */
    fun create(baseUrl: String, deviceToken: String?): PlayerApi {
        val client = http.newBuilder()
            .addInterceptor { chain ->
                val request = chain.request()
                chain.proceed(
                    if (deviceToken.isNullOrBlank()) request
                    else request.newBuilder().header("Authorization", "Device $deviceToken").build(),
                )
            }
            .build()
        return Retrofit.Builder()
            .baseUrl("$baseUrl/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PlayerApi::class.java)
    }
}
