/*
 * Serializable container whose public package list starts empty and is filled directly.
 */
package com.selmevik.workflowfornuix.update;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Library implements Serializable
{
	public List<Package> packages = new ArrayList<>();
}
