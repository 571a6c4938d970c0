/*
 * Records one token use: where it was used, the amount used, the resulting balance, and the use
 * and expiry times as strings. The constructor sets all five values together, and the setters can
 * change them one at a time afterwards.
 */
package com.quavonex.videocalllivechat.Model;

public class TokenContent {
    private String expiryDateGMT;
    private String whereUseCode;
    private int useValue;
    private int tokenBalances;
    private String useDateGMT;

    /**
     * The arguments come in the order whereUseCode, useValue, tokenBalances, useDateGMT,
     * expiryDateGMT. The two ints share a type, and so do the two date strings, so a swap between
     * them still compiles and only shows up in the data. Dates are kept as plain strings, with no
     * parsing or time-zone conversion here.
     */
    public TokenContent(String whereUseCode, int useValue, int tokenBalances, String useDateGMT,String expiryDateGMT) {
        this.whereUseCode = whereUseCode;
        this.useValue = useValue;
        this.tokenBalances = tokenBalances;
        this.useDateGMT = useDateGMT;
        this.expiryDateGMT = expiryDateGMT;
    }

    public String getUseDateGMT() {
        return useDateGMT;
    }

    public void setUseDateGMT(String useDateGMT) {
        this.useDateGMT = useDateGMT;
    }

    public int getUseValue() {
        return useValue;
    }

    public void setUseValue(int useValue) {
        this.useValue = useValue;
    }

    public String getWhereUseCode() {
        return whereUseCode;
    }

    public void setWhereUseCode(String whereUseCode) {
        this.whereUseCode = whereUseCode;
    }

    public String getExpiryDateGMT() {
        return expiryDateGMT;
    }

    public void setExpiryDateGMT(String expiryDateGMT) {
        this.expiryDateGMT = expiryDateGMT;
    }

    public int getTokenBalances() {
        return tokenBalances;
    }

    public void setTokenBalances(int tokenBalances) {
        this.tokenBalances = tokenBalances;
    }

    @Override
    public String toString() {
        return "TokenContent{" +
                "expiryDateGMT='" + expiryDateGMT + '\'' +
                ", whereUseCode='" + whereUseCode + '\'' +
                ", useValue=" + useValue +
                ", tokenBalances=" + tokenBalances +
                ", useDateGMT='" + useDateGMT + '\'' +
                '}';
    }
}
