/*
 * Sorts device status code strings: isFull and isBadSpcae match exactly the codes that
 * StorageModelHelper maps to full and unusual.
 */
package com.tortetec.model;

public class MemorySatusHelper {

    public static boolean isFull(String status) {
        return "3".equals(status) || "3029".equals(status);
    }

    public static boolean isBadSpcae(String status) {
        // A null status throws NullPointerException here, while isFull returns false.
        switch (status) {
            case "3025":
            case "3024":
            case "3026":
            case "3027":
                return true;
        }
        return false;
    }
}
