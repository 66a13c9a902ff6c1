/*
 * Obtains the device's location, which the dialog text says is used for login authentication,
 * either from native providers or from a bundled HTML page that uses the browser Geolocation API.
 * getMockLocation and getRealLocation only read a fix and log a reverse-geocoded address.
 * reverseCoordinate turns latitude and longitude text into a short country and region string.
 * usedHTMLToGeoLocation drives the page flow, and its results reach the caller as Handler messages
 * with what 72, whose obj is "lat|long" on success, "-1" on failure, or "|" when locating is
 * unsupported. That Handler sits in one static field shared by the bridge and the dialog
 * listeners, so usedHTMLToGeoLocation must set it before any of them fires.
 */
package com.telvezo.tfa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.telvezo.util.Util;
import app.quote4.AppLogger;

import java.io.IOException;
import java.util.List;

public class MyGeoLocation
{
    public static final String TAG                               = "MyGeoLocation";
    public static final String URL                               = "file:///android_asset/geolocation.html";
    
    /**
     * Null until usedHTMLToGeoLocation runs. Each later call replaces it, so callbacks from an
     * earlier WebView then report to the newest handler.
     */
    private static Handler     myHandler;
    
    /**
     * Shows a dialog that the back key and outside taps cannot dismiss, so the user must pick one
     * of the two caller-supplied actions.
     */
    public static void enableGeolocation(Context context, DialogInterface.OnClickListener settingsListener, DialogInterface.OnClickListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Geolocation Error");
        builder.setCancelable(false).setPositiveButton("Go to Settings", settingsListener).setNegativeButton("Logout", cancelListener);
        AlertDialog alert = builder.create();
        alert.setMessage("Please enable location in Application Details Settings. Location is used for login authentication.");
        alert.show();
    }
    
