/*
 * Builds a nested JSON schedule with offsets of -300 and 240 and prints it. channel_path is the
 * four-letter string "null", not a JSON null.
 */
package com.midanix.testing;

import org.json.JSONObject;

public class JSONTest {

    public static void main(String[] args) {
        JSONObject offset = new JSONObject();
        offset.put("source", "show");
        offset.put("start", -300);
        offset.put("end", 240);
        JSONObject schedule = new JSONObject();
        schedule.put("rule", "new");
        schedule.put("channel_path", "null");
        schedule.put("offsets", offset);
        JSONObject root = new JSONObject();
        root.put("schedule", schedule);
        System.out.println(root.toString());
    }

}
