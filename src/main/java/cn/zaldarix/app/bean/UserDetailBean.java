/*
 * Holds the user's details as the server sends them, all as text, status codes included.
 * Comparisons must therefore be against strings such as "3", not numbers.
 */
package cn.zaldarix.app.bean;

/**
 * The user as the server describes it. userStatus: 1 incomplete, 2 under review, 3 approved,
 * 4 refused, 5 blacklisted; a picture status is 1 when approved, 2 when refused.
 */
public class UserDetailBean {
    public String name;
    public String gender;
    public String phoneNum;
    public String userStatus;
    public String idPic;
    public String idStatus;
    public String driverCardPic;
    public String driverStatus;
    public String otherPicType;
    public String otherPic;
    public String otherPicStatus;
    public String othersPicture;
    public String othersPictureStatus;
    public String othersPictureHandsHold;
    public String otherPicDesc;
    public String otherPicFist;
    public String otherPicFistContent;
    public String otherPicSecond;
    public String otherPicSecondContent;
}
