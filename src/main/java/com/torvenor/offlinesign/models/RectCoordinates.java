/*
 * Describes a rectangle by four boxed integers, llx, lly, urx and ury, each null until set, so
 * callers must allow for null before unboxing them.
 */
package com.torvenor.offlinesign.models;

public class RectCoordinates {

    Integer llx;

    Integer lly;

    Integer urx;

    Integer ury;

    public Integer getLlx() {
        return llx;
    }

    public Integer getLly() {
        return lly;
    }

    public Integer getUrx() {
        return urx;
    }

    public Integer getUry() {
        return ury;
    }

    public void setLlx(Integer llx) {
        this.llx = llx;
    }

    public void setLly(Integer lly) {
        this.lly = lly;
    }

    public void setUrx(Integer urx) {
        this.urx = urx;
    }

    public void setUry(Integer ury) {
        this.ury = ury;
    }
}
