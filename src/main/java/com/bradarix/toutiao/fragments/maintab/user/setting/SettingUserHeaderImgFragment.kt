/*
 * Lets the user replace their profile picture with an image from the gallery or the camera,
 * cropped square and then uploaded. Gallery and camera results go through onActivityResult into
 * startPhotoCrop, and the crop result goes to showCropImg, which stores the file path in imagePath
 * and shows a preview. The submit button reads imagePath, checks that it names an existing file,
 * uploads it as a multipart form, and returns the updated user in the results. Camera permission
 * is checked in takePhoto and again in onRequestPermissionsResult. takeUri carries the capture
 * target from takePhoto_ to onActivityResult.
 */
package com.bradarix.toutiao.fragments.maintab.user.setting

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import cn.belmemex.toutiao.R
import com.bradarix.applibs.framework.AppBaseSubmitFragment
import com.bradarix.applibs.utils.checkNotEmpty
import com.bradarix.applibs.utils.checkPermission
import com.bradarix.applibs.utils.clicksNDBL
import com.bradarix.applibs.utils.createServices
import com.bradarix.applibs.utils.filterOrElse
import com.bradarix.applibs.utils.getLoginToken
import com.bradarix.applibs.utils.observeOnAndroidMain
import com.bradarix.applibs.utils.showToast
import com.bradarix.toutiao.dialog.hideProgress
import com.bradarix.toutiao.dialog.showProgress
import com.bradarix.toutiao.entity.user.UserInfo
import com.bradarix.toutiao.httpapis.UserServices
import com.bradarix.toutiao.utils.appApplication
import com.bradarix.toutiao.utils.handleRxRetrofitError1
import com.bumptech.glide.Glide
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody


// The views of fragment_setting_user_header_img, by their ids
private val SettingUserHeaderImgFragment.ivSetHeaderImg: ImageView get() = view!!.findViewById(R.id.ivSetHeaderImg)
/**
 * Each getter looks its view up again on every access and throws if the fragment has no view yet
 * or any more.
 */
private val SettingUserHeaderImgFragment.btnSetSubmit: Button get() = view!!.findViewById(R.id.btnSetSubmit)
private val SettingUserHeaderImgFragment.layoutSelectPhoto: View get() = view!!.findViewById(R.id.layoutSelectPhoto)
private val SettingUserHeaderImgFragment.layoutTakePhoto: View get() = view!!.findViewById(R.id.layoutTakePhoto)

class SettingUserHeaderImgFragment :AppBaseSubmitFragment(){
    // These codes must stay distinct, because onActivityResult and onRequestPermissionsResult
    // choose their branch by them; Request_Take_P is used only for the permission request.
    private val Request_Select=0x1004
    private val Request_Take=0x1005
    private val Request_Zoom=0x1006
    private val Request_Take_P=0x1007

    // Stays empty until a crop result resolves to a path, and submitting while it is empty only
    // shows a toast.
    private var imagePath:String=""

    override fun getTitleResOnRunOnlyOneFragmentActivity(): Int {
        return R.string.setting_header_img_title
    }

