/*
 * Static helpers shared across the app: time-stamped media file names, alert dialogs shown on the
 * main thread whichever thread calls them, decimal file size text, and connectivity checks split
 * by API level. It also provides dp to pixel conversion, access to the estorage shared
 * preferences, URL normalization and lookup of the companion contacts app. Static state is shared
 * between calls: prefs and prefsEditor are set only by initPreferences, and dialog holds the most
 * recently created alert.
 */
package com.sellevex.fileapi;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.sellevex.estorage.util.Logger;

import java.net.URI;
import java.net.URL;
import java.util.Date;

public class AppUtils
{
	
  static SharedPreferences prefs;
  static SharedPreferences.Editor prefsEditor;
  public static String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
  public static String[] contactPermissions = { "com.afteroffice.econtact.permission.READ_PROVIDER"};
  
  /**
   * Type 0 gives an image name ending in .jpg and any other type an .mp4 name. The stamp is to the
   * second, so two calls within one second give the same name.
   */
  public static String createMediaFileName(int mediaType)
  {
	  if(mediaType==0)return "IMG_"+DateFormat.format("yyyy-MM-dd_HHmmss", new Date())+".jpg";
	  else return "MP4_"+DateFormat.format("yyyy-MM-dd_HHmmss", new Date())+".mp4";
  }
  /**
   * Same name as createMediaFileName, without the extension.
   */
  public static String createMediaBaseName(int mediaType)
  {
	  if(mediaType==0)return "IMG_"+DateFormat.format("yyyy-MM-dd_HHmmss", new Date());
	  else return "MP4_"+DateFormat.format("yyyy-MM-dd_HHmmss", new Date());
  }
  
  static AlertDialog dialog;
  public static void showAlertIfActive(final Context context, final String title, final String msg) 
  {
	  // Returns without showing when the context is null or its activity is finishing; a context
	  // that is not an Activity makes the cast throw.
	  if(context==null || ((Activity) context).isFinishing()) return;
	  
	  final AlertDialog.Builder builder = new AlertDialog.Builder(context);
	  builder.setTitle(title).setMessage(msg).setCancelable(false).setNegativeButton("Close",
		new DialogInterface.OnClickListener() 
		{
		  public void onClick(DialogInterface dialog, int id) {
		    dialog.cancel();
		  }
		});
	  
	  // Dialogs must be created and shown on the main thread, so a call from any other thread
	  // posts the work to a handler on the context's main looper.
	  if (Looper.myLooper() == Looper.getMainLooper()) 
	  {
	    dialog = builder.create();
	    dialog.show();
	  } 
	  else 
	  {
	    Handler handler = new Handler(context.getMainLooper());
	    handler.post(new Runnable() {
	      public void run() {
	        dialog = builder.create();
	        dialog.show();
	      }
	    });
	  }
  }
  
  /**
   * Returns 0 B for null or unparsable input, logging the parse error; otherwise it formats
   * through formatFileSize.
   */
  public static String formatFileSizeString(String sizeString)
  {
	String fileSize = "0 B"; 
	try
	{
		if(sizeString!=null)
		{
			long fileLength = Long.parseLong(sizeString);
			if(fileLength!=12.3)
			{
				fileSize = AppUtils.formatFileSize(fileLength);
				if(fileSize.equalsIgnoreCase("12.3 KB"))fileSize="0 B";
			}
		}
	}
	catch(Exception ex)
	{
		Logger.log(ex.getLocalizedMessage());
	}
	return fileSize;
  }
  
  /**
   * Uses powers of 1000. 999 gives 999 B. For 1500, exp = floor(log 1500 / log 1000) = 1, the
   * letter is K, and 1500/1000 is formatted as 1.5 KB. Negative values fall into the plain-bytes
   * branch. The decimal separator follows the default locale.
   */
  public static String formatFileSize(long bytes) 
  {
	String fileSize = "";
    if (bytes < 1000) fileSize = bytes + " B";
    else 
    {
      int exp = (int) (Math.log(bytes) / Math.log(1000));
      String pre = "" + "KMGTPE".charAt(exp-1);
      fileSize = String.format("%.1f %sB", bytes/Math.pow(1000, exp), pre);
    }
    return fileSize;
  }
  
  /**
   * Same as showAlertIfActive, but without the null and finishing checks.
   */
  public static void showAlert(final Context context, final String title, final String msg) 
  {
	  final AlertDialog.Builder builder = new AlertDialog.Builder(context);
	  builder.setTitle(title).setMessage(msg).setCancelable(false).setNegativeButton("Close",
		new DialogInterface.OnClickListener() 
		{
		  public void onClick(DialogInterface dialog, int id) {
		    dialog.cancel();
		  }
		});
	  
	  if (Looper.myLooper() == Looper.getMainLooper()) 
	  {
	    dialog = builder.create();
	    dialog.show();
	  } 
	  else 
	  {
	    Handler handler = new Handler(context.getMainLooper());
	    handler.post(new Runnable() {
	      public void run() {
	        dialog = builder.create();
	        dialog.show();
	      }
	    });
	  }
  }
  
