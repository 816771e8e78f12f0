/*
 * Takes the install referrer string from the "referrer" extra, URL-decodes it, splits it into
 * &-separated parameters and passes the utm_source value to AppUtils.setUtmSource. The class also
 * offers static helpers that save and read a utmSource entry in the ReferralParamsFile
 * preferences.
 */
package com.garbevan.artduel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ReferralReceiver extends BroadcastReceiver {

    private static final String[] utmKeys = new String[] {"utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign"};

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("referer", "Referral Received");
        try{
            String referrer = intent.getStringExtra("referrer");
            if (referrer == null || referrer.equals("")) return;
            String decodedReferrer;
            try {
                // Decoding also turns "+" into a space: "utm_source%3Da+b%26utm_medium%3Dx"
                // becomes "utm_source=a b&utm_medium=x", so the split gives "a b".
                decodedReferrer = URLDecoder.decode(referrer, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }
            Log.v("referer", "Referral Received - " + decodedReferrer);
            String[] params = decodedReferrer.split("&");
            AppUtils.setUtmSource(findUtmParam("utm_source", params), context);
        }catch(Exception e){
            e.printStackTrace();
            Log.v("error referer", e.getMessage());
        }
    }

    // Returns the value of the first parameter named by the key, split on the first "=" or encoded "%3D".
    private String findUtmParam(String key, String[] params) {
        for (String param : params) {
            // "utm_source=" with no value gives "".
            if (param.startsWith(key + "=") || param.startsWith(key + "%3D")) {
                if (param.contains("=")) {
                    return param.split("=", 2)[1];
                }
                if (param.contains("%3D")) {
                    return param.split("%3D", 2)[1];
                }
            }
        }
        return "";
    }

    public static void saveUtmSource(Context context, String utmSource) {
        // A null value is stored as "", so getUtmSource returns "" both for a stored empty value
        // and when nothing was ever saved.
        if (utmSource == null) utmSource = "";
        SharedPreferences sharedPrefs = context.getSharedPreferences("ReferralParamsFile", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("utmSource", utmSource);
        // commit() writes synchronously on the calling thread; its boolean result is ignored.
        editor.commit();
    }

    public static String getUtmSource(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("ReferralParamsFile", context.MODE_PRIVATE);
        return sharedPrefs.getString("utmSource", "");

    }
}
