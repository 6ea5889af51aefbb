/*
 * Returns the outcome of a hash-signing call: a boxed error count and a PKCS#7 result as a string,
 * both null until set.
 */
package com.torvenor.offlinesign.http.response;

public class SignHashResponse {
    Integer errorsOccured;
    String pkcs7Response;

    public Integer getErrorsOccured() {
        return errorsOccured;
    }

    public String getPkcs7Response() {
        return pkcs7Response;
    }

    public void setErrorsOccured(Integer errorsOccured) {
        this.errorsOccured = errorsOccured;
    }

    public void setPkcs7Response(String pkcs7Response) {
        this.pkcs7Response = pkcs7Response;
    }

}
