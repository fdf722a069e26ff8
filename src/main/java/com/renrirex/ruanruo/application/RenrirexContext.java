/*
 * Application subclass that sets up app-wide state once and serves it through static members to
 * the rest of the program. init reads the "common" SharedPreferences, screen metrics and the last
 * saved location, and starts a Timer that keeps AMap location updates running only while the app
 * is in the foreground. AmapListener updates the shared LocationInfo, saves it, and uploads it
 * when the user is logged in and has moved or changed. Credentials, the person and the domain info
 * are cached in static fields and loaded lazily from preferences (the two info objects as Gson
 * JSON). init must have run before any getter, because almost all of them read commonSp or
 * appContext.
 */
package com.renrirex.ruanruo.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.model.LatLng;
import com.google.gson.Gson;
import com.renrirex.ruanruo.db.MessageDBHelper;
import com.renrirex.ruanruo.info.DomainInfo;
import com.renrirex.ruanruo.info.LocationInfo;
import com.renrirex.ruanruo.info.UserInfo;
import com.renrirex.ruanruo.service.PushService;
import com.renrirex.ruanruo.utils.CommonUtils;
import com.renrirex.ruanruo.utils.ImageLoader;
import com.renrirex.ruanruo.utils.PicUtils;
import com.renrirex.ruanruo.utils.face.FaceConversionUtil;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RenrirexContext extends Application
{
    public static final boolean DEBUG = true;
    /**
     * Maximum heap size in megabytes, set by init.
     */
    public static int PHONE_MEM;

    public static int screenWidth;
	public static int screenHeight;
	public static float density;
	public static int densityDpi;

    /**
     * Guards init so later calls, such as a second Application onCreate path, do nothing.
     */
    private static boolean inited = false;
    public static SharedPreferences commonSp;
    public static Context appContext;
    /**
     * Activities registered here are finished by exit and logOut.
     */
    private static HashSet<Activity> activitylist = new HashSet<Activity>();
    private static LocationManagerProxy mLocationManagerProxy;
    private static Timer timer;
    private static AmapListener amapListener = new AmapListener();
    /**
     * Milliseconds; used as the timer period, the requested update interval and the minimum gap
     * between upload checks.
     */
    public static int locationPeriod = 5000;
    /**
     * Time of the latest timer tick.
     */
    public static long monitorTimestamp;
    private static String token;
    private static String secretKey, publicKey;
    /**
     * Receives every AMap callback, including failed fixes, before any filtering.
     */
    public static LocationSource.OnLocationChangedListener locationChangedListener;
    public static Gson gson = new Gson();
    private static UserInfo personInfo;
    /**
     * Seeded from preferences in init; its timestamp is refreshed on every AMap callback.
     */
    private static LocationInfo location = new LocationInfo();
    public static List<UserInfo> inviteUserIdListAll = new ArrayList<UserInfo>();
    public static List<UserInfo> inviteUserIdListMen = new ArrayList<UserInfo>();
    public static List<UserInfo> inviteUserIdListWomen = new ArrayList<UserInfo>();
    private static DomainInfo domainInfo;
    /**
     * On a response whose "_c" is 1, saves the location values held when the response arrives,
     * plus the user id and time, so AmapListener can skip re-uploads within 500 m of that point.
     */
    private static HttpResponseHandler upLocationCallback = new HttpResponseHandler()
	{

		@Override
		public void onSuccess(int urlOrdinal, String result)
		{
			try
			{
				if (result != null)
				{
					JSONObject object = new JSONObject(result);
					if (object.getInt("_c") == 1)
					{
						Editor editor = commonSp.edit();
						editor.putString("uploaded_lng", String.valueOf(location.lng));
						editor.putString("uploaded_lat", String.valueOf(location.lat));
						editor.putLong("uploaded_user", getPersonInfo().getUserId());
						editor.putString("uploaded_time", new Date().toLocaleString());
						editor.commit();
					}
					else
					{
						Log.e("renrirex-location", "upload return:" + result);
					}
				}
				else
				{
					Log.e("renrirex-location", "upload return:" + result);
				}
			}
			catch (Exception e)
			{
				Log.e("renrirex-location", "upload handler error", e);
			}

		}

		@Override
		public void onError(int urlOrdinal, Throwable e)
		{

		}

        @Override
        public void onSessionError(int urlOrdinal) {

        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        init(this);
    }

    public static void init(Context context)
	{
    	Log.d("renrirex", "Renrirex Context init...");
		// inited is set first, so a later call returns at once even if this body throws partway.
		if (!inited)
		{
			inited = true;
			if(!CommonUtils.isExitsSdcard())
			{
				// These toasts only warn; setup continues without storage or network.
				Toast.makeText(context, "sd卡不可用", Toast.LENGTH_LONG).show();
			}
			if(!CommonUtils.isNetWorkConnected(context))
			{
				Toast.makeText(context, "网络不可用", Toast.LENGTH_LONG).show();
			}
			appContext = context;
			CrashHandler.init(context);
			MessageDBHelper.init(context);
			// The period equals locationPeriod here, so monitorLocation starts its first tick with
			// no delay.
			monitorLocation(locationPeriod);
			MobclickAgent.openActivityDurationTrack(false);
			MobclickAgent.setCatchUncaughtExceptions(false);
			MobclickAgent.updateOnlineConfig(appContext);
			AnalyticsConfig.enableEncrypt(true);
			MobclickAgent.setDebugMode(true);
			commonSp = context.getSharedPreferences("common", Context.MODE_PRIVATE);
			// These fallback strings are parsed when no fix has been saved yet; every numeric
			// field is stored as a string and parsed back.
			location.lng = Double.parseDouble(commonSp.getString("lng", "116.403875"));
			location.lat = Double.parseDouble(commonSp.getString("lat", "39.915168"));
			location.accuracy = Float.parseFloat(commonSp.getString("accuracy", "0"));
			location.altitude = Double.parseDouble(commonSp.getString("altitude", "0"));
			location.bearing = Float.parseFloat(commonSp.getString("bearing", "0"));
			location.province = commonSp.getString("province", "");
			location.city = commonSp.getString("city", "");
			location.district = commonSp.getString("district", "");
			location.place = commonSp.getString("place", "");

			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
			density = dm.density;
			densityDpi = dm.densityDpi;
			// The int cast applies before the divisions: for example, 268435456 bytes becomes
			// 268435456 / 1024 / 1024 = 256.
			PHONE_MEM = (int) Runtime.getRuntime().maxMemory() / 1024 / 1024;
			PicUtils.init();
			ImageLoader.getInstance().init();
			// Face conversion setup runs on its own thread so onCreate does not wait for it.
			new Thread(new Runnable() {
				
				@Override
				public void run() 
				{
					FaceConversionUtil.getInstace().init(context);
				}
			}).start();
		}
	}

	public static void initPushServer()
	{
		RenrirexApi.getPushServer(new HttpResponseHandler()
		{
			@Override
			public void onSuccess(int urlOrdinal, String result)
			{
				try
				{
					JSONObject ret = new JSONObject(result);
					// MQTT push is enabled only when the server names "renrirex". Hosts are saved
					// before the service starts.
					if ("renrirex".equals(ret.opt("name")))
					{
						// The flag and hosts are set before PushService starts so the service can
						// read them.
						RenrirexApi.USE_MQTT_PUSH_SERVER = true;
						setHosts(ret.optString("hosts"));
						PushService.actionStart(appContext);
					}
				}
				catch (JSONException e)
				{
					Log.e("push", "init push server error:" + result);
				}
			}
		});
	}
    public static PackageInfo getPackageInfo()
	{
		// Returns null when the package lookup fails.
		PackageInfo info = null;
		try
		{
			PackageManager manager = appContext.getPackageManager();
			info = manager.getPackageInfo(appContext.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return info;
	}

	public static String getOS()
	{
		return Build.FINGERPRINT + "|" + Build.DISPLAY;
	}

	public static String getDevice()
	{
		return Build.MODEL;
	}

	/**
	 * Prefers external cache, falls back to internal, and creates only the last directory level if
	 * missing.
	 */
	public static String getRootCacheDir()
	{
		File file = appContext.getExternalCacheDir();
		if (file == null)
			file = appContext.getCacheDir();
		if (!file.exists())
			file.mkdir();
		return file.getAbsolutePath();
	}

	public static String getThumbnailCachePath()
	{
		return getRootCacheDir() + "/pic_thumbnail/";
	}
	public static String getOriginalPicCachePath()
	{
		return getRootCacheDir() + "/pic_original/";
	}
	public static String getTempFileForCROP()
	{
		return getPicWorkingPath() + "crop.jpg";
	}

	/**
	 * mkdirs also creates parent folders; getTempFileForCROP relies on this to return a path whose
	 * folder exists.
	 */
	public static String getPicWorkingPath()
	{
		String path = getRootCacheDir() + "/pic_work/";
		File file = new File(path);
        if (!file.exists())
            file.mkdirs();
		return path;
	}

	public static void addActivity(Activity ac)
	{
		activitylist.add(ac);
		Log.d("add activity:", ac.toString());
	}

	public static void removeActivity(Activity ac)
	{
		activitylist.remove(ac);
		Log.d("remove activity:", ac.toString());
	}

	/**
	 * When the cached fix is stale, polling is restarted with the same period, which replaces the
	 * timer and runs a tick at once.
	 */
	public static LocationInfo getLocation()
	{
		if (location.isTimeworn()) 
		{
			monitorLocation(locationPeriod);
		}

		return location;
	}

	/**
	 * Expects the location proxy to exist, which happens only after a foreground timer tick; it
	 * then finishes every registered activity and ends the process.
	 */
	public static void exit()
	{
		mLocationManagerProxy.removeUpdates(amapListener);
		mLocationManagerProxy.destory();
		mLocationManagerProxy = null;
		for (Activity activity : activitylist)
		{
			if (activity != null)
			{
				activity.finish();
				Log.d("del activity:", activity.toString());
			}
		}
		MobclickAgent.onKillProcess(appContext);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	// Periodically requests location updates while the app is in the foreground
	private static void monitorLocation(int period)
	{
		if (locationPeriod != period)
		{
			locationPeriod = period;
			if (mLocationManagerProxy != null) mLocationManagerProxy.removeUpdates(amapListener);
		}
		else
			period = 0;

		final long first = System.currentTimeMillis();
		if (timer != null) timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				monitorTimestamp = System.currentTimeMillis();
				if (CommonUtils.isRunningForeground(appContext))
				{
					// Requests updates during the first period after scheduling, or once no
					// callback has come for two periods (10000 ms at the 5000 default); otherwise
					// the running request is left alone.
					if (System.currentTimeMillis() - first < locationPeriod || System.currentTimeMillis() - location.timestamp >= locationPeriod * 2)
					{
						if (mLocationManagerProxy == null)
						{
							// The proxy is created lazily with GPS off, so only the "lbs" provider
							// is used.
							mLocationManagerProxy = LocationManagerProxy.getInstance(appContext);
							mLocationManagerProxy.setGpsEnable(false);
						}

						// Removing before requesting keeps the listener registered once per
						// request.
						mLocationManagerProxy.removeUpdates(amapListener);
						mLocationManagerProxy.requestLocationData("lbs", locationPeriod, 0.0F, amapListener);
					}
				}
				else 
				{
					// In the background, updates stop but the timer keeps ticking so they resume
					// in the foreground.
					if (mLocationManagerProxy != null) 
					{
						mLocationManagerProxy.removeUpdates(amapListener);
					}
				}
			}
		}, period, locationPeriod);
	}

    /**
     * Null keys are ignored; a valid key is cached and committed to preferences.
     */
    public static void setPublicKey(String key)
	{
        if (key != null)
		{
            publicKey = key;
            Editor editor = commonSp.edit();
            editor.putString("publicKey", key);
            editor.commit();
        }

	}

    /**
     * Loaded from preferences only on first use after start or clear.
     */
    public static String getPublicKey()
	{
        if (publicKey == null)
        {
            publicKey = commonSp.getString("publicKey", null);
        }
        return publicKey;
	}

    public static void setSecretKey(String key)
	{
		if (key != null)
		{
			secretKey = key;
			Editor editor = commonSp.edit();
			editor.putString("secretKey", key);
			editor.commit();
		}
	}

	public static String getSecretKey()
	{
		if (secretKey == null)
		{
			secretKey = commonSp.getString("secretKey", null);
		}
		return secretKey;
	}

	public static void setToken(String t)
	{
		if (t != null)
		{
			token = t;
			Editor editor = commonSp.edit();
			editor.putString("token", t);
			editor.commit();
		}
	}

	public static String getToken()
	{
		if (token == null) token = commonSp.getString("token", null);
		return token;
	}
	/**
	 * Null clears both the cached object and its stored JSON.
	 */
	public static void setDomainInfo(DomainInfo info)
	{
		if(info != null)
		{
			domainInfo = info;
			persistDomainInfo();
		}else
		{
			domainInfo = null;
			Editor editor = commonSp.edit();
			editor.putString("domainInfo", null);
			editor.commit();
		}
	}
	/**
	 * The key is prefixed with the user id so each user keeps a separate count; clearing sets 0,
	 * otherwise it adds one, e.g. 3 becomes 4. A logged-in person must exist.
	 */
	public static void setUnreadDomainQuestionCount(boolean isClean)
	{
		Editor editor = commonSp.edit();
		if(isClean)
		{
			editor.putInt(getPersonInfo().getUserId()+"unreadDomainQuestionCount", 0);
		}else
		{
			editor.putInt(getPersonInfo().getUserId()+"unreadDomainQuestionCount", getUnreadDomainQuestionCount()+1);
		}
		editor.commit();
	}
	public static int getUnreadDomainQuestionCount()
	{
		return commonSp.getInt(getPersonInfo().getUserId()+"unreadDomainQuestionCount", 0);
	}
	/**
	 * Parses stored JSON on first use; returns null when nothing is stored.
	 */
	public static DomainInfo getDomainInfo()
	{
		if (domainInfo == null)
		{
			String jsonPersonInfo = commonSp.getString("domainInfo", null);
			if (jsonPersonInfo != null)
				domainInfo = RenrirexContext.gson.fromJson(jsonPersonInfo, DomainInfo.class);
			else
				return null;
		}
		return domainInfo;
	}
	public static void persistDomainInfo()
	{
		if (domainInfo != null)
		{
			Editor editor = commonSp.edit();
			editor.putString("domainInfo", RenrirexContext.gson.toJson(domainInfo));
			editor.commit();
		}
	}
	/**
	 * Null is ignored, so clearing the person happens only through logOut.
	 */
	public static void setPersonInfo(UserInfo info)
	{
		if (info != null)
		{
			personInfo = info;
			persistPersonInfo();
		}
	}

	public static UserInfo getPersonInfo()
	{
		if (personInfo == null)
		{
			String jsonPersonInfo = commonSp.getString("personInfo", null);
			if (jsonPersonInfo != null)
			{
				personInfo = RenrirexContext.gson.fromJson(jsonPersonInfo, UserInfo.class);
			}
		}
		return personInfo;
	}

	public static void persistPersonInfo()
	{
		if (personInfo != null)
		{
			Editor editor = commonSp.edit();
			editor.putString("personInfo", RenrirexContext.gson.toJson(personInfo));
			editor.commit();
		}
	}

	/**
	 * Removes the person, token and secret key from memory and preferences, but keeps the public
	 * key, domain info and hosts.
	 */
	public static void logOut()
	{
		Editor editor = commonSp.edit();
		editor.remove("personInfo");
		editor.remove("token");
		editor.remove("secretKey");
		editor.commit();
		personInfo = null;
		token = null;
		secretKey = null;
		Iterator iterator = activitylist.iterator();
		Activity activity = null;
		// Removes through the iterator so finishing activities does not break the loop over the
		// set.
		while (iterator.hasNext()	)
		{
			activity = (Activity) iterator.next();
			if(activity != null)
			{
				activity.finish();
				iterator.remove();
			}
		}

	}

	public static void setHosts(String hosts)
	{
		Editor editor = commonSp.edit();
		editor.putString("hosts", hosts);
		editor.commit();
	}

	public static String getHosts()
	{
		return commonSp.getString("hosts", null);
	}

	private static class AmapListener implements AMapLocationListener
	{
		@Override
		public void onLocationChanged(AMapLocation amapLocation)
		{
			// Forwarded before the error check, so the map layer sees every fix.
			if (locationChangedListener != null) locationChangedListener.onLocationChanged(amapLocation);

			// Only fixes with error code 0 update state or trigger uploads.
			if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0)
			{
				// Preferences are written only when the coordinates change.
				if (location.lng != amapLocation.getLongitude() || location.lat != amapLocation.getLatitude())
				{
					location.lng = amapLocation.getLongitude();
					location.lat = amapLocation.getLatitude();
					location.accuracy = amapLocation.getAccuracy();
					location.altitude = amapLocation.getAltitude();
					location.bearing = amapLocation.getBearing();
					location.province = amapLocation.getProvince();
					location.city = amapLocation.getCity();
					location.district = amapLocation.getDistrict();
					location.place = amapLocation.getAddress();
					Editor editor = commonSp.edit();
					editor.putString("lng", String.valueOf(amapLocation.getLongitude()));
					editor.putString("lat", String.valueOf(amapLocation.getLatitude()));
					editor.putString("accuracy", String.valueOf(amapLocation.getAccuracy()));
					editor.putString("altitude", String.valueOf(amapLocation.getAltitude()));
					editor.putString("bearing", String.valueOf(amapLocation.getBearing()));
					editor.putString("province", amapLocation.getProvince());
					editor.putString("city", amapLocation.getCity());
					editor.putString("district", amapLocation.getDistrict());
					editor.putString("place", amapLocation.getAddress());
					editor.commit();
				}
				// Locks on a shared constant so upload decisions for setLocation run one at a
				// time.
				synchronized (RenrirexApi.Url.setLocation)
				{
					// Uploads only if at least one period has passed since the last callback and a
					// token plus a person with a nickname exist.
					if (System.currentTimeMillis() - location.timestamp >= locationPeriod && getToken() != null && getPersonInfo() != null && !TextUtils.isEmpty(getPersonInfo().getNickName()))
					{
						boolean upload = false;
						// Uploads when nothing was uploaded before, the user changed, or the new
						// fix lies over 500 m from the last uploaded point; for example 600 m
						// uploads, 300 m for the same user does not.
						if (!commonSp.getString("uploaded_lng", "none").equals("none") && !commonSp.getString("uploaded_lat", "none").equals("none"))
						{
							if (commonSp.getLong("uploaded_user", 0) != getPersonInfo().getUserId() || AMapUtils.calculateLineDistance(
									new LatLng(Double.valueOf(commonSp.getString("uploaded_lat", "0")), Double.valueOf(commonSp.getString("uploaded_lng", "0"))),
									new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude())) > 500)
							{
								upload = true;
							}
						}
						else upload = true;
						if (upload)
						{
							RenrirexApi.setLocation(getPersonInfo().getUserId(), location, upLocationCallback);
						}
					}
					location.timestamp = System.currentTimeMillis();
				}
			}
			// Set even for failed fixes, which feeds the timer's two-period staleness check.
			location.timestamp = System.currentTimeMillis();
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle)
		{

		}

		@Override
		public void onProviderEnabled(String s)
		{

		}

		@Override
		public void onProviderDisabled(String s)
		{

		}

		@Override
		public void onLocationChanged(Location location)
		{

		}
	}
}
