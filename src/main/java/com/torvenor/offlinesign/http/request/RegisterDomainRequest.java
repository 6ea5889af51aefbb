/*
 * Carries one key string, set and read through a plain getter and setter.
 */
package com.torvenor.offlinesign.http.request;

public class RegisterDomainRequest {

    String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
