/*
 * Carries an error message together with the Retrofit Call for a ServerResponse; the constructor
 * fixes both values, and the getters only read them back.
 */
package com.melvivan.flameboss;

import retrofit2.Call;

public class ErrorEvent {
    private String errorMessage;
    private Call<ServerResponse> call;

    public ErrorEvent(String errorMessage, Call<ServerResponse> call) {
        super();
        this.errorMessage = errorMessage;
        this.call = call;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Call<ServerResponse> getCall() {
        return call;
    }
}
