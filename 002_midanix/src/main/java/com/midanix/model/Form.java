/*
 * Holds one form's name, id and the row counts and sizes of its T, S, H and B tables, plus a row
 * count for its per-field B tables. Each value is kept as an int and also given out as a
 * US-formatted StringProperty, built new on every get, so a returned property does not follow
 * later changes. The T, S and H setters replace their value. The B and BC setters add to it, so
 * DBCommands can sum the B table and each B<id>C<fieldId> table into one total.
 */
package com.midanix.model;

import java.text.NumberFormat;
import java.util.Locale;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Form {

    // Attributes
    private StringProperty name;
    private int id;
    private int tCount = 0;
    private int tSize = 0;
    private int sCount = 0;
    private int sSize = 0;
    private int hCount = 0;
    private int hSize = 0;
    private int bCount = 0;
    private int bSize = 0;
    /**
     * Row count summed over the per-field B<id>C<fieldId> tables; only ever added to, never reset.
     */
    private int bcCount = 0;

    /**
     * @param name
     * @param id
     */
    public Form(String name, int id) {
        this.name = new SimpleStringProperty(name);
        this.id = id;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public StringProperty getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        // Replaces the property object rather than setting its value, so a property already
        // returned by getName keeps the old name.
        this.name = new SimpleStringProperty(name);
    }

    /**
     * @return the totalSize
     */
    public StringProperty getTotalSize() {
        // Counts T, H and B sizes but not S size. Example: tSize 10, hSize 2 and bSize 1500 give
        // "1,512".
        return formatInt(tSize + hSize + bSize);
    }

    public int getTCountInt() {
        return tCount;
    }

    public int getTSizeInt() {
        return tSize;
    }

    public int getSCountInt() {
        return sCount;
    }

    public int getSSizeInt() {
        return sSize;
    }

    public int getHCountInt() {
        return hCount;
    }

    public int getHSizeInt() {
        return hSize;
    }

    public int getBCountInt() {
        return bCount;
    }

    public int getBSizeInt() {
        return bSize;
    }

    public int getBCCountInt() {
        return bcCount;
    }

    public StringProperty getTCount() {
        return formatInt(tCount);
    }

    public void setTCount(int tCount) {
        this.tCount = tCount;
    }

    public StringProperty getTSize() {
        return formatInt(tSize);
    }

    public void setTSize(int tSize) {
        this.tSize = tSize;
    }

    public StringProperty getSCount() {
        return formatInt(sCount);
    }

    public void setSCount(int sCount) {
        this.sCount = sCount;
    }

    public StringProperty getSSize() {
        return formatInt(sSize);
    }

    public void setSSize(int sSize) {
        this.sSize = sSize;
    }

    public StringProperty getHCount() {
        return formatInt(hCount);
    }

    public void setHCount(int hCount) {
        this.hCount = hCount;
    }

    public StringProperty getHSize() {
        return formatInt(hSize);
    }

    public void setHSize(int hSize) {
        this.hSize = hSize;
    }

    public StringProperty getBCount() {
        return formatInt(bCount);
    }

    /**
     * Adds rather than replaces: setBCount(5) called twice leaves bCount at 10.
     */
    public void setBCount(int bCount) {
        this.bCount += bCount;
    }

    public StringProperty getBSize() {
        return formatInt(bSize);
    }

    public void setBSize(int bSize) {
        this.bSize += bSize;
    }

    public StringProperty getBCCount() {
        return formatInt(bcCount);
    }

    public void setBCCount(int bcCount) {
        this.bcCount += bcCount;
    }

    /**
     * The US locale groups thousands with commas whatever the system locale is, so 1234567 becomes
     * "1,234,567".
     */
    public static StringProperty formatInt(Integer i) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
        return new SimpleStringProperty(numberFormat.format(i));
    }
}