    private lateinit var user:UserInfo
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
       return inflater?.inflate(R.layout.fragment_setting_user_header_img, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The caller must pass a UserInfo under "user"; if it is missing, the non-null cast
        // throws.
        user= arguments?.getSerializable("user")as UserInfo
        Glide.with(this).load(user.headerImg).crossFade().into(ivSetHeaderImg)
        layoutSelectPhoto.clicksNDBL(this).subscribe{
            selectPhoto()
        }
        layoutTakePhoto.clicksNDBL(this).subscribe {
            takePhoto()
        }
        // Each click reads the current imagePath. An empty path, or a path whose file no longer
        // exists, stops the chain with the same toast, so nothing is sent.
        btnSetSubmit.clicksNDBL(this)
                .map { imagePath }
                .filter { checkNotEmpty(it){
                    showToast(R.string.setting_header_img_select_null_toast)
                } }
                .map { File(it) }
                .filterOrElse({it.exists()}){
                    showToast(R.string.setting_header_img_select_null_toast)
                }.map{
                    MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("token", getLoginToken())
                            .addFormDataPart("uploadfile", it.name, RequestBody.create(MediaType.parse("image/*"),it))
                            .build() }
                .subscribe { params ->  createServices(UserServices::class.java)
                    .showProgress(this)
                    .observeOn(Schedulers.newThread())
                    .flatMap { it.updateUserHeaderImg(params) }
                   .observeOnAndroidMain()
                    .hideProgress(this)
                    .subscribe({ imgInfo->
                        showToast( R.string.setting_header_img_ok_toast)
                        // The URL the server returns replaces headerImg, and the updated user is
                        // put into the results before setSubmitOK.
                        user.headerImg=imgInfo.url
                        getResults().putSerializable("user",user)
                        setSubmitOK()
                    },{
                        // On failure the error goes to handleRxRetrofitError1 and user is left
                        // unchanged.
                        err->handleRxRetrofitError1(err)
                    })
         }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without a Uri are ignored; a photo taken is at takeUri.
        if(resultCode==Activity.RESULT_OK){
            when (requestCode) {
                Request_Select -> data?.data?.let { startPhotoCrop(it) }
                // With EXTRA_OUTPUT set, the camera result usually has no data Uri, so takeUri is
                // used instead; if both are null, nothing happens.
                Request_Take -> (data?.data ?: takeUri)?.let { startPhotoCrop(it) }
                Request_Zoom -> data?.data?.let { showCropImg(it) }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // After the system prompt: if granted, the camera starts; if denied with a rationale to
        // show, the dialog appears; otherwise only a toast is shown.
        if (requestCode==Request_Take_P){
            val per=Manifest.permission.CAMERA
            if(checkPermission(per)){
                takePhoto_()
            }else{
                if(shouldShowRequestPermissionRationale(per))showPhotoPerDialog()
                else showToast(R.string.setting_header_img_take_photos_per_)
            }
        }
    }

    private fun selectPhoto(){
        Intent(Intent.ACTION_GET_CONTENT).apply {
            type="image/*"
            val wrapperIntent=Intent.createChooser(this,null)
            startActivityForResult(wrapperIntent,Request_Select)
        }
   }

    private fun takePhoto(){
        val per=Manifest.permission.CAMERA
        // When the permission is missing and a rationale should be shown, the explanatory dialog
        // replaces the system prompt.
        if(checkPermission(per))takePhoto_()
        else{
            if(shouldShowRequestPermissionRationale(per)){
                showPhotoPerDialog()
            }else{
                requestPermissions(arrayOf(per),Request_Take_P)
            }

        }
    }

    private fun showPhotoPerDialog(){
        // The dialog offers three choices: open this app's settings page to grant the permission,
        // pick from the gallery instead, or cancel.
        AlertDialog.Builder(context).setTitle(R.string.setting_header_img_take_photos_per_title)
                .setMessage(R.string.setting_header_img_take_photos_per)
                .setPositiveButton(R.string.setting_header_img_take_photos_per_go){_,_ ->
                    Intent().apply {
                        action= Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        data= Uri.fromParts("package",appApplication.packageName,null )
                    }.run { startActivity(this) }
                }
                .setNeutralButton(R.string.setting_header_img_take_photos_per_n){ _,_->
                    selectPhoto()
                }
                .setNegativeButton(R.string.setting_header_img_take_photos_per_cancel,null)
                .show()
    }

    /**
     * Where the camera writes the photo; its result then carries no Uri.
     */
    private var takeUri: Uri? = null

    private fun takePhoto_(){
        // Inserting an empty MediaStore row yields a content Uri for the camera to write into;
        // insert may return null.
        takeUri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        Intent().apply {
            action= MediaStore.ACTION_IMAGE_CAPTURE
            putExtra(MediaStore.EXTRA_OUTPUT, takeUri)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On N and later, the read grant lets the receiving app access the content Uri.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }}. run { startActivityForResult(this,Request_Take) }
    }
    // Asks for a square crop at a 3:3 aspect and 160x160 output. With return-data false, the
    // result comes back as a Uri rather than a bitmap, and it arrives under Request_Zoom.
    private fun startPhotoCrop(orgUri:Uri){
        Intent("com.android.camera.action.CROP").apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            setDataAndType(orgUri,"image/*")
            putExtra("crop","true")
            putExtra("aspectX",3)
            putExtra("aspectY",3)
            putExtra("outputX",160)
            putExtra("outputY",160)
            putExtra("return-data",false)
        }.run{ startActivityForResult(this, Request_Zoom)}
    }

    // Resolves the cropped image's Uri to a file path through the DATA column;
    // getColumnIndexOrThrow throws if the column is absent. The cursor is closed by use, and the
    // preview loads only when the path is non-empty.
    private fun showCropImg(uri: Uri){
        context.contentResolver.query(uri,null,null,null,null)?.use { it.run {
            if(moveToFirst()){
                imagePath=getString(getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
                if(!TextUtils.isEmpty(imagePath)){
                    Glide.with(this@SettingUserHeaderImgFragment).load(uri).crossFade().into(ivSetHeaderImg)
                }
            }
        } }
    }
}
