/*
 * Evaluates metadata-profile fields on items, running the fields named in a given set one at a
 * time under a lock and the others freely. Both evaluate methods lock on the caller's set object,
 * so threads sharing that set take turns on those fields. isRubyScript finds a field's script type
 * through getScriptType and the recursive logObjectReflectionInfo. That method walks from the
 * object to its invocation handler, then through the handler's and implementations' fields, and
 * returns the first type field found on a ScriptedExpression class.
 */
package com.selmevik.utils.nuix;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Set;

import nuix.Item;
import nuix.MetadataItem;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MetadataItemUtils {

    private final static Logger LOGGER = LogManager.getLogger(MetadataItemUtils.class);

    public static String evaluate(MetadataItem metadataItem, Item item, Set<String> rubyFieldNames) throws Exception {
        // ruby metadata profile functions are not thread safe, so we call them through synchronized code
        if (rubyFieldNames.contains(metadataItem.getName())) {
            // The lock is the set instance itself, so callers must pass the same set for the
            // locking to cover all threads.
            synchronized (rubyFieldNames) {
                String result = metadataItem.evaluate(item);
                // A null from the metadata item becomes an empty string, so both branches return
                // non-null.
                if (result == null) result = "";
                return result;
            }
        } else {
            String result = metadataItem.evaluate(item);
            if (result == null) result = "";
            return result;
        }
    }

    /**
     * Unlike evaluate, a null result is returned unchanged.
     */
    public static Object evaluateUnformatted(MetadataItem metadataItem, Item item, Set<String> rubyFieldNames) throws Exception {
        // ruby metadata profile functions are not thread safe, so we call them through synchronized code
        if (rubyFieldNames.contains(metadataItem.getName())) {
            synchronized (rubyFieldNames) {
                return metadataItem.evaluateUnformatted(item);
            }
        } else {
            return metadataItem.evaluateUnformatted(item);
        }
    }

    @SuppressWarnings("unused")
    public static boolean isRubyScript(MetadataItem metadataItem) {
        // Compares the discovered type to ruby, ignoring case; the result is false when no type
        // could be found.
        String scriptType = getScriptType(metadataItem);
        if (scriptType != null && scriptType.toLowerCase().equals("ruby")) {
            return true;
        }
        return false;
    }

    private static String getScriptType(MetadataItem metadataItem) {
        // Starts at the OBJECT step with logging off, so the search writes nothing to the log.
        return logObjectReflectionInfo("", metadataItem, metadataItem.getClass(), ObjectType.OBJECT, false);
    }

    /**
     * Recursive search that returns the first non-null string it finds, or null. The logEnabled
     * flag only controls the diagnostic logging.
     */
    @SuppressWarnings({"rawtypes", "EqualsBetweenInconvertibleTypes"})
    private static String logObjectReflectionInfo(String prefix, Object o, Class c, ObjectType objectType, boolean logEnabled) {
        // Each descent into a handler or field appends a tab to prefix, so prefix lengths 0 to 5
        // are searched, which allows six nesting levels. Superclass recursion keeps the same
        // prefix, so climbing a class hierarchy does not count toward depth.
        if (prefix.length() > 5) {
            return null;
        }
        if (logEnabled) {
            LOGGER.info(prefix + "==== Inspection " + objectType + "\t" + c.toString() + " " + o.toString());
        }
        if (objectType == ObjectType.OBJECT) {
            // get everything about the object
            Method[] methods = c.getDeclaredMethods();
            for (Method method : methods) {
                if (logEnabled) LOGGER.info(prefix + "Method: " + method.getName() + "\t" + method.getReturnType() + "\t" + method.toString());
                // The getInvocationHandler method is invoked on the object with the object itself
                // as its argument, and the handler it returns is searched at the
                // INVOCATION_HANDLER step.
                if (method.getName().equals("getInvocationHandler")) {
                    try {
                        if (logEnabled)
                            LOGGER.info(prefix + "Attempting to get invocation handler");
                        Object invocationHandlerO = method.invoke(o, o);
                        InvocationHandler invocationHandler = (InvocationHandler) invocationHandlerO;
                        String result = logObjectReflectionInfo(prefix + "\t", invocationHandlerO, invocationHandlerO.getClass(), ObjectType.INVOCATION_HANDLER, logEnabled);
                        if (result != null) return result;
                    } catch (Exception e) {
                        if (logEnabled) LOGGER.info(prefix + " Cannot invoke method, " + e.getMessage());
                    }
                }
            }
        }

        if (objectType == ObjectType.INVOCATION_HANDLER) {
            // get everything about the invocation handler
            Field[] fields = c.getDeclaredFields();
            for (Field field : fields) {
                // setAccessible allows private fields to be read. A field whose read fails keeps
                // the text n/a.
                field.setAccessible(true);
                String fieldValue = "n/a";
                try {
                    fieldValue = String.valueOf(field.get(o));
                } catch (IllegalAccessException e) {
                    if (logEnabled) LOGGER.info(prefix + " Cannot get field value, " + e.getMessage());
                }
                if (logEnabled) LOGGER.info(prefix + "Field: " + field.getName() + "\t" + field.getType() + "\t" + fieldValue);
                // Only fields whose string value mentions this package are followed, at the
                // IMPLEMENTATION step.
                if (fieldValue.contains("com.nuix.script.impl.metadata")) {
                    try {
                        Object implementation = field.get(o);
                        String result = logObjectReflectionInfo(prefix + "\t", implementation, implementation.getClass(), ObjectType.IMPLEMENTATION, logEnabled);
                        if (result != null) return result;
                    } catch (Exception e) {
                        if (logEnabled) LOGGER.info(prefix + " Cannot case field value, " + e.getMessage());
                    }
                }
            }
        }

        if (objectType == ObjectType.IMPLEMENTATION) {
            // get everything about the implementation
            Field[] fields = c.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                String fieldValue = "n/a";
                try {
                    fieldValue = String.valueOf(field.get(o));
                } catch (IllegalAccessException e) {
                    if (logEnabled) LOGGER.info(prefix + " Cannot get field value, " + e.getMessage());
                }
                if (logEnabled) LOGGER.info(prefix + "Field: " + field.getName() + "\t" + field.getType() + "\t" + fieldValue);
                // once the scripted expression is reached, its "type" field holds the script type,
                // so the inspection stops here
                if (c.getCanonicalName().contains("ScriptedExpression") && field.getName().equals("type")) return fieldValue;
                // Every other field value is searched recursively. A null value throws on
                // getClass, and the catch below skips it.
                try {
                    Object product = field.get(o);
                    String result = logObjectReflectionInfo(prefix + "\t", product, product.getClass(), ObjectType.IMPLEMENTATION, logEnabled);
                    if (result != null) return result;
                } catch (Exception e) {
                    if (logEnabled) LOGGER.info(prefix + " Cannot case field value, " + e);
                }
            }

            // log the implementation's methods
            Method[] methods = c.getDeclaredMethods();
            for (Method method : methods) {
                if (logEnabled) LOGGER.info(prefix + "Method: " + method.getName() + "\t" + method.getReturnType() + "\t" + method.toString());
            }

        }

        // The same object is searched again as its superclass, so inherited fields and methods are
        // covered too. The climb ends at Object, whose superclass is null.
        Class superClass = c.getSuperclass();
        if (superClass != null && superClass != c) {
            String result = logObjectReflectionInfo(prefix, o, superClass, objectType, logEnabled);
            if (result != null) return result;
        }
        return null;
    }

    /**
     * Tells logObjectReflectionInfo which search step applies. OTHER matches none of the branches,
     * so with it the method only climbs superclasses.
     */
    enum ObjectType {
        OBJECT,
        INVOCATION_HANDLER,
        IMPLEMENTATION,
        OTHER
    }

}
