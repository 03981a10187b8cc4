/*
 * Application entry point that runs startup work once per process. It sets up crash reporting and
 * analytics, and starts the wallpaper updater and a command to the art source service. It opens
 * the icon database, configures the shared image loader, loads icon categories, starts temp-file
 * cleanup and migrates settings. It also stores the application context in a static field, which
 * the static helpers use to open the icon database and to measure or delete the wallpaper and
 * cache folders. So those helpers work only after onCreate has run.
 */
package com.pririrex.piptec;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.pririrex.piptec.core.icon.IconLoad;
import com.pririrex.piptec.core.icon.IconLoadHelper;
import com.pririrex.piptec.muzei.ArtSource;
import com.pririrex.piptec.services.RemoteWallpapersUpdaterService;
import com.pririrex.piptec.util.AppSettings;
import com.pririrex.piptec.util.FontsOverride;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import bratania.android.tfp.TempFileCleanerService;

import io.fabric.sdk.android.Fabric;

import java.io.File;

public class ThemeApp extends MultiDexApplication {
	
	private static final String CLASSNAME = ThemeApp.class.getName();
	private File cacheDir;
	/**
	 * Holds the library singleton; initImageLoader checks this reference and then initializes
	 * through getInstance, which is the same object.
	 */
	protected static ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Set in onCreate; every static helper except trimCache dereferences it, so calling them
	 * earlier throws NullPointerException.
	 */
	private static Context context;
	
	private final String TAG = "ThemeApp";

	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize Fabric with Crashlytics, not debuggable.
		Fabric.with(new Fabric.Builder(this).kits(new Crashlytics()).debuggable(false).build());

		context = getApplicationContext();
		
		// Disk cache location is the main, theme and cache folder names from string resources
		// joined with "/"; it must be assigned before initImageLoader, which passes it to the disk
		// cache.
		cacheDir = StorageUtils.getOwnCacheDirectory(context, context.getResources().getString(R.string.main_external_storage_folder) + "/" + context.getResources().getString(R.string.theme_external_storage_folder) + "/" + context.getResources().getString(R.string.cache_external_storage_folder));
         
         AnalyticsTrackers.initialize(this);
		
		RemoteWallpapersUpdaterService.startToUpdateWallpapers(this);

		// Sends a command to the ArtSource service using the Muzei API action and command-id extra
		// names.
		Intent localIntent = new Intent(this, ArtSource.class);
		localIntent.setAction("com.google.android.apps.muzei.api.action.HANDLE_COMMAND");
		localIntent.putExtra("com.google.android.apps.muzei.api.extra.COMMAND_ID", 1001);
		startService(localIntent);
		
		// The returned database is discarded; the call only makes the helper create or open its
		// database at startup.
		getIconDatabase();
		
		initImageLoader(getApplicationContext());

		IconLoad.loadIconCategories(context);
		
		// Creates a new clean job and starts it right away
        TempFileCleanerService.IntentBuilder.newCleaner(this).start();
		
