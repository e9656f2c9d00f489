/*
 * Retrofit endpoints for weekly check-in, repairing a missed day, task lists by type, share
 * submission and recent user rewards. List endpoints return Page wrappers, while the check-in
 * calls return small result classes that Gson fills from the response.
 */
package com.bradarix.toutiao.httpapis

import com.bradarix.framework.page.Page
import com.bradarix.toutiao.entity.task.CheckIn
import com.bradarix.toutiao.entity.task.Task
import com.google.gson.annotations.SerializedName

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

interface TaskServices {

    //签到列表
    @GET("getRecentSignIn")
    fun getCheckInForWeekList(): Observable<Page<CheckIn>>

    //点击签到
    @GET("signIn")
    fun checkIn(): Observable<ResultCheckIn>

    class ResultCheckIn(
        var continuous: Int,
        var total: Int,
        var lt: Int,
        var reward: Int
    )

    //补签
    @GET("reSignIn")
    fun checkInForRepair(@Query("date") date:String): Observable<ResultCheckInForRepair>

    /**
     * The date string is sent unchanged as the query parameter, and the response fills the two
     * fields by name.
     */
    class ResultCheckInForRepair(
        var lt: Int,
        var reward: Int
    )

    //任务数据加载方法
    @GET("getTaskList")
    fun getTaskList(@Query("task_type") type:Int): Observable<Page<Task>>

    @GET("share")
    fun submitShare(): Observable<String>

    @GET("getRecentUserReward")
    fun getRecentUserIncome(): Observable<Page<ResultRecentUserIncome>>

    /**
     * The JSON key "reward" fills income; username and timestamp map by their own names.
     */
    class ResultRecentUserIncome(
            var username: String,
            var timestamp: Long,
            @SerializedName("reward")
            var income: Int
    )

    /**
     * Wraps a task list that sits under the JSON key "tasks".
     */
    class TaskS(@SerializedName("tasks") var tasks:List<Task>)
}
