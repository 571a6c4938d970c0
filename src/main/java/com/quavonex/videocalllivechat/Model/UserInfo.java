/*
 * Holds a user's profile, filled and read through setters: identifiers, name, birth year, gender,
 * country, language, status and dates, plus flags for which images are needed. Most accessors
 * simply pass values through. The name getters filter the stored name through
 * Utils.parseProhibitedWords, getCountryCode uppercases on read, and getUserNameWithAppType adds
 * an app-type tag only when ArgoConstants.isArgoTeam accepts the current user's call number. The
 * static getDisplayCountryCode turns a country code into an English country name.
 */
package com.quavonex.videocalllivechat.Model;

import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Utils.Utils;

import java.util.Locale;

public class UserInfo {
    private String accountPauseStopDateGMT;
    private String userCallNumber;
    private String userName;
    private String birthYear;
    private String genderCode;
    private String countryCode;
    /**
     * Starts as the empty string, while the other string fields start null.
     */
    private String languageCode = "";
    /**
     * Kept as a String here, while LikeItModel and RecommendVideoInfo.User hold the like count as
     * an int.
     */
    private String likeItCount;
    private String timezone;
    private String userStatus;
    private String userType;
    private String userStatusModDateGMT;
    private String modDateGMT;
    private String email;
    private String reportCode;
    private String appType;
    /**
     * By default the thumbnail is wanted and the full profile image is not; the setters change
     * this per user.
     */
    private boolean needThumbImg = true;
    private boolean needProfileImg = false;
    private boolean phoneCertified = false;
    private boolean accountPause;

    public String getBirthYear() {
        return birthYear;
    }
    public void setBirthYear(String birthYear) {
        this.birthYear = birthYear;
    }
    public String getCountryCode() {
        // The field keeps its original casing; only the returned value is uppercased, and null
        // stays null. Uppercasing uses Locale.ROOT so the result does not depend on the device locale.
        if (countryCode != null) {
            return countryCode.toUpperCase(Locale.ROOT);
        }
        return null;
    }
    /**
     * Builds a Locale from the code alone and returns its English country name, so "US" gives
     * "United States". The code "A0" short-circuits to an empty string. A code Locale does not
     * recognise comes back as the code itself. A null code throws from the Locale constructor.
     */
    public static String getDisplayCountryCode(String countryCode) {
        if("A0".equals(countryCode))
            return "";
        Locale locale = new Locale("", countryCode);
        return locale.getDisplayCountry(Locale.US);
    }
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
    public String getLikeItCount() {
        return likeItCount;
    }
    public void setLikeItCount(String likeItCount) {
        this.likeItCount = likeItCount;
    }
    public String getGenderCode() {
        return genderCode;
    }
    public void setGenderCode(String genderCode) {
        this.genderCode = genderCode;
    }
    public String getModDateGMT() {
        return modDateGMT;
    }
    public void setModDateGMT(String modDateGMT) {
        this.modDateGMT = modDateGMT;
    }
    public String getUserCallNumber() {
        return userCallNumber;
    }
    public void setUserCallNumber(String userCallNumber) {
        this.userCallNumber = userCallNumber;
    }
    /**
     * Returns the filtered name, not the raw field. setUserName stores the raw value, and toString
     * prints it unfiltered.
     */
    public String getUserName() {
        return Utils.parseProhibitedWords(userName);
    }
    /**
     * Keeps at most the first three characters of the filtered name and marks a cut with an
     * asterisk: "abcdef" becomes "abc*". A name of three characters or fewer, such as "abc", is
     * returned unchanged.
     */
    public String getLimitedLengthUserName() {
        String originalUserName = getUserName();
        if(originalUserName.length() <= 3)
            return originalUserName;
        else
            return originalUserName.substring(0, 3) + "*";
    }

    /**
     * Starts from the filtered name and, when the check on ArgoConstants.MY_CALL_NUMBER passes,
     * appends a bracketed tag with at most the first two characters of appType. For example,
     * appType "xyz" gives "name [xy]", and a null or empty appType gives "name []". When the check
     * fails, only the filtered name is returned.
     */
    public String getUserNameWithAppType(){
        StringBuilder builder = new StringBuilder();
        builder.append(Utils.parseProhibitedWords(userName));
        if(ArgoConstants.isArgoTeam(ArgoConstants.MY_CALL_NUMBER)) {
            builder.append(" [");
            if(appType != null && appType.isEmpty() == false) {
                if(appType.length() > 2) {
                    builder.append(appType.substring(0, 2));
                } else {
                    builder.append(appType);
                }
            }
            builder.append("]");
        }
        return builder.toString();
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
    public String getUserStatus() {
        return userStatus;
    }
    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public boolean isPhoneCertified() {
        return phoneCertified;
    }

    public void setPhoneCertified(boolean phoneCertified) {
        this.phoneCertified = phoneCertified;
    }

    public boolean getAccountPause() {
        return accountPause;
    }

    public void setAccountPause(boolean accountPause) {
        this.accountPause = accountPause;
    }

    public String getReportCode() {
        return reportCode;
    }

    public void setReportCode(String code) {
        this.reportCode = code;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) { this.appType = appType; }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getUserStatusModDateGMT() {
        return userStatusModDateGMT;
    }

    public void setUserStatusModDateGMT(String userStatusModDateGMT) {
        this.userStatusModDateGMT = userStatusModDateGMT;
    }

    public String getAccountPauseStopDateGMT() {
        return accountPauseStopDateGMT;
    }

    public void setAccountPauseStopDateGMT(String accountPauseStopDateGMT) {
        this.accountPauseStopDateGMT = accountPauseStopDateGMT;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public boolean getNeedThumbImg() { return needThumbImg; }

    public void setNeedThumbImg(boolean needThumbImg) { this.needThumbImg = needThumbImg;}

    public boolean getNeedProfileImg() { return needProfileImg; }

    public void setNeedProfileImg(boolean needProfileImg) { this.needProfileImg = needProfileImg;}

    /**
     * Leaves out email, reportCode, appType, phoneCertified and accountPause. It prints userName
     * unfiltered and countryCode in its stored casing.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "accountPauseStopDateGMT='" + accountPauseStopDateGMT + '\'' +
                ", userCallNumber='" + userCallNumber + '\'' +
                ", userName='" + userName + '\'' +
                ", birthYear='" + birthYear + '\'' +
                ", genderCode='" + genderCode + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", languageCode='" + languageCode + '\'' +
                ", likeItCount='" + likeItCount + '\'' +
                ", timezone='" + timezone + '\'' +
                ", userStatus='" + userStatus + '\'' +
                ", userType='" + userType + '\'' +
                ", userStatusModDateGMT='" + userStatusModDateGMT + '\'' +
                ", modDateGMT='" + modDateGMT + '\'' +
                ", needThumbImg='" + needThumbImg + '\'' +
                ", needProfileImg='" + needProfileImg + '\'' +
                '}';
    }
}
