package com.garrivio.cssx;

public class BFCollectProxy {
    private MainActivity mainActivity;

    /**
     * Stores the activity for this proxy. A second call replaces it, and nothing else changes
     * while isTestServer is false.
     */
    public void init(MainActivity m, String str) {
        this.mainActivity = m;
        if (BuildConfig.isTestServer.booleanValue()){}
    }

    public void  commonCollect(String str1,
                               String str2,
                               int int1,
                               String str3,
                               String str4,
                               long long1,
                               String str5,
                               int int2,
                               int int3,
                               float float1  ,String str6,String str7) {
        if (BuildConfig.isTestServer.booleanValue()){}
    }
}
