package com.lorrolor.networking

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds the lazily created Retrofit client and API service.
 */
object BVRetrofit {
    /**
     * Must end with "/": Retrofit rejects other base URLs, and endpoint paths resolve under it.
     */
    private const val BASE_URL = "https://www.appvendor.example/api/"

    /**
     * Create a [Retrofit] instance
     */
    private val retrofit: Retrofit by lazy {
        // Built once on first use; the RxJava2 adapter serves Rx return types.
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    /**
     * Creates a [BVService] instance
     */
    val apiService: BVService by lazy {
        retrofit.create(BVService::class.java)
    }
}
