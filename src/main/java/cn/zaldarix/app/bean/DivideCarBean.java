/*
 * Carries one car as parsed from the server's JSON. Every field, numbers included, is kept as the
 * text the server sent.
 */
package cn.zaldarix.app.bean;

/** One car of the car list, as the server describes it. */
public class DivideCarBean {
    public String carPic;
    public String carName;
    public String companyName;
    public String stationName;
    /**
     * Read together with priceType to know the unit of the price.
     */
    public String price;
    /** "0" per hour (or minute), "1" per day. */
    public String priceType;
    public String regionalId;
    /** "1" automatic, "0" manual. */
    public String transmission;
    /** "0" fuel, "1" electric. */
    public String power;
    public String mileLeft;
    public String fuelPercentage;
    public String electricVolume;
    public String electricPercent;
    public String distance;
    public String license;
}
