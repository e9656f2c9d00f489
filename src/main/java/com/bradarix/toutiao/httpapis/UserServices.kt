/*
 * Declares the Retrofit HTTP endpoints for account work: phone check codes, code and password
 * login, profile reads and edits, phone binding, password and referral-code changes, third-party
 * login and binding, and feedback. Retrofit builds the implementation. Every method returns an
 * RxJava Observable that sends its request on subscription and emits the body converted to the
 * declared type. Relative paths resolve against the Retrofit base URL. The third-party methods
 * instead take a full address through @Url, and the companion object holds absolute addresses for
 * that purpose.
 */
package com.bradarix.toutiao.httpapis

import com.bradarix.framework.page.Page
import com.bradarix.toutiao.entity.user.IncomeDetails
import com.bradarix.toutiao.entity.user.TokenReturn
import com.bradarix.toutiao.entity.user.User
import com.bradarix.toutiao.entity.user.UserInfo
import com.google.gson.annotations.SerializedName

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * login and updateUserPhone each have two overloads, told apart by their parameter lists. Retrofit
 * leaves a null recommendCode out of the quick-login query string.
 */
interface UserServices {

    /**
     * Asks the server for a phone check code. Other calls pass such a code as m_v_code or
     * new_m_v_code.
     */
    @GET("getMsgValidateCode")
    fun getPhoneCheckCode(@Query("phone_number") phone: String): Observable<String>

    /**
     * 一键登录或快速登录
     *
     * @param recommendCode 推荐码
     */
    @GET("quickLogin")
    fun login(
        @Query("phone_number") phone: String,
        @Query("m_v_code") m_v_code: String,
        @Query("recommendCode") recommendCode: String?
    ): Observable<TokenReturn>

    /**
     * 密码登录
     */
    @GET("login")
    fun login(
        @Query("phone_number") phone: String,
        @Query("password") password: String
    ): Observable<TokenReturn>

    /**
     * 获取用户信息
     */
    @GET("getProfile")
    fun getUserInfo(): Observable<UserInfo>

    /**
     * 从服务端获取用户数据
     */
    @GET("getMyData")
    fun getUser(): Observable<User>


    /**
     * 获取收益明细
     *
     * @param pageIndex 分页索引
     */
    @GET("getProfitsDetails")
    fun getUserIncomesForPage(@Query("page") pageIndex: Int): Observable<Page<IncomeDetails>>

    /**
     * Replaces an existing number. It needs the code for the current number, the new number and
     * the new number's code.
     */
    @GET("setPhoneNumber")
    fun updateUserPhone(
        @Query("m_v_code") phoneCheckCode: String,//用户原手机验证码
        @Query("new_phone_number") phoneNoNew: String,
        @Query("new_m_v_code") phoneCheckCodeNew: String
    ): Observable<String>

    /**
     * Sets a number using only the new number and its code, with no code for any current number.
     */
    @GET("bindPhoneNumber")
    fun updateUserPhone(
        @Query("new_phone_number") phoneNo: String,
        @Query("new_m_v_code") phoneCheckCode: String
    ): Observable<String>


    /**
     * Every parameter is non-null in Kotlin, so a caller editing one field still passes values for
     * the other three.
     */
    @GET("setUserInfo")
    fun updateUserInfo(
        @Query("name") name: String,
        @Query("icon") icon: String,
        @Query("sex") sex: Int,
        @Query("birth") birthday: String
    ): Observable<String>

    /**
     * The caller builds the RequestBody and so chooses its media type. The reply is read into
     * UpdateResult.
     */
    @POST("setUserImage")
    fun updateUserHeaderImg(@Body body:RequestBody):Observable<UpdateResult>
    /**
     * Holds the url field of the upload reply.
     */
    class UpdateResult(var url: String)


    /**
     * Old password, check code and new password all travel in the query string.
     */
    @GET("setPassword")
    fun updateUserPwd(
        @Query("password") oldPwd: String,
        @Query("m_v_code") phoneCheckCode: String,
        @Query("new_password") newPwd: String
    ): Observable<String>

    /**
     * 更换推荐码
     */
    @GET("setRecommendCode")
    fun setRecommendCode(@Query("recommend_code") rCode: String): Observable<String>

    /**
     * The reply's code and download_url keys fill Invite.
     */
    @GET("apprentice")
    fun getInviteInfo(): Observable<Invite>

    /**
     * 微信、QQ、支付宝 登录、绑定 地址
     */
    companion object {
        // Retrofit uses an absolute @Url as given, so these addresses bypass the base URL.
        val VX_LOGIN_URL = "http://api.example/third_part/wechat/login"
        val VX_BIND_URL = "http://api.example/third_part/wechat/bind"

        val QQ_LOGIN_URL = "http://api.example/third_part/qq/login"
        val QQ_BIND_URL = "http://api.example/third_part/q/bind"

        // Pairs with getZFBAuthStr. The Alipay login and bind constants pair with loginForZFB and
        // bindForZFB.
        val ZFB_LOGIN_GETAUTH_URL = "http://api.example/third_part/alipay/getLoginParams"
        val ZFB_LOGIN_URL = "http://api.example/third_part/alipay/login"

        val ZFB_BIND_URL = "http://api.example/third_part/alipay/bind"
    }

    /**
     * wechat_code is appended as a query parameter to whichever address is passed. Like the other
     * logins, it yields a TokenReturn.
     */
    @GET
    fun loginForVX(
        @Url url: String, @Query("wechat_code") wechat_code: String
    ): Observable<TokenReturn>

    /**
     * Binding replies with a plain String rather than a token.
     */
    @GET
    fun bindForVX(
        @Url url: String, @Query("wechat_code") wechat_code: String
    ): Observable<String>

    @GET
    fun loginForQQ(
        @Url url: String, @Query("openid") qq_openid: String
    ): Observable<TokenReturn>

    @GET
    fun bindForQQ(
        @Url url: String, @Query("openid") qq_openid: String
    ): Observable<String>


    /**
     * 支付宝
     */
    @GET
    fun getZFBAuthStr(@Url url: String): Observable<ResultZFBAuthStr>
    /**
     * Gson maps the JSON key params_string onto authStr.
     */
    class ResultZFBAuthStr(@SerializedName("params_string") val authStr: String)

    /**
     * The value named authCode here is sent as alipay_id.
     */
    @GET
    fun loginForZFB(
            @Url url: String, @Query("alipay_id") authCode: String
    ): Observable<TokenReturn>

    @GET
    fun bindForZFB(
            @Url url: String, @Query("alipay_id") authCode: String
    ): Observable<String>



    //反馈
    @FormUrlEncoded
    @POST("userFeedback")
    fun sendFeedback(
        @Query("concat_info") conn: String, @Field("content") body: String
    ): Observable<String>

    data class Invite(val code: String, val download_url: String)

}
