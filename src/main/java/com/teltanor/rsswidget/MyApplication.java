/*
 * Android application object that writes an app-name and version banner to the log at startup, and
 * hands out shared helpers created on first use. The image loader and the pretty-printing Gson are
 * kept in fields and reused on later calls. Version lookups fall back to a default when the
 * package cannot be found. Wi-Fi and roaming checks ask system services on every call and answer
 * false when there is no information.
 */
package com.teltanor.rsswidget;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.L;
import com.teltanor.rsswidget.utils.AppLog;

public final class MyApplication extends Application {

	private final String TAG = "MyApplication";
	
	
	
	private ImageLoader imgLoader = null;
	private Gson gson = null;

	
	@Override
	public void onCreate() {
		super.onCreate();
		
		AppLog.info(TAG,"=========================================================================");
		AppLog.info(TAG,String.format("%s Context Created for %s", TAG, getString(R.string.app_name)));
		AppLog.info(TAG,String.format("Version: %s, Code Stepping: %d", getVersionName(), getVersionCode()));
		AppLog.info(TAG,"=========================================================================");
		
	}
	

	public ImageLoader getImageLoader() {

		// The loader is the process-wide singleton from getInstance, so this configuration applies
		// to every user of it; it is set up again whenever the singleton reports it is not
		// initialised.
		if (imgLoader==null || imgLoader.isInited() == false) {
			imgLoader =  ImageLoader.getInstance();
			// Images are cached on disk only, not in memory, scaled exactly to the target view,
			// and faded in over 300 ms.
			imgLoader.init(new ImageLoaderConfiguration.Builder(this)
		         .diskCacheSize(1024*1024*100) // 100 MiB
		         .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
							 .cacheOnDisk(true).cacheInMemory(false)
		             .displayer(new FadeInBitmapDisplayer(300))
		             .imageScaleType(ImageScaleType.EXACTLY)
		             .build())
		         .build()
		         );
		}
		// This runs on every call, not only the first one.
		L.disableLogging(); // silences the image loader's own logging
		return imgLoader;
	}
	
	public String getVersionName() {
		// The caller gets "-" if the package lookup fails.
		String version = "-";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	public int getVersionCode() {
		// The caller gets 0 if the package lookup fails.
		int code = 0;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			code = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return code;
	}
	
	public Gson getDefaultGson() {
		if (gson == null)
			this.gson = new GsonBuilder().setPrettyPrinting().create();
		return gson;
	}
	
	
	
	public boolean isWiFiConnected() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo wiFiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    
	    // A null result, such as on a device without Wi-Fi, counts as not connected.
	    return (wiFiInfo != null)?wiFiInfo.isConnected():false;
	}
	
	public boolean isRoaming() {
		TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    
	    // A missing telephony service is reported as not roaming.
	    return (telMan != null)?telMan.isNetworkRoaming():false;
	}
	
	
}
