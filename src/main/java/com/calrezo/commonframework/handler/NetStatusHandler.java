/*
 * Builds a one-shot Observable that reports VPN state and whether a host can be reached. If the
 * VPN reports online, the reply is vpnstatus 12 and evn 1 with no network probe. Otherwise
 * vpnstatus is 13 and a TCP connect decides evn: 1 on success, 0 on any failure. The work runs on
 * the io scheduler and the result is delivered on the Android main thread. The emitter gets
 * exactly one onNext and never gets onComplete.
 */
package com.calrezo.commonframework.handler;

import com.alibaba.fastjson.JSONObject;
import com.garsadex.ssl.IConstants;
import com.garsadex.ssl.GarsadexAuthManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class NetStatusHandler {
    /**
     * timeOut is in seconds, and host and port are used only when the VPN is not online.
     */
    public static Observable<JSONObject> checkNetStatus(final String host, final int port, final int timeOut) {
        // Nothing runs until a subscriber arrives, and each subscription repeats the whole check.
        return Observable.create(new ObservableOnSubscribe<JSONObject>() {
            @Override
            public void subscribe(ObservableEmitter<JSONObject> emitter) throws Exception {
                JSONObject jsonObject = new JSONObject();
                Socket clientSocket = null;
                GarsadexAuthManager sfAuth = GarsadexAuthManager.getInstance();
                // When the VPN is online the socket is never created, so clientSocket stays null
                // and the finally block is skipped.
                if (sfAuth.queryStatus() == IConstants.VPNStatus.VPNONLINE) {
                    jsonObject.put("vpnstatus", 12);
                    jsonObject.put("evn", 1);
                    emitter.onNext(jsonObject);
                } else {
                    jsonObject.put("vpnstatus", 13);

                    try {
                        try {
                            clientSocket = new Socket();
                            SocketAddress socAddress = new InetSocketAddress(host, port);
                            // The timeout is converted to milliseconds, so 3 becomes 3000. A value
                            // of 0 makes the connect wait without limit.
                            clientSocket.connect(socAddress, timeOut * 1000);
                            jsonObject.put("evn", 1);
                            emitter.onNext(jsonObject);
                        } catch (Exception ex) {
                            jsonObject.put("evn", 0);
                            emitter.onNext(jsonObject);
                        }
                    } finally {
                        // The socket is closed whether or not the connect worked, and a failed
                        // close is only logged.
                        if (clientSocket != null) {
                            try {
                                clientSocket.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

}
