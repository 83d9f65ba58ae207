/*
 * Checks which hashes Hasher gives a worker item for deduplication, with Proxy objects standing in
 * for the Nuix item types. Each proxy answers a method from a map keyed by method name, so
 * unanswered methods give null. With all three methods on, an email yields the MD5 of its
 * Message-ID, then its raw MAPI search key, then the item MD5. An email under Recoverable Items or
 * carrying FailureDetail gets only the item MD5. A document with MD5 off gets no hash at all.
 */
package com.selmevik.workflowfornuix.worker.utils;

import static org.junit.Assert.assertEquals;

import com.selmevik.workflowfornuix.worker.Configuration;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nuix.DigestCollection;
import nuix.ItemKind;
import nuix.ItemType;
import nuix.SourceItem;
import nuix.WorkerItem;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

public class HasherTest {
    /**
     * Hex text of the item digest; Hasher.toByteArray turns it into the bytes of the last expected
     * hash.
     */
    private static final String MD5 = "0123456789ABCDEF0123456789ABCDEF";

    /** A host object answering the named getters from a map. */
    @SuppressWarnings("unchecked")
    private static <T> T host(Class<T> type, Map<String, Object> answers) {
        // toString is looked up like any other name, which lets the ItemKind and ItemType proxies
        // report their kind and type as text.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> method.getName().equals("toString") ? answers.get("toString") : answers.get(method.getName()));
    }

    private static SourceItem sourceItem(String kind, String type, String name, SourceItem parent, Map<String, Object> properties) {
        Map<String, Object> answers = new HashMap<>();
        answers.put("getKind", host(ItemKind.class, java.util.Collections.singletonMap("toString", kind)));
        answers.put("getType", host(ItemType.class, java.util.Collections.singletonMap("toString", type)));
        answers.put("getName", name);
        answers.put("getParent", parent);
        answers.put("getProperties", properties);
        // Every built item claims to be top level, so only its parent and properties vary between
        // cases.
        answers.put("isTopLevel", true);
        return host(SourceItem.class, answers);
    }

    private static WorkerItem workerItem(SourceItem sourceItem) {
        Map<String, Object> answers = new HashMap<>();
        answers.put("getSourceItem", sourceItem);
        // The digest collection answers only getMd5, always with the same hex text.
        answers.put("getDigests", host(DigestCollection.class, java.util.Collections.singletonMap("getMd5", MD5)));
        return host(WorkerItem.class, answers);
    }

    /**
     * Turns on all three deduplication methods, so any hash left out comes from the item and not
     * the configuration.
     */
    private static Configuration allMethods() {
        Configuration configuration = new Configuration();
        configuration.deduplicationMethodMD5 = true;
        configuration.deduplicationMethodEmailMessageId = true;
        configuration.deduplicationMethodEmailMapiSearchKey = true;
        return configuration;
    }

    @Test
    public void emailGivesMessageIdThenSearchKeyThenMd5() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("Message-ID", "<a@b>");
        properties.put("Mapi-Search-Key", new byte[] { 1, 2, 3 });
        // No parent and both email properties present, so every method applies.
        List<Hash> hashes = new Hasher(allMethods()).getHashes(workerItem(sourceItem("email", "message/rfc822", "mail", null, properties)));
        assertEquals(3, hashes.size());
        // The Message-ID is hashed with MD5, while the search key bytes are used as they are.
        assertEquals(new Hash(DigestUtils.md5("<a@b>")), hashes.get(0));
        assertEquals(new Hash(new byte[] { 1, 2, 3 }), hashes.get(1));
        assertEquals(new Hash(Hasher.toByteArray(MD5)), hashes.get(2));
    }

    @Test
    public void recoverableItemsAndFailedItemsMatchOnlyByMd5() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("Message-ID", "<a@b>");
        SourceItem folder = sourceItem("container", "application/vnd.ms-outlook-folder", "Recoverable Items", null, new HashMap<>());
        // The parent is an Outlook folder named Recoverable Items, so the Message-ID is not used
        // and only the MD5 hash remains.
        assertEquals(1, new Hasher(allMethods()).getHashes(workerItem(sourceItem("email", "message/rfc822", "mail", folder, properties))).size());

        // The same property map now also holds FailureDetail, and the item has no parent, so the
        // failure alone cuts it down to the MD5 hash.
        properties.put("FailureDetail", "corrupt");
        assertEquals(1, new Hasher(allMethods()).getHashes(workerItem(sourceItem("email", "message/rfc822", "mail", null, properties))).size());

        Configuration md5Off = allMethods();
        md5Off.deduplicationMethodMD5 = false;
        // A plain document has no email identifiers, so with MD5 off no method applies and the
        // list is empty.
        assertEquals(0, new Hasher(md5Off).getHashes(workerItem(sourceItem("document", "text/plain", "a.txt", null, new HashMap<>()))).size());
    }
}
