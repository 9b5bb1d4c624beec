/*
 * Holds one database table's name, row count and reserved size as read by the size queries in
 * DBCommands, which copies them into the matching Form.
 */
package com.midanix.model;

public class Row {
    private String name;
    private int rows;
    private int reserved;

    /**
     * @param name
     * @param rows
     * @param reserved
     */
    public Row(String name, int rows, int reserved) {
        this.name = name;
        this.rows = rows;
        this.reserved = reserved;
    }

    public String getName() {
        return name;
    }

    public int getRows() {
        return rows;
    }

    public int getReserved() {
        return reserved;
    }
}