		// Migrate previously saved theme settings to the AppSettings
		AppSettings.migrateThemeSettingsToCommonSettings(this);
	}

		
	public void initImageLoader(Context context) {
		// Repeated calls are no-ops once the singleton is initialized, so the first configuration
		// stays in force for the process.
		if (!imageLoader.isInited()) {
            
			DisplayImageOptions.Builder options_builder = new DisplayImageOptions.Builder()
	        	.resetViewBeforeLoading(false)
				.cacheInMemory(true)
 				.cacheOnDisk(true)
 				.imageScaleType(ImageScaleType.NONE)
 				.bitmapConfig(Bitmap.Config.ARGB_8888)
	        	.showImageForEmptyUri(R.drawable.app_ic_wallpaper_placeholder)
	        	.showImageOnLoading(R.drawable.app_ic_wallpaper_placeholder)
	        	.showImageOnFail(R.drawable.app_ic_wallpaper_placeholder);
	 
	        // Three loader threads take tasks in FIFO order, and images are cached on disk without
	        // a size limit under cacheDir, with MD5 hashes as file names.
	        ImageLoaderConfiguration.Builder config_builder = new ImageLoaderConfiguration.Builder(context)
	        	.threadPoolSize(3)	
	        	.threadPriority(3)
	            .diskCache(new UnlimitedDiskCache(cacheDir))
	            .diskCacheFileNameGenerator(new Md5FileNameGenerator())
	            .tasksProcessingOrder(QueueProcessingType.FIFO)
            	.writeDebugLogs()
            	.defaultDisplayImageOptions(options_builder.build());
	        
		 	ImageLoaderConfiguration config = config_builder.build();
		 	ImageLoader.getInstance().init(config);
		}
	}
      
	public static SQLiteDatabase getIconDatabase() {
		return IconLoadHelper.getInstance(context).getReadableDatabase();
	}
		
	public static Context getAppContext() {
        return ThemeApp.context;
    }
	
	/**
	 * Remaps the named system typefaces to Roboto asset fonts; onCreate does not call it.
	 */
	public void overrideFonts() {
		Log.i(TAG, "overrideFonts");
        FontsOverride.setDefaultFont(this, "DEFAULT",      "Roboto-Light.ttf");
        FontsOverride.setDefaultFont(this, "DEFAULT_BOLD", "Roboto-Regular.ttf");
        FontsOverride.setDefaultFont(this, "MONOSPACE",    "Roboto-Light.ttf");
        FontsOverride.setDefaultFont(this, "SANS_SERIF",   "Roboto-Light.ttf");
        FontsOverride.setDefaultFont(this, "SERIF",        "Roboto-Light.ttf");
    }

	/**
	 * Sums only the direct entries of the wallpaper folder, not recursing, so a missing folder
	 * (listFiles returns null) gives 0 and two files of 100 and 250 bytes give 350.
	 */
	public static long getDirectorySize() {
		File dir_walls = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.main_external_storage_folder) + "/" + context.getResources().getString(R.string.theme_external_storage_folder) + "/" + context.getResources().getString(R.string.wallpaper_external_storage_folder));
		long size_walls = 0;
		long size_icons = 0;
		
		File[] files_walls = dir_walls.listFiles();
		if (files_walls != null) {
			for (File f : files_walls) {
				size_walls += f.length();
		    }
		}
		
		return size_walls + size_icons;
	}

	/**
	 * Removes the whole wallpaper folder including the folder itself; any exception is printed and
	 * swallowed.
	 */
	public static void trimDirectory(){  
	    try {
	    	
	    	File dir_walls = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.main_external_storage_folder) + "/" + context.getResources().getString(R.string.theme_external_storage_folder) + "/" + context.getResources().getString(R.string.wallpaper_external_storage_folder));
	    	if (dir_walls.isDirectory())
	        {
	            deleteDir(dir_walls);
	        }

	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    
	}

	/**
	 * Deletes the internal cache directory itself and then the external cache folder. The image
	 * loader caches are cleared afterwards if it is initialized, even when a deletion threw.
	 */
	public static void trimCache(Context context){  
	    try {
	        File dir = context.getCacheDir();

	        if (dir != null && dir.isDirectory()) {
	            deleteDir(dir);
	        }

	        File dir_cache = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.main_external_storage_folder) + "/" + context.getResources().getString(R.string.theme_external_storage_folder) + "/" + context.getResources().getString(R.string.cache_external_storage_folder));
	        if (dir_cache.isDirectory()) {
	            deleteDir(dir_cache);
	        }

	    } catch (Exception e) {
	        e.printStackTrace();
	    } 
	    
	    if (ImageLoader.getInstance().isInited()) {
	    	ImageLoader.getInstance().clearMemoryCache();
	    	ImageLoader.getInstance().clearDiskCache();
	    }
	}

	 /**
	  * Deletes depth-first. A plain file skips the loop and is deleted directly. The first child
	  * that fails to delete aborts with false, leaving later siblings and the directory in place.
	  */
	 public static boolean deleteDir(File dir) {
	    	
	        if (dir != null && dir.isDirectory()) {
	            String[] children = dir.list();
	            for (int i = 0; i < children.length; i++) {
	                boolean success = deleteDir(new File(dir, children[i]));
	                if (!success) {
	                    return false;
	                }
	            }
	        }

	        // The directory is now empty so delete it
	        return dir.delete();
	    }
	 
	 /**
	  * Adds the sizes of the top-level entries of the internal cache directory and of the external
	  * cache folder; nested directories are not walked, and a missing external folder adds 0.
	  */
	 public static long getCacheSize() {
		 long size = 0;

	     for (File f : context.getCacheDir().listFiles()) {
	    	 size += f.length();
	     }
	     
	     long sizeDir = 0;
	     File dir_cache = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.main_external_storage_folder) + "/" + context.getResources().getString(R.string.theme_external_storage_folder) + "/" + context.getResources().getString(R.string.cache_external_storage_folder));
			
	     File[] files_cache = dir_cache.listFiles();
	     if (files_cache != null) {
	    	 for (File f : files_cache) {
	    		 sizeDir += f.length();
	    	 }
	     }
		    
	     return size + sizeDir;
	 }

}
