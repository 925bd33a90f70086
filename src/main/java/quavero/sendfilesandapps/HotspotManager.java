/*
 * Controls the device's Wi-Fi access point through WifiManager methods looked up by name with
 * reflection. Each call invokes one of these methods. A missing method or any exception gives null
 * or false instead of an error.
 */
package quavero.sendfilesandapps;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class HotspotManager {
    private WifiManager wifiManager;


    public HotspotManager(Context context)
    {
         // Every method below uses this manager; the context must provide WIFI_SERVICE.
         wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    }


    public WifiConfiguration getHotspotConfig()
    {
        WifiConfiguration config = null;
        try
        {

            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            // Returns null if the lookup or the call fails; the stack trace is only logged.
            config = (WifiConfiguration)method.invoke(wifiManager);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return config;
    }


    public boolean setHotspotConfig(WifiConfiguration config)
    {
        boolean result = false;
        try
        {
            Method setConfigMethod = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            // False means either that the call failed or that the method itself returned false.
            result = (boolean)setConfigMethod.invoke(wifiManager, config);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;

    }


    public boolean setHotspotEnabled(WifiConfiguration config, boolean enabled)
    {
        boolean result = false;
        // Only true when enabling and client Wi-Fi was on, because only that case turns Wi-Fi off
        // and needs undoing.
        boolean wifiWasOn = enabled && wifiManager.isWifiEnabled();
        try
        {
            // Client Wi-Fi is turned off before the hotspot is enabled. It is not turned back on
            // when the hotspot is disabled, only when enabling it fails.
            if (enabled)
                wifiManager.setWifiEnabled(false);

            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);

            result = (boolean)method.invoke(wifiManager, config, enabled);


        }
        catch (Exception e)
        {
        }
        // Exceptions above are swallowed without logging, leaving result false, so Wi-Fi is
        // switched back on after any failed attempt to enable.
        if (wifiWasOn && !result)
            wifiManager.setWifiEnabled(true);

        return result;
    }


    public boolean isHotspotEnabled()
    {
        boolean state = false;
        try
        {
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            int apState = (int)method.invoke(wifiManager);
            // 12 = enabling, 13 = enabled
            state = apState == 12 || apState == 13;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return state;
    }


}
