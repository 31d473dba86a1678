/*
 * Keeps the activity passed to init and accepts a wide set of event fields in commonCollect, but
 * both methods only test BuildConfig.isTestServer with empty bodies, so no event data is stored or
 * sent.
 */
package com.garrivio.cssx;

public class BFCollectProxy {
    private MainActivity mainActivity;

    public void init(MainActivity m, String str) {
        this.mainActivity = m;
        if (BuildConfig.isTestServer){}
    }

    public void  commonCollect(String eventName,
                               String eventId,
                               int eventValue,
                               String eventAccount,
                               String customData,
                               long customData1,
                               String correlationId,
                               int int2,
                               int int3,
                               float float1  ,String str6,String str7) {
        if (BuildConfig.isTestServer){}
    }
}
