/*
 * Sortable sport entry holding an index, a display flag, a type code and an image id, each exposed
 * through a getter and setter.
 */
package com.lanvofen.android.ferace.entity;

public class SportSortBean {
    private int specialIndex;
    /**
     * Defaults to true, so the no-argument constructor yields a shown entry, while the
     * four-argument constructor sets the flag explicitly.
     */
    private boolean isDisp = true;
    private int type;
    private int imgId;

    public SportSortBean() {
    }

    /**
     * Arguments map in order to specialIndex, isDisp, type and imgId.
     */
    public SportSortBean(int specialIndex, boolean isDisp, int type, int imgId) {
        this.specialIndex = specialIndex;
        this.isDisp = isDisp;
        this.type = type;
        this.imgId = imgId;
    }


    public int getSpecialIndex() {
        return specialIndex;
    }

    public void setSpecialIndex(int specialIndex) {
        this.specialIndex = specialIndex;
    }

    public boolean isDisp() {
        return isDisp;
    }

    public void setDisp(boolean disp) {
        isDisp = disp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getImgId() {
        return imgId;
    }

    public void setImgId(int imgId) {
        this.imgId = imgId;
    }

    /**
     * specialIndex and type are wrapped in single quotes although they are ints, e.g.
     * specialIndex='2'.
     */
    @Override
    public String toString() {
        return "SportSortBean{" +
                "specialIndex='" + specialIndex + '\'' +
                ", isDisp=" + isDisp +
                ", type='" + type + '\'' +
                ", imgId=" + imgId +
                '}';
    }
}
