/*
 * Returns the outcome of a PDF signing call: a boxed error count and the resulting PDF as a
 * string, both null until set.
 */
package com.torvenor.offlinesign.http.response;

public class SignPdfResponse {
    Integer errorsOccured;
    String pdf;

    public Integer getErrorsOccured() {
        return errorsOccured;
    }

    public String getPdf() {
        return pdf;
    }

    public void setErrorsOccured(Integer errorsOccured) {
        this.errorsOccured = errorsOccured;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }
}
