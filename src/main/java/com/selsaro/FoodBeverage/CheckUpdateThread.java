/*
 * Background thread that checks for a newer app version and reports the result to a UI Handler. It
 * fetches JSON from checkUrl and compares data.versionName with the current version. If the
 * server's version is newer, it sends what 2011 with the download URL as obj and the description
 * under "des" in the bundle. Otherwise it sends 2012.
 */
package com.selsaro.FoodBeverage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

public class CheckUpdateThread extends Thread {

    private String curVersion;
    private String checkUrl;
    private Handler uiHandler = null;


    public CheckUpdateThread(Handler uiHandler, String curVersion,
                             String checkUrl) {

        this.uiHandler = uiHandler;
        this.curVersion = curVersion;
        this.checkUrl = checkUrl;
    }


    public void run() {
        checkUpdate();

    }


    private void checkUpdate() {

        // An empty response skips parsing, so the message stays at 2012.
        String resultJson = HttpGetUtils.getRequest(checkUrl);
        Message msg = Message.obtain();
        // 2012 is the default and covers both "no newer version" and any failure during parsing.
        msg.what = 2012;
        if (!resultJson.equals("")) {

            try {

                JSONObject rootJsonObject = new JSONObject(resultJson);
                JSONObject jsonObject = rootJsonObject.getJSONObject("data");

                if (jsonObject != null) {
                    String versionName = (String) jsonObject.get("versionName");

                    if (versionName != null) {
                        // Versions are compared part by part as integers, a missing part counting
                        // as 0: "2.0" is newer than "1.9.9", and "1.3.0" than "1.2.3".
                        String[] curParts = curVersion.split("\\.");
                        String[] serverParts = versionName.split("\\.");
                        int compare = 0;
                        // The loop stops at the first differing part. A non-numeric part such as
                        // "2-beta" makes parseInt throw, which the catch handles, leaving 2012.
                        for (int i = 0; compare == 0 && i < Math.max(curParts.length, serverParts.length); i++) {
                            int iCurVersion = i < curParts.length ? Integer.parseInt(curParts[i]) : 0;
                            int iServerVerName = i < serverParts.length ? Integer.parseInt(serverParts[i]) : 0;
                            compare = Integer.compare(iCurVersion, iServerVerName);
                        }

                        // A negative result means the current version is older than the server's.
                        if (compare < 0) {
                            msg.what = 2011;
                            msg.obj = jsonObject.getString("downUrl");
                            Bundle bundle = new Bundle();
                            bundle.putString("des", jsonObject.getString("description"));
                            msg.setData(bundle);
                            System.out.println("version ok");
                        }
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }


        }
        uiHandler.sendMessage(msg);


    }


}
