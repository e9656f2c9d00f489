package com.bradarix.applibs.utils

import android.util.Log

import java.util.Date
import java.util.UUID

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class SingerInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain?): Response {
        val oldRequest: Request = chain!!.request()
        val authorizedUrlBuilder: HttpUrl.Builder = oldRequest.url()
                .newBuilder()
                .scheme(oldRequest.url().scheme())
                .host(oldRequest.url().host())
        if (applicationRetrofit != null) {
            val time =  Date().time / 1000
            val singe_once = UUID.randomUUID().toString()
            val oldUrl = oldRequest.url()
            // Sign the sorted query parameters plus the fixed request fields with HMAC-SHA256
            val paramsSB = StringBuilder()
            val set = oldUrl.queryParameterNames()
            val list = set.toList()
            val sortedNames = list.sorted()
            for ( name in sortedNames) {
                // Names are sorted and only the first value of a repeated parameter is signed,
                // e.g. ?b=2&a=1&a=3 gives "a=1&b=2&".
                paramsSB.append(name).append("=").append(oldUrl.queryParameterValues(name)[0]).append("&")
            }
            // The fixed fields follow the sorted parameters and are not sorted among them.
            paramsSB.append("app_id=").append("101").append("&")
            paramsSB.append("ver=").append("1.0").append("&")
            paramsSB.append("sign_once=").append(singe_once).append("&")
            paramsSB.append("timestamp=").append(time.toString()).append("&")
            // Drops the trailing '&', which is always there because the fixed fields are always
            // appended.
            paramsSB.deleteCharAt(paramsSB.length - 1)
            Log.d("Singer", "before: \n${paramsSB.toString()}")
            val singer = sha256_HMAC("secret", paramsSB.toString())
            Log.d("Singer", "after: \n${singer}")
            // These values must match the signed ones exactly. The sign itself is not part of the
            // signed text.
            authorizedUrlBuilder
                    .addQueryParameter("app_id", "101")
                    .addQueryParameter("ver", "1.0")
                    .addQueryParameter("sign_once", singe_once)
                    .addQueryParameter("timestamp", time.toString())
                    .addQueryParameter("sign", singer)
        }
        // Method and body pass through unchanged and unsigned. Without a Retrofit instance, the
        // URL is unchanged too.
        val newRequest: Request = oldRequest.newBuilder()
                .method(oldRequest.method(), oldRequest.body())
                .url(authorizedUrlBuilder.build())
                .build()
        return@intercept chain.proceed(newRequest)
    }
}
