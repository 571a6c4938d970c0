/*
 * Holds the outcome of an operation on tokens and hearts: where it was used, the tokens spent, the
 * token and heart balances, a result string, and the use and expiry times. There is only the
 * implicit constructor, so the strings start null and the ints start at 0 until the setters fill
 * them.
 */
package com.quavonex.videocalllivechat.Model;

public class TokenHeartContent {

    private String whereUseCode;
    private int tokenUseValue;
    private int tokenBalances;
    private int heartBalances;
    /**
     * The result is free text; this class neither checks nor interprets it.
     */
    private String result;
    private String useDateGMT;

    private String expiryDateGMT;

    public String getWhereUseCode() {
        return whereUseCode;
    }

    public void setWhereUseCode(String whereUseCode) {
        this.whereUseCode = whereUseCode;
    }

    public int getTokenUseValue() {
        return tokenUseValue;
    }

    public void setTokenUseValue(int tokenUseValue) {
        this.tokenUseValue = tokenUseValue;
    }

    public int getTokenBalances() {
        return tokenBalances;
    }

    public void setTokenBalances(int tokenBalances) {
        this.tokenBalances = tokenBalances;
    }

    public int getHeartBalances() {
        return heartBalances;
    }

    /**
     * This is the only setter for heartBalances, and it pairs with getHeartBalances above.
     */
    public void setHeartalances(int heartBalances) {
        this.heartBalances = heartBalances;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getUseDateGMT() {
        return useDateGMT;
    }

    public void setUseDateGMT(String useDateGMT) {
        this.useDateGMT = useDateGMT;
    }

    public String getExpiryDateGMT() {
        return expiryDateGMT;
    }

    public void setExpiryDateGMT(String expiryDateGMT) {
        this.expiryDateGMT = expiryDateGMT;
    }

    @Override
    public String toString() {
        return "TokenContent{" +
                "whereUseCode=" + whereUseCode +
                ", tokenUseValue=" + tokenUseValue +
                ", tokenBalances=" + tokenBalances +
                ", heartBalances=" + heartBalances +
                ", result=" + result +
                ", useDateGMT='" + useDateGMT +
                ", expiryDateGMT=" + expiryDateGMT +
                '}';
    }
}
