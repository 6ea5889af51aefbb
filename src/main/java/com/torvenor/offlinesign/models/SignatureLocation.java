/*
 * Pairs a rectangle with a page number.
 */
package com.torvenor.offlinesign.models;

public class SignatureLocation {

    RectCoordinates rectCoordinates;

    /**
     * Primitive int, so an unset page number reads as 0, not null, unlike the boxed pageNo in
     * SignPdfRequest.
     */
    int pageNo;

    public RectCoordinates getRectCoordinates() {
        return rectCoordinates;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setRectCoordinates(RectCoordinates rectCoordinates) {
        this.rectCoordinates = rectCoordinates;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }
}
