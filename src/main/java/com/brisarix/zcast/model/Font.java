/*
 * Describes a font file, with flags for whether it is selected and whether it is the default, and
 * derives a display name from the file name.
 */
package com.brisarix.zcast.model;

public class Font {

    private String fileName;
    private boolean isSelected;
    private boolean isDefault;

    public Font(String fileName, boolean isDefault) {
        this.fileName = fileName;
        this.isDefault = isDefault;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Keeps the part before the last hyphen, so "Roboto-Regular.ttf" gives "Roboto". With no
     * hyphen, substring(0, -1) throws and the whole file name is returned instead.
     */
    public String getName() {
        String name;
        try {
            name = fileName.substring(0, fileName.lastIndexOf('-'));
        } catch (Exception e) {
            name = fileName;
        }
        return name;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }
}
