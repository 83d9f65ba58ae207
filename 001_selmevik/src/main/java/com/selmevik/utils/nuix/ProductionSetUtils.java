/*
 * Extracts a production set's creation time by walking its Nuix objects with reflection. It starts
 * at the proxy and calls its getInvocationHandler method. It then follows fields whose toString
 * equals the production set's own toString through two levels, and finally reads a field named
 * "created" from the innermost object. Each stage is also retried on the class's superclasses, and
 * null is returned when no path yields a date.
 */
package com.selmevik.utils.nuix;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import nuix.ProductionSet;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Instant;

public class ProductionSetUtils {
    private final static Logger LOGGER = LogManager.getLogger(ProductionSetUtils.class);
    private final static boolean LOG_ENABLED = false;

    /**
     * The production set's toString is the marker used to recognise the wrapped objects held in
     * nested fields.
     */
    public static Instant getProductionSetCreation(ProductionSet productionSet) {
        return logObjectReflectionInfo("", productionSet, productionSet.getClass(), ObjectType.PROXY, productionSet.toString());
    }

    /**
     * objectType selects which step runs on o, and the stage it passes down selects the next one.
     * Exceptions at any step are swallowed and the search moves on to the next method or field.
     */
    private static Instant logObjectReflectionInfo(String prefix, Object o, Class c, ObjectType objectType, String expectedToString) {
        if (objectType == ObjectType.PROXY) {
            Method[] methods = c.getDeclaredMethods();

            for (Method method : methods) {
                if (method.getName().equals("getInvocationHandler")) {
                    try {
                        Object invocationHandlerO = method.invoke(o, o);
                        InvocationHandler invocationHandler = (InvocationHandler) invocationHandlerO;

                        // A null result from the deeper stages means this handler led nowhere, so
                        // the loop continues with the next matching method.
                        Instant result = logObjectReflectionInfo(prefix + "\t", invocationHandlerO, invocationHandlerO.getClass(), ObjectType.INVOCATION_HANDLER, expectedToString);
                        if (result == null) {
                            continue;
                        }

                        return result;
                    } catch (Exception e) {
                        //Not usable, try the next method
                    }
                }
            }
        }

        if (objectType == ObjectType.INVOCATION_HANDLER
                || objectType == ObjectType.IMPLEMENTATION_CONTAINER) {
            Field[] fields = c.getDeclaredFields();

            for (Field field : fields) {
                field.setAccessible(true);
                String fieldValue = "n/a";
                try {
                    Object value = field.get(o);
                    if (value != null) {
                        fieldValue = value.toString();
                    }
                } catch (IllegalAccessException e) {
                    //No available value
                }

                // A field counts as the next layer only when its string form equals the production
                // set's. A match under INVOCATION_HANDLER leads to IMPLEMENTATION_CONTAINER, and a
                // match there leads to IMPLEMENTATION.
                if (fieldValue.equals(expectedToString)) {
                    try {
                        Object implementation = field.get(o);

                        ObjectType nextObjectType;
                        if (objectType == ObjectType.IMPLEMENTATION_CONTAINER) {
                            nextObjectType = ObjectType.IMPLEMENTATION;
                        } else {
                            nextObjectType = ObjectType.IMPLEMENTATION_CONTAINER;
                        }

                        Instant result = logObjectReflectionInfo(prefix + "\t", implementation, implementation.getClass(), nextObjectType, expectedToString);
                        if (result == null) {
                            continue;
                        }

                        return result;
                    } catch (Exception e) {
                        //Not usable, try the next field
                    }
                }
            }
        }

        if (objectType == ObjectType.IMPLEMENTATION) {
            Field[] fields = c.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);

                String fieldValue = "n/a";
                try {
                    Object value = field.get(o);
                    if (value != null) {
                        fieldValue = value.toString();
                    }
                } catch (IllegalAccessException e) {
                    //No available value
                }

                // Accepts a Joda Instant or DateTime directly. Any other value is parsed from its
                // string form with DateTime.parse, and a null or unparsable value is skipped.
                if (field.getName().equals("created")) {
                    try {
                        Object createdObject = field.get(o);
                        if (createdObject instanceof Instant) {
                            return (Instant) createdObject;
                        } else if (createdObject instanceof DateTime) {
                            return ((DateTime) createdObject).toInstant();
                        }

                        return DateTime.parse(createdObject.toString()).toInstant();
                    } catch (Exception e) {
                        //Creation date cannot be extracted
                    }
                }
            }

            Method[] methods = c.getDeclaredMethods();

            for (Method method : methods) {
            }
        }

        // getDeclaredFields and getDeclaredMethods see only the class itself, so the same stage is
        // repeated on the superclass, with the same object, to reach inherited members.
        Class superClass = c.getSuperclass();
        if (superClass != null
            && superClass != c) {
            Instant result = logObjectReflectionInfo(prefix, o, superClass, objectType, expectedToString);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * Stages of the walk, listed in the order they are visited.
     */
    enum ObjectType {
        PROXY,
        INVOCATION_HANDLER,
        IMPLEMENTATION_CONTAINER,
        IMPLEMENTATION
    }
}
