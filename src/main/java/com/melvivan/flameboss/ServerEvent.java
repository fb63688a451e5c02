/*
 * Carries the outcome of a server request to its listener, either a response with the call that
 * produced it or an unauthorized flag.
 */
package com.melvivan.flameboss;

import retrofit2.Call;

public class ServerEvent {
    private ServerResponse serverResponse;
    private Call<ServerResponse> call;
    private boolean unauthorized = false;

    public ServerEvent(ServerResponse serverResponse, Call<ServerResponse> call) {
        this.serverResponse = serverResponse;
        this.call = call;
    }

    /**
     * Built this way, the response and call stay null.
     */
    public ServerEvent(boolean unauthorized) {
        this.unauthorized = unauthorized;
    }

    public ServerResponse getServerResponse() {
        return serverResponse;
    }

    public Call<ServerResponse> getCall() {
        return call;
    }

    public boolean isUnauthorized() {
        return unauthorized;
    }
}
