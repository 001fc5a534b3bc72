package com.dalvomex.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 得到地理位置
 * 此类默认周期性的每DELAY毫秒工作，然后执行一次定位程序
 * 
 * 
 */
public class GetGps {
	private Context context;
	private final String TAG = "gps";
	private LocationManager locationManager;
	/**
	 * With DELAY at 1000 ms and the first run after 100 ms, the default of 20 tries stops polling
	 * about 19.1 seconds after execute.
	 */
	private int TRY_TIMES = 20; // 尝试执行定位的次数上限
	private int count = 0 ; // 尝试执行定位的计数
	private final int DELAY = 1000;  //  执行定位的间隔
	private final long DIFF_MINUTE = 1000 * 60 * 2; // 判断两个定位点是否显著性时间的上限  两分钟
	private final long MAX_DELTA_THRESHOLD = 1000 * 60 * 15; //判断lastKnownLocation是否在 15分种以内 即是否较新的最大值
	/**
	 * This is static, so every instance reads and overwrites the same value. Each timer tick
	 * replaces it, and it holds null while neither provider has reported.
	 */
	public static Location bestLocation = null; // 最佳地理位置 对外提供使用
	private Location curLocationGps; // gps提供器得到的位置
	private Location curLocationNetWork; // 网络提供器得到的位置
	
	private final long MIN_TIME = 1000 * 60 * 15 ;// 监听器触发的时间间隔 15分钟
    private final float MIN_DISTANCE = 100;		// 监听器相应移动的距离
	private volatile boolean flagGetGpsDone = false ; //判断利用gps是否得到位置的状态
	private volatile boolean flagGetNetWorkDone = false ; //判断利用网络是否得到位置的状态
	
	private boolean flagGpsEnabled = true; // gps 是否打开
	private boolean flagNetWorkEnabled = true; //网络是否打开
	
	public boolean gpsEnabled = true;   // 提供给外部类判断，此项为false 可以提示用户打开GPS
	public boolean isRunning = false;   // 标示程序是否仍然在定位中
	private Runnable callback;  // 定位结束时的回调方法
	
	/**
	 * true  表示gps or network 执行完毕 就执行回调
	 * false 表示前两者全部执行完毕才执行回调
	 */
	private boolean immediateReturn = true;
	
	public boolean timeout = false;
	
	//Location provider : GPS
	private String gpsProvider = LocationManager.GPS_PROVIDER;  
	//Location provider : NetWork 
	private String netWorkProvider = LocationManager.NETWORK_PROVIDER;
	
	//定时器
	private Timer timer = new Timer();
	
	
	
	/**
	 * 对外提供的接口
	 * @param context
	 * @param callback 定位程序结束时执行的回调方法
	 */
	public GetGps(Context context,Runnable callback) {
		this.context = context;
		this.callback = callback;
	}
	
	public GetGps(Context context) {
		this.context = context;
	}
	
	/**
	 * 
	 * @param context
	 * @param TRY_TIMES 定位程序尝试执行的次数
	 */
	public GetGps(Context context,int TRY_TIMES) {
		this.context = context;
		this.TRY_TIMES = TRY_TIMES;
	}
	
	/**
	 * 
	 * @param context
	 * @param TRY_TIMES 定位程序尝试执行的次数
	 * @param callback 定位程序结束时执行的回调方法
	 */
	public GetGps(Context context,int TRY_TIMES,Runnable callback) {
		this.context = context;
		this.TRY_TIMES = TRY_TIMES;
		this.callback = callback;
	}
	
	/**
	 * 如果为true 知道其中一个定位完成后就结束程序
	 * @param  immediateReturn
	 */
	public void setImmediateReturn(boolean immediateReturn) {
		this.immediateReturn = immediateReturn;
	}
	
	/**
	 * 定位结束时的回调方法
	 * @param callback
	 */
	public void setCallback(Runnable callback) {
		this.callback = callback;
	}
	
	public void execute() {
		 //Get the instance of the Location Manager
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        
        //Check if the location provider is available or not
        flagGpsEnabled =   locationManager.isProviderEnabled(gpsProvider);
        flagNetWorkEnabled = locationManager.isProviderEnabled(netWorkProvider);
        
        // 如果两个定位都关闭的话,为用户提示一下
        if (!flagGpsEnabled && !flagNetWorkEnabled) {
        	Log.i(TAG, "gpsEnabled false");
        	gpsEnabled = false;
        	timer.cancel();
        	if (callback != null) {
        		callback.run();
        	}
        } else if (bestLocation != null && (System.currentTimeMillis()-bestLocation.getTime()) <= MAX_DELTA_THRESHOLD) { // 如果bestLocation仍然为新的不须运行
        	Log.i(TAG, "last bestLocation is fresh:" + bestLocation);
        	timer.cancel();
        	 if (callback != null) {
         		callback.run();
         	 }
        } else {
        	// 打开监听器
            this.startAllUpdate();
            
            // A cancelled Timer cannot be scheduled again, so an instance can start polling only
            // once. Use a new GetGps for each run.
            timer.scheduleAtFixedRate(new TimerTask() {
    			@Override
    			public void run() {
    				count++;
    				// 如果定位程序执行了一段时间后仍没结束，就认为是timeout，随后停止定位程序
    				if (count >= TRY_TIMES) {
    					if (!flagGetGpsDone && !flagGetNetWorkDone) {
    						timeout = true;
    					}
    					// 结束定位程序
    					flagGetGpsDone = true;
     					flagGetNetWorkDone = true;
    				}
    				Log.i(TAG, "try times:" + count);
    				// This reads the providers' last known fixes, not the Location passed to the
    				// listeners.
    				bestLocation = getLocation();
    				// 结束定位程序条件: a disabled provider never reports, so it counts as done
    				if ((immediateReturn && (flagGetGpsDone || flagGetNetWorkDone)) 
    						|| ((flagGetGpsDone || !flagGpsEnabled) && (flagGetNetWorkDone || !flagNetWorkEnabled)) ) {
    					Log.i(TAG, "stop timer");
    					// On this path the callback runs on the timer thread, not on the thread
    					// that called execute.
    					stopExecute();
    				}
    				
    			}
    		}, 100, DELAY);
            
        }
	}
	
