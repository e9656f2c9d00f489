/*
 * Declares Retrofit GET endpoints for the coin mall: a goods list by exchange type, paged orders
 * and an Alipay withdrawal. Each returns an RxJava Observable that the caller subscribes to.
 */
package com.bradarix.toutiao.httpapis

import com.bradarix.framework.page.Page
import com.bradarix.toutiao.entity.mall.Order
import com.google.gson.annotations.SerializedName

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

interface MallService {

    @GET("getExchangeRate")
    fun getGoodsList(@Query("exchange_type") type:String): Observable<Page<Goods>>

    /**
     * The JSON key "coin" maps to count and "amout" to money; these keys must match the server's
     * spelling exactly.
     */
    data class Goods(
        @SerializedName("coin")
        val count: Int,
        @SerializedName("amout")
        val money: Int
    )

    @GET("myOrder")
    fun getOrderList(@Query("page") pageIndex:Int): Observable<Page<Order>>

    /**
     * The Alipay account, name, coin cost and amount are all sent as query parameters.
     */
    @GET("withdraw")
    fun mallWithdrawalsZFB(@Query("alipay_account") account: String,
                           @Query("alipay_name") name: String,
                           @Query("cost") count: Int,
                           @Query("amount") money: Int): Observable<String>

}
