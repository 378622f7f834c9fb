package com.brisarix.zcast.utilities;

import android.util.Log;

public class HttpUtils {

    public static String convertToHttps(String result) {
        try {
            // A null input throws here; the catch prints it and null is returned.
            if (result.startsWith("http://")) {
                StringBuilder sb = new StringBuilder();

                Log.d("convertToHttps", "Original Url: " + result);

                String strColon = result.substring(7);
                sb.append("https://");

                Log.d("convertToHttps", "Result: " + sb.toString());
                Log.d("convertToHttps", "strColon: " + strColon);

                sb.append(strColon);
                Log.d("convertToHttps", "After appending: " + sb.toString());
                result = sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