	/**
	 * 得到位置
	 * 1.如果两个所提供的位置全部或者其中一个生效后  获取那个最佳的位置
	 * 2.否则返回null
	 */
	private Location getLocation() {
		Location retLocation = null;
		if (flagGetGpsDone || flagGetNetWorkDone)  {
			curLocationGps = locationManager.getLastKnownLocation(gpsProvider); // gps提供器得到的位置
        	curLocationNetWork = locationManager.getLastKnownLocation(netWorkProvider); // 网络提供器得到的位置
        	if (curLocationGps != null) {
        		// When the network fix is null, isBetterLocation returns true, so the GPS fix is
        		// used.
        		if ( isBetterLocation(curLocationGps,curLocationNetWork) ) {
        			retLocation = curLocationGps;
        		} else {
        			retLocation = curLocationNetWork;
        		}
        	} else if (curLocationNetWork != null) {
        		retLocation = curLocationNetWork;
        	}
		}
			
		return retLocation;
	}
	
	/** 此方法判断是否location1的值得使用 
	 * 如果 location1比lastLocation 新 ,但是新的精确度较差，且不是同一个Provider得到的，就判断放弃使用新的结果
	 * @param location1 新的地理位置
	 * @param lastLocation 上次使用的地理位置
	 * @return 如果为true location1 是两个中的最有值的东西
	 */

	private boolean isBetterLocation(Location location1, Location lastLocation) {
	    boolean ret = false;
	    if (lastLocation == null) {
	        // A new location is always better than no location
	        ret = true;
	    } else {
		    // Check whether the new location fix is newer or older
		    long timeDelta = location1.getTime() - lastLocation.getTime();
		    boolean isSignificantNewer = timeDelta > DIFF_MINUTE;
		    boolean isSignificantOlder = timeDelta < -DIFF_MINUTE;
		    boolean isNewer = timeDelta > 0;
		
		    // If it's been more than two minutes since the current location, use the new location
		    // because the user has likely moved
		    if (isSignificantNewer) {
		        ret = true;
		        // If the new location is more than two minutes older, it must be worse
		    } else if (isSignificantOlder) {
		        ret = false;
		    } else {
			    // Check whether the new location fix is more or less accurate
			    int accuracyDelta = (int) (location1.getAccuracy() - lastLocation.getAccuracy());
			    boolean isLessAccurate = accuracyDelta > 0;
			    boolean isMoreAccurate = accuracyDelta < 0;
			    // A fix more than 200 meters less accurate is rejected even when it comes from the
			    // same provider.
			    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
			
			    // Check if the old and new location are from the same provider
			    boolean isFromSameProvider = isSameProvider(location1.getProvider(),
			            lastLocation.getProvider());
			
			    // Determine location quality using a combination of timeliness and accuracy
			    if (isMoreAccurate) {
			        ret = true;
			    } else if (isNewer && !isLessAccurate) {
			        ret = true;
			    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			        ret = true;
			    }
		    }
	    }
	    return ret;
	}
	
	
	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
	
	private void startAllUpdate() {
		Log.i(TAG, "startAllUpdate");
		isRunning = true;
		// These calls deliver updates on the calling thread's Looper, so execute must run on a
		// thread that has one. Only the providers that are enabled are asked.
		if (flagGpsEnabled)
			locationManager.requestLocationUpdates(gpsProvider, MIN_TIME, MIN_DISTANCE, gpsListener);
		if (flagNetWorkEnabled)
			locationManager.requestLocationUpdates(netWorkProvider, MIN_TIME, MIN_DISTANCE, networkListener);
	}
	
	private void stopAllUpdate() {
		Log.i(TAG, "stopAllUpdate");
		isRunning = false;
		// The callback runs before the listeners are removed.
		if (callback != null) {
    		callback.run();
    	}
		try {
			  locationManager.removeUpdates(gpsListener);
			  locationManager.removeUpdates(networkListener);
		} catch (Exception ex) {
		}
	}
	
	public void stopExecute() {
		timer.cancel();
		this.stopAllUpdate();
	}
	
	/**
	 *  监听用gps硬件 检测移动的GPS设备
	 */
	private final LocationListener gpsListener = new LocationListener() {
        public void onLocationChanged(Location location) {
        	Log.i(TAG,"get location from gps provider");
        	flagGetGpsDone = true;
        	// A GPS fix also marks the network as done, so the next tick stops even when
        	// immediateReturn is false.
        	flagGetNetWorkDone = true; // 在gps的情况下用不到网络
        }
        public void onProviderDisabled(String provider) {
        }
        public void onProviderEnabled(String provider) {
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    
    /**
	 *  监听用网络硬件 检测移动的GPS设备
	 */
	 private final LocationListener networkListener = new LocationListener(){
		public void onLocationChanged(Location location) {
			Log.i(TAG,"get location from network provider");
        	flagGetNetWorkDone = true;
        	// Only the network listener removes itself. The GPS listener stays registered until
        	// stopAllUpdate.
        	locationManager.removeUpdates(networkListener); // 如果检测到了值 就可以停止监听了
		}
        public void onProviderDisabled(String provider) {
        }
        public void onProviderEnabled(String provider) {
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
	 };
}
