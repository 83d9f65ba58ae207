/*
 * Hash subclass that adds no state, so equality and ordering with plain Hash values are unchanged.
 */
package com.selmevik.workflowfornuix.worker.utils;

public class Md5Hash extends Hash
{
    public Md5Hash(byte[] data) { super(data); }
    public String toString() { return super.toString(); }
}