    /**
     * Registers a test GPS provider, pushes the given coordinates into it, reads them back and
     * logs the reverse-geocoded first address; nothing is returned. addTestProvider throws
     * SecurityException unless the app is selected as the device's mock location app.
     */
    public static void getMockLocation(Context context, double latitude, double longitude)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        
        locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, false, false, false, 0,
                Criteria.ACCURACY_COARSE);
        
        Location mockLocation = new Location(LocationManager.GPS_PROVIDER);
        mockLocation.setLatitude(latitude);
        mockLocation.setLongitude(longitude);
        // A 100 metre accuracy, a wall-clock time and an elapsed-realtime stamp make the Location
        // complete; setTestProviderLocation throws IllegalArgumentException for an incomplete one.
        mockLocation.setAccuracy(100);
        mockLocation.setTime(System.currentTimeMillis());
        mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        
        locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
        
        locationManager.setTestProviderStatus(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
        
        LocationListener locationListener = new EmptyLocationListener();
        // The no-op listener is held only between this request and the read below, then removed,
        // so no updates keep arriving after the method returns.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0F, locationListener);
        
        locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, mockLocation);
        // Can return null when no fix is cached. The log line that follows is outside the try, so
        // that null ends in an uncaught NullPointerException.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        locationManager.removeUpdates(locationListener);
        AppLogger.debug(MyGeoLocation.TAG, "Mock Location \uff1a " + location.getLatitude() + ", " + location.getLongitude());
        
        Geocoder geocoder = new Geocoder(context);
        // Without a Geocoder backend on the device, the address step is skipped silently.
        boolean isPresent = Geocoder.isPresent();
        if (isPresent)
        {
            try
            {
                // getFromLocation is synchronous and may go to the network, so it blocks the
                // calling thread. Up to five matches are requested, but only the first is logged.
                List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);
                if (addressList.isEmpty())
                {
                    return;
                }
                Address address = addressList.get(0);
                AppLogger.debug(MyGeoLocation.TAG, "Mock Location CountryName + CountryCode = \uff1a " + address.getCountryName() + " " + address.getCountryCode());
                AppLogger.debug(MyGeoLocation.TAG, "Mock Location AdminArea + Locality + SubLocality + FeatureName + subAdminArea = \uff1a " + address.getAdminArea() + " " + address.getLocality() + " " + address.getSubLocality()
                        + " " + address.getFeatureName() + " " + address.getSubAdminArea());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (NullPointerException e1)
            {
                e1.printStackTrace();
                AppLogger.debug(MyGeoLocation.TAG, "GeoLocation NullPointerException");
            }
        }
    }
    
    /**
     * Chooses the best enabled provider for the criteria, reads its last known fix and logs the
     * first reverse-geocoded address. No result is returned or sent to a handler.
     */
    public static void getRealLocation(Context context)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        
        Criteria criteria = new Criteria();
        // Asks for fine accuracy, altitude data and low power draw, with bearing not required.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(true);
        criteria.setBearingAccuracy(Criteria.ACCURACY_MEDIUM);
        criteria.setBearingRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        
        // Passing true limits the choice to enabled providers. When none is enabled the result is
        // null and the method returns without a location.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null)
        {
            return;
        }
        
        LocationListener locationListener = new EmptyLocationListener();
        locationManager.requestLocationUpdates(provider, 1000L, 1.0F, locationListener);
        // May be null if the provider has no cached fix. Here the first use is inside the try, so
        // the NullPointerException is caught below and logged.
        Location location = locationManager.getLastKnownLocation(provider);
        locationManager.removeUpdates(locationListener);
        
        Geocoder geocoder = new Geocoder(context);
        boolean isPresent = Geocoder.isPresent();
        if (isPresent)
        {
            try
            {
                List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addressList.isEmpty())
                {
                    return;
                }
                Address address = addressList.get(0);
                AppLogger.debug(MyGeoLocation.TAG, "Real Location CountryName + CountryCode = \uff1a " + address.getCountryName() + " " + address.getCountryCode());
                AppLogger.debug(MyGeoLocation.TAG, "Real Location AdminArea + Locality + SubLocality + FeatureName + subAdminArea = \uff1a " + address.getAdminArea() + " " + address.getLocality() + " " + address.getSubLocality() + " "
                        + address.getFeatureName() + " " + address.getSubAdminArea());
                // Logs the matched address's own coordinates, which can differ from the fix that
                // was looked up.
                AppLogger.debug(MyGeoLocation.TAG, "Real Location (Latitude,Longitude)" + address.getLatitude() + "," + address.getLongitude());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (NullPointerException e1)
            {
                e1.printStackTrace();
                AppLogger.debug(MyGeoLocation.TAG, "Real GeoLocation NullPointerException");
            }
        }
    }
    
    /**
     * Reverse-geocodes coordinates given as text into "country code, admin area, sub-admin area".
     * It returns an empty string when there is no Geocoder, no match or an IOException.
     * Unparseable text throws NumberFormatException, and null text throws NullPointerException,
     * out of Double.valueOf, since neither is caught.
     */
    public static String reverseCoordinate(Context context, String latitude, String longitude)
    {
        Address address = null;
        
        Geocoder geocoder = new Geocoder(context);
        boolean isPresent = Geocoder.isPresent();
        if (isPresent)
        {
            try
            {
                List<Address> addressList = geocoder.getFromLocation(Double.valueOf(latitude), Double.valueOf(longitude), 5);
                if (addressList.isEmpty())
                {
                    return "";
                }
                address = addressList.get(0);
                // Missing parts become empty strings on the Address itself so the join never
                // prints "null". For example, code "HK", admin area "Hong Kong" and no sub-admin
                // area give "HK, Hong Kong, ".
                if (address.getCountryCode() == null)
                {
                    address.setCountryCode("");
                }
                
                if (address.getAdminArea() == null)
                {
                    address.setAdminArea("");
                }
                if (address.getSubAdminArea() == null)
                {
                    address.setSubAdminArea("");
                }
                return address.getCountryCode() + ", " + address.getAdminArea() + ", " + address.getSubAdminArea();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return "";
            }
        }
        else
        {
            return "";
        }
    }
    
    /**
     * Sets the shared handler, appends a one-pixel-high WebView as the last child of viewGroup,
     * and wires the permission prompt, alert handler and bridge. It then starts loading the page
     * and returns before any location exists. WebView creation and setup must happen on the UI
     * thread.
     */
    public static void usedHTMLToGeoLocation(final Context context, ViewGroup viewGroup, Handler handler)
    {
        WebView webView = new WebView(context);
        myHandler = handler;
        
        // Practically hidden: full width, one pixel high
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        webView.setLayoutParams(layoutParams);
        viewGroup.addView(webView, viewGroup.getChildCount());
        
        GeoLocationJsBridge javascriptInterface = new GeoLocationJsBridge(context);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the page to run and to reach the bridge. The file access
        // settings matter because the page is loaded from a file URL.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The page sees the bridge as the global object AndroidFund, and only its
        // @JavascriptInterface methods are callable from script.
        webView.addJavascriptInterface(javascriptInterface, "AndroidFund");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        
        webView.setWebChromeClient(new WebChromeClient()
        {
            
            // When Util.isGpsEnabled reports true, the origin is granted access for this request
            // only, because retain is false. Otherwise a dialog is shown and access is denied at
            // once, before the user reacts; confirming that dialog sends "-1".
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
            {
                
                if (Util.isGpsEnabled(context))
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(com.telvezo.ssplus.android.huajin.R.string.session_expired_reminder));
                    builder.setMessage(context.getString(com.telvezo.ssplus.android.huajin.R.string.tfa_geolocation_open_gps)).setCancelable(true)
                            .setPositiveButton(context.getString(com.telvezo.ssplus.android.huajin.R.string.confirm), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    Message msg = new Message();
                                    msg.what = 72;
                                    msg.obj = "-1";
                                    myHandler.sendMessage(msg);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    callback.invoke(origin, false, false);
                }
            }
            
            // Alerts raised by the geolocation page
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                // There are three cases. This exact text shows a not-supported dialog whose button
                // sends "|", the fix separator with nothing on either side. Text containing "User
                // denied Geolocation" shows nothing and sends nothing. Any other text is shown as
                // is, and its button sends "-1".
                if (message.equals("\u7576\u524d\u8a2d\u5099\u4e0d\u652f\u6301\u5b9a\u4f4d\uff01"))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(com.telvezo.ssplus.android.huajin.R.string.tfa_geolocation_not_support));
                    builder.setTitle(context.getString(com.telvezo.ssplus.android.huajin.R.string.session_expired_reminder));
                    builder.setPositiveButton(context.getString(com.telvezo.ssplus.android.huajin.R.string.confirm), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Message msg = new Message();
                            msg.what = 72;
                            msg.obj = "|";
                            myHandler.sendMessage(msg);
                        }
                    });
                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else if (!message.contains("User denied Geolocation"))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(message);
                    builder.setTitle(context.getString(com.telvezo.ssplus.android.huajin.R.string.session_expired_reminder));
                    builder.setPositiveButton(context.getString(com.telvezo.ssplus.android.huajin.R.string.confirm), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Message msg = new Message();
                            msg.what = 72;
                            msg.obj = "-1";
                            myHandler.sendMessage(msg);
                        }
                    });
                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                // Confirming releases the page's blocked alert call, and returning true stops the
                // WebView from showing its own dialog as well.
                result.confirm();
                return true;
            }
        });
        // Loading is asynchronous; the handler messages come later from the callbacks above or
        // from the bridge.
        webView.loadUrl(URL);
    }
    
    /**
     * Does nothing on any event; it exists only because requestLocationUpdates needs a listener.
     */
    private static class EmptyLocationListener implements LocationListener
    {
        @Override
        public void onLocationChanged(Location location)
        {
        }
        
        @Override
        public void onProviderDisabled(String provider)
        {
        }
        
        @Override
        public void onProviderEnabled(String provider)
        {
        }
        
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }
    
    /**
     * Its methods are called by the page's script on a WebView background thread, not the UI
     * thread, and results are handed off through the shared handler.
     */
    private static class GeoLocationJsBridge
    {
        private Context context;
        
        GeoLocationJsBridge(Context context)
        {
            this.context = context;
        }
        
        @JavascriptInterface
        public void getLatitudeAndLongitude(double latitude, double longitude)
        {
            AppLogger.debug(MyGeoLocation.TAG, "HTML GeoLocation API (Latitude,Longitude) = " + latitude + "," + longitude);
            Message msg = new Message();
            msg.what = 72;
            // The doubles are joined with "|", so 22.3 and 114.2 become "22.3|114.2".
            msg.obj = latitude + "|" + longitude;
            myHandler.sendMessage(msg);
        }
        
        /**
         * Only logs the first reverse-geocoded address, running the blocking geocoder call on the
         * bridge thread; nothing is sent to the handler. Unlike the other geocoding paths, it
         * catches no NullPointerException.
         */
        @JavascriptInterface
        public void reverseGeocoding(double latitude, double longitude)
        {
            AppLogger.debug(MyGeoLocation.TAG, "HTML GeoLocation API (Latitude,Longitude) = " + latitude + "," + longitude);
            
            Geocoder geocoder = new Geocoder(this.context);
            boolean isPresent = Geocoder.isPresent();
            if (isPresent)
            {
                try
                {
                    List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 5);
                    if (addressList.isEmpty())
                    {
                        return;
                    }
                    Address address = addressList.get(0);
                    AppLogger.debug(MyGeoLocation.TAG, "HTML GeoLocation API CountryName + CountryCode = " + address.getCountryName() + " " + address.getCountryCode());
                    AppLogger.debug(MyGeoLocation.TAG, "HTML GeoLocation API AdminArea + Locality + SubLocality + FeatureName + subAdminArea = " + address.getAdminArea() + " " + address.getLocality() + " " + address.getSubLocality()
                            + " " + address.getFeatureName() + " " + address.getSubAdminArea());
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
}
