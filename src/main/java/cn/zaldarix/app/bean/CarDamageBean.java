/*
 * Holds the saved path of one evaluation photo; the picture adapter decodes the image from this
 * path.
 */
package cn.zaldarix.app.bean;

/** One photo of the car's condition taken for a trip evaluation. */
public class CarDamageBean {
    /** Absolute path of the saved picture. */
    public String picPath;

    public CarDamageBean(String picPath) {
        this.picPath = picPath;
    }
}
