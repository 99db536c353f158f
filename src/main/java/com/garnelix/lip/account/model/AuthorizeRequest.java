/*
 * Holds the inputs of an authorization request: a provider, product name and serial number fixed
 * at construction, plus a code challenge and challenge method added afterwards. The string
 * constants are the keys under which these values travel as intent extras, so the sender and the
 * reading activity must use the same names.
 */
package com.garnelix.lip.account.model;

public class AuthorizeRequest {


    public static final String PROVIDER = "provider";
    public static final String PROD_NAME = "prodName";
    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String CODE_CHALLANGE = "codeChallange";
    public static final String CHALLANGE_METHOD = "challangeMethod";

    private String provider;
    private String prodName;
    private String serialNumber;

    private String challangeCode;
    private String challangeMethod;

    /**
     * The challenge fields stay null until setChallangeIno is called.
     */
    public AuthorizeRequest(String provider, String prodName, String serialNumber) {
        this.provider = provider;
        this.prodName = prodName;
        this.serialNumber = serialNumber;
    }

    public void setChallangeIno(String challangeCode, String challangeMethod){
        this.challangeCode = challangeCode;
        this.challangeMethod = challangeMethod;
    }

    public String getProvider() {
        return provider;
    }

    public String getProdName() {
        return prodName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getChallangeCode() {
        return challangeCode;
    }

    public String getChallangeMethod() {
        return challangeMethod;
    }
}
