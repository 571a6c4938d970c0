/*
 * Holds one matching-history icon entry: the other user's call number, gender code, matching time,
 * and an image hash key that starts unset.
 */
package com.quavonex.videocalllivechat.Model;

public class HistoryIconItem {
    /**
     * The sentinel -1 means no image hash key has been set yet. The constant is private, so code
     * outside this class has to compare getImageHashKey() with -1 itself.
     */
    private static final int NO_HASH_KEY = -1;

    private String userCallNumber;
    private String genderCode;
    private String matchingTime;
    private int imageHashKey = NO_HASH_KEY;

    /**
     * The arguments come in the order call number, matching time, gender code, which differs from
     * the order the fields are declared. All three are Strings, so swapping two of them still
     * compiles.
     */
    public HistoryIconItem(String userCallNumber, String matchingTime, String genderCode) {
        this.userCallNumber = userCallNumber;
        this.matchingTime = matchingTime;
        this.genderCode = genderCode;
    }

    public String getUserCallNumber() {
        return userCallNumber;
    }

    public void setUserCallNumber(String userCallNumber) {
        this.userCallNumber = userCallNumber;
    }

    public int getImageHashKey() {
        return imageHashKey;
    }

    public void setImageHashKey(int imageHashKey) {
        this.imageHashKey = imageHashKey;
    }

    public String getMatchingTime() {
        return matchingTime;
    }

    public void setMatchingTime(String matchingTime) {
        this.matchingTime = matchingTime;
    }

    public String getGenderCode() {
        return genderCode;
    }

    public void setGenderCode(String genderCode) {
        this.genderCode = genderCode;
    }
}
