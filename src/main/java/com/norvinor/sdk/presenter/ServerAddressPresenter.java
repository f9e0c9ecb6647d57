package com.norvinor.sdk.presenter;

import android.util.Log;

import com.norvinor.sdk.http.HttpRequester;
import com.norvinor.sdk.httplister.HttpResultLister;
import com.norvinor.sdk.model.Constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the server's base addresses (scheme://host[:port]) in the order that the lookup gives, so
 * that a failing request is retried at the next one.
 */
public class ServerAddressPresenter {
    /**
     * Public and not final: setting it to null gives a new presenter that keeps no addresses.
     */
    public static ServerAddressPresenter instance = null;

    /**
     * Only ever replaced whole, never changed in place; volatile so a list set on the worker
     * thread is seen by callers on other threads.
     */
    private volatile List<String> addresses = new ArrayList<>();

    public static ServerAddressPresenter getInstance() {
        if (instance == null) {
            instance = new ServerAddressPresenter();
        }
        return instance;
    }

    /**
     * Replaces the kept addresses with the "Data" array of the lookup's reply. On an error, or a
     * reply that can't be read, the kept ones stay.
     */
    public void requestServerAddress() {
        HttpRequester.getInstance().post(Constant.REQUEST_SERVER_ADDRESS_URL, new HashMap<String, String>(), new HttpResultLister() {
            @Override
            public void Success(int code, String result) {
                try {
                    // A reply without a "Data" array throws here and is logged below; an empty
                    // array clears the kept addresses.
                    JSONArray data = new JSONObject(result).getJSONArray("Data");
                    List<String> list = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        list.add(data.getString(i));
                    }
                    // Set only after every entry is read, so a reply that fails partway keeps the
                    // old list.
                    addresses = list;
                } catch (Exception e) {
                    Log.e(HttpRequester.logTag, "server address reply: " + e);
                }
            }

            @Override
            public void Error(Exception e) {
                Log.e(HttpRequester.logTag, "server address lookup: " + e);
            }
        });
    }

    /**
     * The url moved to the address after its base in the kept list, or to the first where its base
     * is not kept; "" where there is no such address.
     */
    public String getServerAddress(String url) {
        int slash = url.indexOf('/', url.indexOf("://") + 3);
        String base = slash < 0 ? url : url.substring(0, slash);
        // Read once, so a reply that replaces the list meanwhile can't change it between the check
        // and the get.
        List<String> kept = addresses;
        // Bases match as exact text, port included. An unkept base gives -1 + 1 = 0, the first
        // address; an empty list or the last base gives "".
        int next = kept.indexOf(base) + 1;
        if (next >= kept.size()) {
            return "";
        }
        // Path and query go along, e.g. "/Api?x=1".
        return kept.get(next) + url.substring(base.length());
    }
}
