/*
 * Holds the inputs for a data-signing call: the data string, a password, the certificate details
 * as an InitResponse, and an external flag. Each field is read and written only through its paired
 * getter and setter.
 */
package com.torvenor.offlinesign.http.request;

import com.torvenor.offlinesign.models.InitResponse;

public class SignDataRequest{

    String data;

    String password;

    InitResponse certificateDetails;

    /**
     * Boxed Boolean that starts at false, so it reads false until set, and setIsExternal(null)
     * leaves it null.
     */
    Boolean isExternal = false;

    public String getData() {
        return data;
    }

    public String getPassword() {
        return password;
    }

    public InitResponse getCertificateDetails() {
        return certificateDetails;
    }

    public Boolean getIsExternal() {
        return isExternal;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCertificateDetails(InitResponse certificateDetails) {
        this.certificateDetails = certificateDetails;
    }

    public void setIsExternal(Boolean isExternal) {
        this.isExternal = isExternal;
    }

}
