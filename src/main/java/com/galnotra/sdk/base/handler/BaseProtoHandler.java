package com.galnotra.sdk.base.handler;

import android.os.Bundle;

import com.galnotra.sdk.base.observer.BaseObservable;

import org.json.JSONObject;

import java.util.Map;

/**
 * A handler of one server command. What it learns goes to its observers through notifyObservers,
 * with the command id first.
 */
public abstract class BaseProtoHandler extends BaseObservable {

    protected abstract void onReceive(int cmd, Map<String, String> requestParams, Bundle extraData,
                                      boolean success, int errCode, JSONObject response);
}
