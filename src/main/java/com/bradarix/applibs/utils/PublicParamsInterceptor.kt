package com.bradarix.applibs.utils

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Puts the app's public parameters into the query of each request. It runs before
 * SignInterceptor, so they are signed with the rest.
 */
internal class PublicParamsInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain?): Response {
        val oldRequest: Request = chain!!.request()
        if (applicationRetrofit == null) {
            return chain.proceed(oldRequest)
        }
        val urlBuilder = oldRequest.url().newBuilder()
        for ((key, value) in getPublicParams()) {
            urlBuilder.addQueryParameter(key, value)
        }
        return chain.proceed(oldRequest.newBuilder().url(urlBuilder.build()).build())
    }
}
