/*
 * Derives deduplication keys for an item: an MD5 of its e-mail Message-ID, its raw MAPI search key
 * and its stored MD5 content digest. getHashes(WorkerItem) picks among these by the Configuration
 * flags and returns them in that order. getHashes(Item) always tries the Message-ID and the MD5.
 * Each key is wrapped in a Hash, and Worker sends the list to the deduplicator.
 */
package com.selmevik.workflowfornuix.worker.utils;

import com.selmevik.workflowfornuix.worker.Configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import nuix.DigestCollection;
import nuix.Item;
import nuix.SourceItem;
import nuix.WorkerItem;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Hasher {
    private static final Logger LOGGER = LogManager.getLogger(Hasher.class);
    private static final boolean DEBUG = false;
    /**
     * Probed in array order; the first name present supplies the Message-ID.
     */
    private static final String[] messageIdPropertyNames = { "Message-ID", "Message-Id", "Mapi-Smtp-Message-Id", "X-Message-ID", "X-Mapi-Smtp-Message-Id", "Mapi-X-Message-Id", "Mapi-X-Smtp-Message-Id" };
    private static final String[] mapiSearchKeyPropertyNames = { "Mapi-Search-Key", "X-Mapi-Search-Key"}; // for Outlook e-mail
    private static final String OUTLOOK_FOLDER_MIMETYPE = "application/vnd.ms-outlook-folder";
    private static final String RECOVERABLE_ITEMS_NAME = "Recoverable Items";
    Configuration configuration;
    
    public Hasher(Configuration configuration) { this.configuration = configuration; }
    
    private byte[] getMessageIdDigest(SourceItem sourceItem) {
        // Only kind email yields a digest. None is made for items whose Outlook-folder parent is
        // named Recoverable Items, or whose Outlook-folder grandparent has that name when the
        // parent is also an Outlook folder.
        if (sourceItem.getKind().toString().equals("email")) {
            SourceItem parent = (SourceItem) sourceItem.getParent();
            if (parent != null && OUTLOOK_FOLDER_MIMETYPE.equals(parent.getType().toString())) {
                if (RECOVERABLE_ITEMS_NAME.equals(parent.getName())) { // item in "Recoverable Items" - it is a duplicate
                    return null;
                }
                SourceItem grandParent = (SourceItem) parent.getParent();
                if (grandParent != null && OUTLOOK_FOLDER_MIMETYPE.equals(grandParent.getType().toString())) {
                    if (RECOVERABLE_ITEMS_NAME.equals(grandParent.getName())) { // grandparent is "Recoverable Items" - it is a duplicate
                        return null;
                    }
                }
            }
            Map<String, Object> properties = sourceItem.getProperties();
            for (String messageIdPropertyName : messageIdPropertyNames) {
                if (properties.containsKey(messageIdPropertyName)) {
                String messageId = properties.get(messageIdPropertyName).toString();
                // DigestUtils.md5 on a String hashes its UTF-8 bytes, giving a 16-byte digest
                // whatever the length of the ID.
                return DigestUtils.md5(messageId);
                }
            }
        }
        return null;
    }
    
    private byte[] getMapiSearchKeyDigest(SourceItem sourceItem) {
        // Uses the same e-mail and Recoverable Items rules as getMessageIdDigest, but returns the
        // first search key found as raw bytes, not hashed. A value that is not a byte array throws
        // ClassCastException, and getHashes swallows it.
        if (sourceItem.getKind().toString().equals("email")) {
            SourceItem parent = (SourceItem) sourceItem.getParent();
            if (parent != null && OUTLOOK_FOLDER_MIMETYPE.equals(parent.getType().toString())) {
                if (RECOVERABLE_ITEMS_NAME.equals(parent.getName())) { // item in "Recoverable Items" - it is a duplicate
                    return null;
                }
                SourceItem grandParent = (SourceItem) parent.getParent();
                if (grandParent != null && OUTLOOK_FOLDER_MIMETYPE.equals(grandParent.getType().toString())) {
                    if (RECOVERABLE_ITEMS_NAME.equals(grandParent.getName())) { // grandparent is "Recoverable Items" - it is a duplicate
                        return null;
                    }
                }
            }
            Map<String, Object> properties = sourceItem.getProperties();
            for (String mapiSearchKeyPropertyName : mapiSearchKeyPropertyNames) {
                if (properties.containsKey(mapiSearchKeyPropertyName)) {
                return (byte[]) properties.get(mapiSearchKeyPropertyName);
                }
            }
        }
        return null;
    }
    
    private byte[] getStoredMd5Digest(Item item) {
        DigestCollection digests = item.getDigests();
        if (digests != null) {
            String md5DigestString = digests.getMd5();
            // A missing or empty digest gives null; otherwise the hex is parsed, so "0aff" becomes
            // {0x0A, (byte)0xFF}.
            if (md5DigestString != null && md5DigestString.length() > 0) {
                return toByteArray(md5DigestString);
            }
        }
        return null;
    }
    
    /**
     * Same as the Item overload, but reads the digests of the worker item being loaded.
     */
    private byte[] getStoredMd5Digest(WorkerItem workerItem) {
        DigestCollection digests = workerItem.getDigests();
        if (digests != null) {
            String md5DigestString = digests.getMd5();
            if (md5DigestString != null && md5DigestString.length() > 0) {
                return toByteArray(md5DigestString);
            }
        }
        return null;
    }

    /**
     * printHexBinary emits uppercase, so a round trip through toByteArray keeps the bytes but not
     * the original letter case.
     */
    public static String toHexString(byte[] array) { return DatatypeConverter.printHexBinary(array); }
    
    /**
     * parseHexBinary needs an even-length hex string and throws IllegalArgumentException
     * otherwise.
     */
    public static byte[] toByteArray(String s) { return DatatypeConverter.parseHexBinary(s); }
    
    public List<Hash> getHashes(WorkerItem workerItem)
    {
        List<Hash> hashes = new ArrayList<>();
        
        SourceItem sourceItem = workerItem.getSourceItem();
        // Items whose properties contain FailureDetail get neither e-mail key but can still be
        // matched by MD5.
        if (!sourceItem.getProperties().containsKey("FailureDetail"))
        {
            if (configuration.deduplicationMethodEmailMessageId)
            {
                // Each method has its own empty catch, so a failure in one still lets the later
                // keys be added.
                try
                {
                    byte digest[] = getMessageIdDigest(sourceItem);
                    if (digest != null)
                    {
                        hashes.add(new Hash(digest));
                    }
                } catch (Exception e) {}
            }
            if (configuration.deduplicationMethodEmailMapiSearchKey)
            {
                try
                {
                    byte digest[] = getMapiSearchKeyDigest(sourceItem);
                    if (digest != null)
                    {
                        hashes.add(new Hash(digest));
                    }
                } catch (Exception e) {}
            }
        }
        // The list holds zero to three hashes, and Worker skips the deduplicator call when it is
        // empty.
        if (configuration.deduplicationMethodMD5)
        {
            try
            {
                byte digest[] = getStoredMd5Digest(workerItem);
                if (digest != null)
                {
                    hashes.add(new Hash(digest));
                }
            } catch (Exception e) {}
        }
        
        return hashes;
    }
    /**
     * Ignores the Configuration flags and the FailureDetail check. Only IOException is caught, so
     * other exceptions from the digest helpers reach the caller.
     */
    public List<Hash> getHashes(Item item)
    {
        List<Hash> hashes = new ArrayList<>();
        try {
            byte digest[] = getMessageIdDigest(item.getSourceItem());
            if (digest != null) { hashes.add(new Hash(digest)); }
        } catch (IOException e) { e.printStackTrace(); }
        byte digest[] = getStoredMd5Digest(item);
        if (digest != null) { hashes.add(new Hash(digest)); }
        return hashes;
    }
}
