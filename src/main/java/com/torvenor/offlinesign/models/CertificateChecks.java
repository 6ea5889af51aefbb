/*
 * Holds certificate check settings: an organisation name and a signer name, plus four flags
 * (checkOrg, checkClass2, checkClass3, cheakCa). The fields are public, so they can be read or
 * changed directly as well as through the getters and setters.
 */
package com.torvenor.offlinesign.models;

public class CertificateChecks {


    public String getOrgName() {
        return orgName;
    }

    public String getSignerName() {
        return signerName;
    }

    public boolean isCheckOrg() {
        return checkOrg;
    }

    public boolean isCheckClass2() {
        return checkClass2;
    }

    public boolean isCheckClass3() {
        return checkClass3;
    }

    public boolean isCheakCa() {
        return cheakCa;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setSignerName(String signerName) {
        this.signerName = signerName;
    }

    public void setCheckOrg(boolean checkOrg) {
        this.checkOrg = checkOrg;
    }

    public void setCheckClass2(boolean checkClass2) {
        this.checkClass2 = checkClass2;
    }

    public void setCheckClass3(boolean checkClass3) {
        this.checkClass3 = checkClass3;
    }

    public void setCheakCa(boolean cheakCa) {
        this.cheakCa = cheakCa;
    }

    /**
     * Both names start as empty strings, so a fresh instance never yields null from these getters
     * until a setter passes null.
     */
    public String orgName = "";
    public String signerName = "";
    /**
     * The four flags are primitive booleans, so each reads false until it is set.
     */
    public boolean checkOrg ;
    public boolean checkClass2 ;
    public boolean checkClass3 ;
    public boolean cheakCa;
}
