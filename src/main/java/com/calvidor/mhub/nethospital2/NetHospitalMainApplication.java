/*
 * Process-wide application object. On creation it builds default image display options that cache
 * in memory and on disk, and initialises the ImageLoader singleton with them. After that it holds
 * state shared between screens through plain getters and setters. options is static so adapters
 * can reach it without the application instance. The default-data list starts empty rather than
 * null, so callers can iterate it before setDefaultData is called.
 */
package com.calvidor.mhub.nethospital2;

import android.graphics.Bitmap;
import android.os.Handler;

import com.calvidor.mhub.nethospital2.lib.bean.PhysicalExamDefaultBean;
import com.calvidor.mhub.nethospital2.lib.ui.NetHospitalBaseApplication;
import com.calvidor.mhub.nethospital2.lib.upgrade.UpgradeEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络医院的Application：图片加载器、升级信息、主界面的Handler和体检默认数据
 */
public class NetHospitalMainApplication extends NetHospitalBaseApplication {

    /** 图片显示的默认选项 */
    public static DisplayImageOptions options;
    /** 分享界面是否已打开 */
    public static boolean shareActivityIsExistent = false;

    private UpgradeEntity pfUpgradeInfo;
    private Handler handler;
    private List<PhysicalExamDefaultBean> defaultData = new ArrayList<PhysicalExamDefaultBean>();

    @Override
    public void onCreate() {
        super.onCreate();
        // RGB_565 stores two bytes per pixel instead of four, halving bitmap memory at the cost of
        // transparency.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true) // 缓存在内存中
                .cacheOnDisk(true) // 缓存在SD卡中
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build();
        // ImageLoader must be initialised before any displayImage call, such as the one in
        // ChildAdapter; it happens here, after super.onCreate.
        ImageLoader.getInstance().init(config);
    }

    @Override
    public String getSystemName() {
        // The app_name string resource is handed to the base application as the system name.
        return getString(R.string.app_name);
    }

    /** 启动时查到的本应用新版本，没有时为null */
    public UpgradeEntity getPfUpgradeInfo() {
        return pfUpgradeInfo;
    }

    public void setPfUpgradeInfo(UpgradeEntity pfUpgradeInfo) {
        this.pfUpgradeInfo = pfUpgradeInfo;
    }

    /** 主界面（NetHospitalMainActivity）的Handler */
    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** 体检默认数据（assets中的physicalexam.xml） */
    public List<PhysicalExamDefaultBean> getDefaultData() {
        return defaultData;
    }

    public void setDefaultData(List<PhysicalExamDefaultBean> defaultData) {
        this.defaultData = defaultData;
    }
}
