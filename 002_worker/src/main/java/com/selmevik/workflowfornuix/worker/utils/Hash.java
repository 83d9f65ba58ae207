/*
 * Wraps a digest byte array with content-based comparison, equality and hash code, and is
 * Serializable so it can be sent over RMI. The hash code is cached in a transient field, so after
 * deserialization it reads as zero and is rebuilt on the next call.
 */
package com.selmevik.workflowfornuix.worker.utils;

import java.io.Serializable;

import org.apache.commons.codec.binary.Hex;
import org.jetbrains.annotations.NotNull;

public class Hash implements Comparable, Serializable
{
    private byte[] data;
    private transient int code;
    
    public byte[] getBytes()
    {
        return data;
    }
        
    public int compareTo(@NotNull Object o)
    {
        if (o instanceof Hash)
        {
            byte[] odata = ((Hash) o).getBytes();
            
            // The same array, or both arrays null, count as equal; a null array sorts after any
            // non-null one.
            if (data == odata)
            {
                return 0;
            }
            
            if (data == null)
            {
                return 1;
            }
            if (odata == null)
            {
                return -1;
            }
    
            int length = data.length;
            // Arrays of equal length compare byte by byte as signed values. Otherwise a longer
            // other array gives 1: a 4-byte hash against a 16-byte one returns 1.
            if (odata.length == length)
            {
                for (int i = 0; i < length; i++)
                {
                    if (data[i] == odata[i])
                    {
                        continue;
                    }
                    if (data[i] > odata[i])
                    {
                        return 1;
                    }
                    return -1;
                }
                return 0;
            }
            else if (odata.length > length)
            {
                return 1;
            }
            else
            {
                return -1;
            }
        }
        // Any argument that is not a Hash, including null, compares as 1, so equals returns false
        // for it.
        return 1;
    }
    
    public boolean equals(@NotNull Object o)
    {
        return compareTo(o) == 0;
    }
    
    public int hashCode() {
        if (code == 0) {
            computeHashCode();
        }
        return code;
    }
    
    private void computeHashCode()
    {
        code = 0;
        if (data != null)
        {
            int hashCodeLength = Math.min(data.length, 4);
            for (int i = 0; i < hashCodeLength; i++)
            {
                // Packs up to the first four signed bytes big-endian, so {1,2,3,4} gives 16909060.
                // A result of zero is recomputed on every hashCode call.
                code = 256*code + data[i];
            }
        }
    }
    
    public Hash(byte[] data)
    {
        this.data = data;
        computeHashCode();
    }
    
    public String toString()
    {
        return "Hash " +
                    hashCode() + " " +
                    Hex.encodeHexString(data);
    }
}
