/*
 * Signs outgoing OkHttp requests by appending app_id, ver, sign_once, timestamp and sign query
 * parameters, but only while applicationRetrofit is non-null; otherwise the URL is left as it was.
 * The signature covers the request's own query parameters in sorted order, followed by the four
 * fixed fields. The method and body carry over unchanged into the rebuilt request.
 */
package com.bradarix.applibs.utils

import android.util.Log

import java.util.Date
import java.util.UUID

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class SignInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain?): Response {
        val oldRequest: Request = chain!!.request()
        val authorizedUrlBuilder: HttpUrl.Builder = oldRequest.url()
                .newBuilder()
                .scheme(oldRequest.url().scheme())
                .host(oldRequest.url().host())
        if (applicationRetrofit != null) {
            // This is whole seconds since the epoch; the random UUID on the next line keeps two
            // signatures within the same second distinct.
            val time =  Date().time / 1000
            val signOnce = UUID.randomUUID().toString()
            val oldUrl = oldRequest.url()
            // Sign the sorted query parameters plus the fixed request fields with HMAC-SHA256
            val paramsSB = StringBuilder()
            val sortedNames = oldUrl.queryParameterNames().sorted()
            for ( name in sortedNames) {
                // Only the first value of a repeated name is signed; for ?b=2&a=1 the string
                // begins a=1&b=2& before the fixed fields follow.
                paramsSB.append(name).append("=").append(oldUrl.queryParameterValues(name)[0]).append("&")
            }
            paramsSB.append("app_id=").append(app_id).append("&")
            paramsSB.append("ver=").append(sign_ver).append("&")
            paramsSB.append("sign_once=").append(signOnce).append("&")
            paramsSB.append("timestamp=").append(time.toString()).append("&")
            // This drops the trailing & left by the last append, so the signed string ends with
            // the timestamp value.
            paramsSB.deleteCharAt(paramsSB.length - 1)
            Log.d("Sign", "before: \n${paramsSB.toString()}")
            val sign = sha256_HMAC(sha256_HMAC_secret, paramsSB.toString())
            Log.d("Sign", "after: \n${sign}")
            authorizedUrlBuilder
                    .addQueryParameter("app_id", app_id)
                    .addQueryParameter("ver", sign_ver)
                    .addQueryParameter("sign_once", signOnce)
                    .addQueryParameter("timestamp", time.toString())
                    .addQueryParameter("sign", sign)
        }
        val newRequest: Request = oldRequest.newBuilder()
                .method(oldRequest.method(), oldRequest.body())
                .url(authorizedUrlBuilder.build())
                .build()
        return@intercept chain.proceed(newRequest)
    }
}
