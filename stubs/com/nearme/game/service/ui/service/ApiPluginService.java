package com.nearme.game.service.ui.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game-service plugin (outside code, loaded by ProxyApiService):
 * the request Handler. 7001 checks the settings, 7008 answers a pay id and then,
 * as the pay app, broadcasts its result: unpaid unless a test's own call sets
 * {@link #sPaid}. 7012 answers the signed-in account's token. Other requests are
 * kept in {@link #sKept} so a test can see what arrived.
 */
public class ApiPluginService extends Handler {
    public static boolean sPaid = false;
    public static final List<ApiRequest> sKept = new ArrayList<ApiRequest>();

    private final Context context;

    public ApiPluginService(Context context) {
        super(Looper.getMainLooper());
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        ApiRequest request = (ApiRequest) ((Bundle) msg.obj).getSerializable("requst");
        switch (request.requestCode) {
            case 7001:
                GameCenterSettings settings = (GameCenterSettings) read(request.params);
                boolean ok = !TextUtils.isEmpty(settings.appKey) && context.getPackageName().equals(settings.pkgName);
                answer(msg.replyTo, request.seq, ok ? 1001 : 1010, ok ? "init ok" : "bad settings");
                break;
            case 7008:
                final String payId = "pay-" + request.seq;
                answer(msg.replyTo, request.seq, 1001, payId);
                post(new Runnable() {
                    public void run() {
                        context.sendBroadcast(new Intent("nearme.pay.response").putExtra("payId", payId)
                                .putExtra("resultCode", sPaid ? 1001 : 1004)
                                .putExtra("resultMsg", sPaid ? "paid" : "unpaid"));
                    }
                });
                break;
            case 7012:
                String token = context.getSharedPreferences("account", 0).getString("token", null);
                answer(msg.replyTo, request.seq, token != null ? 1001 : 1010, token != null ? token : "not signed in");
                break;
            default:
                sKept.add(request);
        }
    }

    private static Object read(byte[] params) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(params))) {
            return in.readObject();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static void answer(Messenger replyTo, long seq, int resultCode, String resultMsg) {
        ApiResult result = new ApiResult();
        result.resultCode = resultCode;
        result.resultMsg = resultMsg;
        result.seq = seq;
        Message reply = Message.obtain();
        Bundle data = new Bundle();
        data.putSerializable("result", result);
        reply.obj = data;
        try {
            replyTo.send(reply);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** a plugin screen answers the request it was started for, and closes */
    public static void answer(Activity screen, int resultCode, String resultMsg) {
        Intent intent = screen.getIntent();
        answer((Messenger) intent.getParcelableExtra("key_messager"), intent.getLongExtra("key_seq", 0), resultCode, resultMsg);
        screen.finish();
    }
}
