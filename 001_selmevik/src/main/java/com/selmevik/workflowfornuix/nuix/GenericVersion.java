/*
 * Orders version strings by their dot-separated numeric parts and falls back to text comparison
 * when the numbers are equal.
 */
package com.selmevik.workflowfornuix.nuix;

import java.util.stream.Stream;

public class GenericVersion implements Comparable<GenericVersion> {

    private String versionText;
    private int[] arr = new int[0];

    public String getVersionText() {
        return versionText;
    }

    @Override
    public String toString() {
        return versionText;
    }

    @Override
    public int compareTo(GenericVersion other) {
        // Walks both arrays in step, and a shorter array that matches as a prefix sorts first, so
        // 1.2 comes before 1.2.3. Comparing 1.02 with 1.2 ties on the numbers and falls through to
        // text order.
        for (int i = 0; arr.length != i || other.arr.length != i; i++) {
            if (arr.length == i) {
                return -1;
            }
            if (other.arr.length == i) {
                return 1;
            }
            int result = Integer.compare(arr[i], other.arr[i]);
            if (result != 0) {
                return result;
            }
        }
        return versionText.compareTo(other.versionText);
    }

    public GenericVersion(String versionStr) {
        this.versionText = versionStr;
        
        try {
            this.arr = Stream.of(versionStr.split("\\.")).mapToInt(Integer::parseInt).toArray();
        } catch(NumberFormatException e) {
            this.arr = new int[1];
            this.arr[0] = Integer.MAX_VALUE;
        }
        

    }
}
