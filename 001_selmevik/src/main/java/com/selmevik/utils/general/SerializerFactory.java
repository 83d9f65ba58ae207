package com.selmevik.utils.general;

/**
 * Hands out the one Serializer that workflows, execution states, operations and update libraries
 * are read and written through, so they all share its XML format.
 */
public class SerializerFactory {

	private static Serializer serializer;

	public static synchronized Serializer getSerializer() {
		if (serializer == null) {
			serializer = new Serializer();
		}
		return serializer;
	}
}
