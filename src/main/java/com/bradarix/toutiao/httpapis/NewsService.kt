/*
 * Retrofit endpoint that submits a fixed coin bonus and emits the response as a String.
 */
package com.bradarix.toutiao.httpapis

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

interface NewsService {

    @GET("fixedBounds")
    fun addMoneys(@Query("coin") count: Int): Observable<String>

}
