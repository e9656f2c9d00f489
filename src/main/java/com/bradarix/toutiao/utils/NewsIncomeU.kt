/*
 * Reports news reading income to NewsService and retries failed requests in the background.
 */
package com.bradarix.toutiao.utils

import android.util.Log

import com.bradarix.applibs.utils.retrofit
import com.bradarix.toutiao.fragments.maintab.news.NewsDetailsFragment
import com.bradarix.toutiao.httpapis.NewsService

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

fun NewsDetailsFragment.addMoney(count: Int) {
    addMoney(0, count)
}

private fun addMoney(times: Int, count: Int) {
    // Attempts run with times 0 through 5, so there are at most six requests, and each error
    // retries with times + 1.
    if (times > 5) return

    Observable.just(retrofit.create(NewsService::class.java))
            .observeOn(Schedulers.newThread())
            .flatMap {
                it.addMoneys(count)
            }
            .subscribe({
                Log.d("addMoney", "OK")
            }, {
                Log.d("addMoney", "", it)
                addMoney(times + 1, count)
            })
}
