/*
 * Holds the product data of a downloadable item: name, owner, image, sell type, sell window,
 * duration, identifier, type, file name, preview bytes and the time it was downloaded. The class
 * is Serializable so it can be stored or passed whole. Each setter writes the same field its
 * getter reads, whatever its parameter is called. toString gives a newline-separated dump of the
 * text fields.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.custom;

import java.io.Serializable;

public class CategoryFileObject implements Serializable {
    /**
     * A fixed serialVersionUID keeps existing serialized instances readable; changing it makes
     * Java reject them on deserialization.
     */
    private static final long serialVersionUID = -4882938349732241836L;
    /**
     * Stays 0 until setDownloadedTime is called.
     */
    private long mDownloadedTime = 0;

    private String product_name;
    private String owner;
    private String image;

    private String sell_type;
    private String sell_from;
    private String sell_to;
    private String duration;
    private String product_identifier;
    private String product_type;
    private String fileName;
    private byte[] previewByte;

    public void setDownloadedTime(long time) {
        this.mDownloadedTime = time;
    }

    public long getDownloadedTime() {
        return this.mDownloadedTime;
    }

    public String getProductName() {
        return product_name;
    }

    public void setProductName(String url) {
        this.product_name = url;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSellType() {
        return sell_type;
    }

    public void setSellType(String id) {
        this.sell_type = id;
    }

    public String getSellFrom() {
        return sell_from;
    }

    public void setSellFrom(String description) {
        this.sell_from = description;
    }

    public String getSellTo() {
        return sell_to;
    }

    public void setSellTo(String productUrl) {
        this.sell_to = productUrl;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String startDate) {
        this.duration = startDate;
    }

    public String getProductIdentifier() {
        return product_identifier;
    }

    public void setProductIdentifier(String product_identifier) {
        this.product_identifier = product_identifier;
    }

    public String getProductType() {
        return product_type;
    }

    public void setProductType(String product_id) {
        this.product_type = product_id;
    }


    public String getFileName() {
        return fileName;
    }

    public void setFileName(String thumbnailUrl) {
        this.fileName = thumbnailUrl;
    }

    public byte[] getPreviewByte() {
        return previewByte;
    }

    /**
     * Stores the caller's array reference, so later changes to that array show through
     * getPreviewByte.
     */
    public void setPreviewByte(byte[] previewByte) {
        this.previewByte = previewByte;
    }

    /**
     * Appends the text fields in a fixed order, each followed by a newline, and prints a null
     * field as "null". It leaves out previewByte and mDownloadedTime.
     */
    @Override
    public String toString() {
        return new StringBuffer().append(product_name).append("\n")
                .append(owner).append("\n")
                .append(image).append("\n").append(sell_type).append("\n")
                .append(sell_from).append("\n").append(sell_to)
                .append("\n").append(duration).append("\n")
                .append(product_identifier).append("\n")
                .append(product_type).append("\n").append(fileName).append("\n").toString();
    }

}
