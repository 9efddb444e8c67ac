/*
 * Reacts to connectivity-change broadcasts by filling the string and country-code caches from the
 * server. Each fetch runs only while its cache is empty, so after the first successful replies
 * later broadcasts send no requests, and a failed fetch leaves the cache empty to be retried on
 * the next change. Requests are enqueued asynchronously through Retrofit and the caches are
 * updated in the callbacks, so the English, Korean and country-code replies can arrive in any
 * order.
 */
package com.example.blipy.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.blipy.models.CodeData;
import com.example.blipy.models.LanguageRequest;
import com.example.blipy.models.Responce;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

        // The status is read before the action is checked; only a nonzero status leads to
        // fetching.
        int status = NetworkUtil.getConnectivityStatus(context);
        // Only the connectivity-change action triggers fetching; any other action delivered here
        // is ignored.
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            if (status != 0) {

               getLanguageStrings();
               getcountryCode();
            }
        }
    }
    /**
     * Sends one request per missing language, using the names "eng" and "ko", which match the
     * preference values getText checks; Spanish is never requested.
     */
    public void getLanguageStrings(){
        // The emptiness check happens before the request, so a broadcast arriving before the reply
        // sends a second request, and whichever reply lands last sets the map.
        if(LanguageCashe.getTextMapEng().isEmpty()) {
            IApiService iApiService = ApiManager.getGsonRetrofit().create(IApiService.class);
            LanguageRequest languageRequest = new LanguageRequest();
            languageRequest.setIsoLanguageName("eng");
            Call<Responce<HashMap<String, String>>> responceCall = iApiService.getLanguageStrings(languageRequest);
            responceCall.enqueue(new Callback<Responce<HashMap<String, String>>>() {
                @Override
                public void onResponse(Call<Responce<HashMap<String, String>>> call, Response<Responce<HashMap<String, String>>> response) {
                    // Only HTTP 200 replies are stored; a 200 reply without a body throws inside
                    // the try, is only logged, and leaves the map unchanged.
                    if(response.code()==200){
                        try {
                            LanguageCashe.setTextMapEng(response.body().getData());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<Responce<HashMap<String, String>>> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        }

        if(LanguageCashe.getTextMapKo().isEmpty()) {
            IApiService iApiService = ApiManager.getGsonRetrofit().create(IApiService.class);
            LanguageRequest languageRequest = new LanguageRequest();
            languageRequest.setIsoLanguageName("ko");
            Call<Responce<HashMap<String, String>>> responceCall = iApiService.getLanguageStrings(languageRequest);
            responceCall.enqueue(new Callback<Responce<HashMap<String, String>>>() {
                @Override
                public void onResponse(Call<Responce<HashMap<String, String>>> call, Response<Responce<HashMap<String, String>>> response) {
                    if(response.code()==200){
                        try {
                            LanguageCashe.setTextMapKo(response.body().getData());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<Responce<HashMap<String, String>>> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        }
    }
    /**
     * Fetches the country calling code while CodeCashe holds null or an empty value and stores it
     * on HTTP 200; failures are dropped without logging, which leaves the cache unset for the next
     * broadcast.
     */
    public void getcountryCode(){
        if(CodeCashe.getCode()==null||CodeCashe.getCode().isEmpty()){
            IApiService iApiService = ApiManager.getGsonRetrofit().create(IApiService.class);
            Call<Responce<CodeData>> responceCall= iApiService.getCountryCode();
            responceCall.enqueue(new Callback<Responce<CodeData>>() {
                @Override
                public void onResponse(Call<Responce<CodeData>> call, Response<Responce<CodeData>> response) {
                    if(response.code()==200){
                        CodeCashe.setCode(response.body().getData().getCountry_calling_code());
                    }
                }

                @Override
                public void onFailure(Call<Responce<CodeData>> call, Throwable t) {

                }
            });
        }
    }
}
