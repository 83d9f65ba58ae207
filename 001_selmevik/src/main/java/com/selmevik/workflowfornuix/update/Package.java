/*
 * Serializable record of one package's name, version and download url as public fields.
 */
package com.selmevik.workflowfornuix.update;

import java.io.Serializable;

public class Package implements Serializable
{
	public String name;
	public String version;
	public String url;
}
