/*
 * Gathers what a PDF signing call needs: the PDF content as a string, the password, reason and
 * location text, a placeholder string, where the signature shows (page choice, page number,
 * rectangle) and the certificate details. Fields are package-private with one getter and one
 * setter each, and only the placeholder has a default.
 */
package com.torvenor.offlinesign.http.request;

import com.torvenor.offlinesign.models.InitResponse;
import com.torvenor.offlinesign.models.RectCoordinates;
import com.torvenor.offlinesign.models.enums.SignDisplayOnPage;

public class SignPdfRequest {

    String password;

    String pdf;

    String reason;

    String location;

    String signaturePlaceHolder = "@Signatory";

    /**
     * Null until set; the enum offers FIRST, LAST, ALL and CUSTOM.
     */
    SignDisplayOnPage displayOnPage;

    /**
     * Boxed Integer, so an unset page number reads as null rather than 0.
     */
    Integer pageNo;

    /**
     * Rectangle given as four boxed corner values (llx, lly, urx, ury), each null until set.
     */
    RectCoordinates coordinates;

    InitResponse certificateDetails;

    public String getPassword() {
        return password;
    }

    public String getPdf() {
        return pdf;
    }

    public String getReason() {
        return reason;
    }

    public String getLocation() {
        return location;
    }

    public String getSignaturePlaceHolder() {
        return signaturePlaceHolder;
    }

    public SignDisplayOnPage getDisplayOnPage() {
        return displayOnPage;
    }

    public Integer getPageNo() {
        return pageNo;
    }

    public RectCoordinates getCoordinates() {
        return coordinates;
    }

    public InitResponse getCertificateDetails() {
        return certificateDetails;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setSignaturePlaceHolder(String signaturePlaceHolder) {
        this.signaturePlaceHolder = signaturePlaceHolder;
    }

    public void setDisplayOnPage(SignDisplayOnPage displayOnPage) {
        this.displayOnPage = displayOnPage;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public void setCoordinates(RectCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    public void setCertificateDetails(InitResponse certificateDetails) {
        this.certificateDetails = certificateDetails;
    }
}
