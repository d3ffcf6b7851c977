/*
 * Sends a batch of sessions to the backend as one network request. A lazily created singleton owns
 * a NetworkManager and a SessionStore. sendSessions maps the batch to JSON, builds a request from
 * it, hands the request to doRequestOnSameThread and forwards the outcome to the caller's
 * callbacks.
 */
package com.instabug.library.session;

import android.content.Context;

import com.instabug.library.internal.data.BaseDataSource;
import com.instabug.library.model.session.SessionMapper;
import com.instabug.library.model.session.SessionsBatchDTO;
import com.instabug.library.networkv2.NetworkManager;
import com.instabug.library.networkv2.RequestResponse;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.util.SessionStore;

public class SessionsUploader extends BaseDataSource {

    private static SessionsUploader instance;
    private final NetworkManager networkManager = new NetworkManager();
    private final SessionStore sessionStore;

    private SessionsUploader(Context context) {
        sessionStore = new SessionStore(context);
    }

    /**
     * The method is synchronized so that concurrent first calls create a single instance, and only
     * the context from the first call is kept, so contexts passed on later calls are ignored.
     */
    public synchronized static SessionsUploader getInstance(Context context) {
        if (instance == null) {
            instance = new SessionsUploader(context);
        }
        return instance;
    }


    public void sendSessions(SessionsBatchDTO sessionsBatchDTO, final Request.Callbacks callbacks) {
        Request request = SessionMapper.toRequest(SessionMapper.toJson(sessionsBatchDTO));
        networkManager.doRequestOnSameThread(1, request, new Request.Callbacks() {
            @Override
            public void onFailed(Object error) {
                // The untyped callbacks cast and delegate to the typed overloads, so an error that
                // is not a Throwable or a response that is not a RequestResponse throws
                // ClassCastException.
                onFailed((Throwable) error);
            }

            @Override
            public void onSucceeded(Object response) {
                onSucceeded((RequestResponse) response);
            }

            public void onFailed(Throwable error) {
                // The callbacks are not null-checked, so callers must pass a non-null instance or
                // completion throws NullPointerException.
                callbacks.onFailed(error);
            }

            public void onSucceeded(RequestResponse response) {
                callbacks.onSucceeded(response);
            }
        });

    }


}
