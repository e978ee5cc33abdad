/*
 * Application subclass that, in onCreate, stores itself and its application context in static
 * fields and sets up the shared ImagePicker, so the static getters return them from then on.
 */
package net.syvovia.medical.wz.common;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.StrictMode;

import com.huawei.hms.api.HuaweiApiClient;
import com.lzy.imagepicker.ImagePicker;

import net.syvovia.medical.wz.common.util.GlideImageLoader;

public class ContextUtil extends Application {
    @SuppressLint("StaticFieldLeak")
    private static ContextUtil instance;
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;
    private static HuaweiApiClient client;

    /**
     * Returns null until the system has run onCreate on this application.
     */
    public static ContextUtil getInstance() {
        return instance;
    }

    //获取HuaweiApiClient
    public static HuaweiApiClient getClient() {
        return client;
    }

    /**
     * The client is kept only in this static field; getClient returns null until this is called.
     */
    public static void setClient(HuaweiApiClient client) {
        ContextUtil.client = client;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        // The application context lives as long as the process, which is why it is the one held in
        // a static field.
        mContext = this.getApplicationContext();
        // 图片选择初始化
        initImagePicker();
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }
    public static Context getContext(){
        return mContext;
    }

    private void initImagePicker() {
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());
        //是否显示拍照按钮
        imagePicker.setShowCamera(false);
        //是否允许裁剪
        imagePicker.setCrop(false);
        //是否按矩形区域保存
        imagePicker.setSaveRectangle(true);
        //选中数量限制
        imagePicker.setSelectLimit(3);
        //裁剪的宽高(单位像素)
        imagePicker.setOutPutX(1000);
        imagePicker.setOutPutY(1000);
    }
}
