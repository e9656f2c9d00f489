/*
 * Retrofit endpoint that fetches the latest app version details as a Version for update checks.
 */
package com.bradarix.toutiao.httpapis

import com.bradarix.toutiao.entity.Version

import io.reactivex.Observable

import retrofit2.http.GET

interface SystemService {

    //更新请求

    @GET("appVersion")
    fun checkUpdate(): Observable<Version>

}
