/*
 * Callback contract that receives produced output one line at a time.
 */
package com.selmevik.utils.general;

public interface OutputListener {

    public void lineOutputted(String line);

}
