/*
 * Base class that callers extend to receive the outcome of one APIRequest on this handler's own
 * thread. APIRequestManager calls sendAPIResponse(), which stores the request and response and
 * posts an empty Message. handleMessage() then passes the response to handleAPIResponse() or
 * handleError(). When the API reports the disconnected status, it instead logs the user in again
 * and resends the request. It stops the request's loader unless the request is background.
 */
package com.lanvavel.slidybook.tools.api;

import android.os.Handler;
import android.os.Message;

import com.lanvavel.slidybook.model.User;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.loader.Loader;

public abstract class APIResponseHandler extends Handler {

    private APIRequest request;
    private Object response;
    private boolean background;

    public APIResponseHandler() {

    }

    /**
     * Subclasses return true to send every APIResponse through the error branch, successful ones
     * included.
     */
    protected boolean needError() {
        return false;
    }

    /**
     * Called from processHandler; the fields keep these values until handleMessage() reads them on
     * this handler's thread.
     */
    public void sendAPIResponse(APIRequest request, Object response) {
        this.request = request;
        this.response = response;
        sendEmptyMessage(0);
    }

    public abstract void handleError(APIResponse apiResponse);
    public abstract void handleAPIResponse(APIResponse apiResponse);

    @Override
    public void handleMessage(Message message) {

        // A null response goes straight to handleAPIResponse(null) and leaves the loader running.
        if (response == null) {
            handleAPIResponse(null);
        } else {

            if (response instanceof APIResponse) {

                APIResponse apiResponse = (APIResponse) this.response;

                if (needError() || apiResponse.isError()) {

                    // User is not connected anymore.
                    if (apiResponse.getStatusCode() == APIResponse.API_RESPONSE_USER_DISCONNECTED) {

                        // Dereference user.
                        App.setUser(null);

                        // Force login and retry.
                        User.forceLogin(new User.OnLoginUser() {
                            @Override
                            public void onSuccess() {
                                // After a successful login the same request is queued again with
                                // this handler, so the subclass sees the retried result.
                                APIRequestManager.send(request, APIResponseHandler.this);
                            }

                            @Override
                            public void onFail(APIResponse error) {

                            }

                        });

                    } else {
                        this.handleError((APIResponse) response);
                    }
                } else {
                    this.handleAPIResponse((APIResponse) this.response);
                }
            }

            // Stop loader (if the request is non-background).
            if (!isBackground()) {
                Loader.getInstance().stop(this.request.getIdentifier());
            }
        }
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }
}
