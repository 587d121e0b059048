/*
 * Sets up app-wide services once the process starts, and hands them out through static accessors.
 * onCreate sets the shared instance, screen metrics, Facebook SDK, analytics tracker and license
 * check, then starts and binds the sync service and begins the contest-info update. The static
 * getters only work after onCreate: instance stays null before it, and the sync handler stays null
 * until the service connection arrives, and again after a disconnect.
 */
package com.briribex.android.animationdesk.desktop;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.vending.licensing.LicenseChecker;
import com.briribex.android.animationdesk.cloud.DataSyncService;
import com.briribex.android.animationdesk.cloud.RemoteDataManager;
import com.briribex.android.animationdesk.iaputil.IabUtil;
import com.briribex.android.animationdesk.model.ScreenSize;
import com.briribex.android.animationdesk.network.MyLicenseCheckerCallback;

public class MyApplication extends Application {

	/** 1 is the free build, which loads ads and offers the upgrade. */
	private static final int SKU_NO = 1;
	private static final String GA_TRACKING_ID = "UA-00000000-1";

	private static MyApplication instance;
	private LicenseChecker licenseChecker;
	private Tracker tracker;
	private static DataSyncService.ServiceHandler s3ServiceHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// Every scaled size reads ScreenSize, so it is set before any screen lays out.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Passes the long side, then the short side, so one device gives the same values in either
		// orientation: 1080x1920 and 1920x1080 both give 1920 and 1080.
		ScreenSize.shareScreenSize().setupScreenSizeAndScale(metrics.density,
				Math.max(metrics.widthPixels, metrics.heightPixels),
				Math.min(metrics.widthPixels, metrics.heightPixels));

		FacebookSdk.sdkInitialize(this);
		tracker = GoogleAnalytics.getInstance(this).newTracker(GA_TRACKING_ID);

		licenseChecker = new LicenseChecker(this, new MyLicenseCheckerCallback());
		licenseChecker.checkAccess();

		// The cloud transfers (download 3, upload 6, export 9) run in this service; its handler
		// is handed out by getS3ServiceHandler once bound.
		Intent syncIntent = new Intent(this, DataSyncService.class);
		// Starting the service as well as binding it keeps it alive when no client is bound.
		startService(syncIntent);
		bindService(syncIntent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Any other binder type leaves the handler null.
				if (binder instanceof DataSyncService.DataSyncBinder) {
					s3ServiceHandler = ((DataSyncService.DataSyncBinder) binder).getService().getServiceHandler();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Cleared so that callers of getS3ServiceHandler see null instead of a handler
				// from a dead service.
				s3ServiceHandler = null;
			}
		}, Context.BIND_AUTO_CREATE);

		// During a contest the project manager shows the contest button and the desk's share menu
		// the contest row.
		RemoteDataManager.getInstance().runContestInfoUpdate();
	}

	/**
	 * May return null before the bind completes or after a disconnect, so callers must check.
	 */
	public static DataSyncService.ServiceHandler getS3ServiceHandler() {
		return s3ServiceHandler;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		// Throws NullPointerException if called before onCreate has set instance.
		return instance.getApplicationContext();
	}

	public String getAppVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static int getSkuNo() {
		return SKU_NO;
	}

	/**
	 * Ads load only in SKU 1 builds, and only until the RemoveADs product is bought.
	 */
	public static boolean isTheSkuNeedLoadAd() {
		return SKU_NO == 1 && !IabUtil.IabProduct.RemoveADs.isBought();
	}

	public void sendEventToGA(String category, String action, String label) {
		// tracker is created in onCreate, so this must not be called before then.
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
	}

	public LicenseChecker getLicenseChecker() {
		return licenseChecker;
	}

	/**
	 * Nulling the field makes a second call do nothing; getLicenseChecker returns null afterwards.
	 */
	public void clearLicenseChecker() {
		if (licenseChecker != null) {
			licenseChecker.onDestroy();
			licenseChecker = null;
		}
	}
}