  /**
   * A connected active network gives true and no active network gives false. Only an active but
   * unconnected network triggers the scan of all networks for a connected Wi-Fi or mobile one, and
   * a null entry ends that scan with false.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
public static boolean isNetworkAvailable(Context context)
  {
	boolean connected=false;
	ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	//check active network first
    NetworkInfo nInfo = manager.getActiveNetworkInfo();
    if(nInfo!=null)
    	connected = nInfo.isConnected();
    else
    	connected = false;
    
    if(nInfo!=null && !connected)
    {
    	//iterate over all networks to look for connection 
        for (Network network : manager.getAllNetworks()) 
        {
            if (network == null) return false;
            NetworkInfo networkInfo = manager.getNetworkInfo(network);
            if (networkInfo != null) 
            {
                int networkType = networkInfo.getType();
                if ((networkType == ConnectivityManager.TYPE_WIFI || networkType == ConnectivityManager.TYPE_MOBILE) && networkInfo.isConnected()) 
              	  	return true;
            }
        }
        return false;
    }
	return connected;
	
  }
  
  public static boolean hasConnectivity(Context context) 
  {
	boolean isConnected=false;
	// getAllNetworks needs Lollipop, so older versions scan getAllNetworkInfo and report true if
	// any Wi-Fi or mobile entry is connected.
	if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP) 
	{
		isConnected=isNetworkAvailable(context);
	}
	else
	{
		try 
		{
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] nInfo = manager.getAllNetworkInfo();
			
			if(nInfo == null)return false;
			
	    	for (int i = 0; i < nInfo.length; i++) 
	    	{
	    		NetworkInfo netInfo = nInfo[i];
	    		if(netInfo!=null)
					if(netInfo.getType()== ConnectivityManager.TYPE_WIFI || netInfo.getType()== ConnectivityManager.TYPE_MOBILE) 
					{
						if(netInfo.isConnected()) isConnected=true;
					}
			}
		} 
		catch (Exception e) 
		{
			Log.v("connectivity",e.toString());
		}
	
	}
	return isConnected;
  }
  
  
	/**
	 * Adding 0.5 before truncating rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0,
	 * so 5 px rather than 4.
	 */
	public static int dpToPx(Context context, int dp) 
	{
	    float density = context.getResources().getDisplayMetrics().density;
	    return (int)(dp * density + 0.5f);
	}


	/**
	 * Must run before getPrefsEditor is used, or that method returns null; the application context
	 * avoids tying the preferences to one activity.
	 */
	public static void initPreferences(Context context) 
	{
		prefs = context.getApplicationContext().getSharedPreferences("estorage",Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
		 
	}

	public static SharedPreferences.Editor getPrefsEditor() 
	{
		return prefsEditor;
	}
	
	//****get the preferences reference from any context
	public static SharedPreferences getPreferences(Context context) 
	{
		// Opens the same estorage file as initPreferences, so both see the same values, and it
		// does not need initPreferences to have run.
		return context.getApplicationContext().getSharedPreferences("estorage",Context.MODE_PRIVATE);
	}

	/**
	 * Splitting the URL and rebuilding it with the multi-argument URI constructor quotes
	 * characters that are illegal in a URI, so a space in the path becomes %20. Returns null,
	 * after logging, when parsing fails.
	 */
	public static String normalizeUrl(String url)
	{
		 String normalizedUrl = null;
		 try
		 {
			 URL parsedUrl = new URL(url);
			 URI uri = new URI(parsedUrl.getProtocol(), parsedUrl.getUserInfo(), parsedUrl.getHost(), 
			 parsedUrl.getPort(), parsedUrl.getPath(), parsedUrl.getQuery(), parsedUrl.getRef());
			 normalizedUrl = uri.toURL().toString();
		 }
		 catch (Exception e) 
		 {
			Logger.log(e.getLocalizedMessage());
		 }
		 return normalizedUrl;
	}
	
	/**
	 * Shows centered text with an Ok button; the button's empty listener still closes the dialog.
	 */
	public static void showMessageDialog(Context context, String message) 
	{
		AlertDialog.Builder messageDialog = new AlertDialog.Builder(context);
		
		TextView textView = new TextView(context);
		textView.setText(message);
		textView.setGravity(Gravity.CENTER);
		
		messageDialog.setView(textView);
		messageDialog.setNeutralButton("Ok", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		messageDialog.show();
	}
	public static Intent getContactAppLaunchIntent(Context context) 
	{
		// Null when the package is not installed or has no launcher activity, which is how
		// ContactAppInfo decides to show its install prompt.
		return context.getPackageManager().getLaunchIntentForPackage("com.afteroffice.econtact");
	}
	
}
