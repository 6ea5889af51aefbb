/*
 * Body carrying only a success flag, fixed when the object is built.
 */
package com.torvenor.offlinesign.http.response;

public class GenericSuccessResponse {
    boolean status;

    public GenericSuccessResponse(boolean status) {
        this.status = status;
    }
}
