/*
 * Gives the names of the root items loaded in the latest batch that holds root items. A single
 * name is returned alone; otherwise the names are joined into one string.
 */
package com.selmevik.workflowfornuix.execution.parameters;

import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.util.ArrayList;
import java.util.List;

import nuix.Item;

public class LastEvidenceNameParameter extends LastEvidenceParameter {
	public LastEvidenceNameParameter(final String name, final String description, final ExecutionContext executionContext) {
		super(name, description, executionContext);
	}

	@Override
	public String getProtectedValue() throws ParameterException {
		List<Item> lastEvidenceItems = this.getLastEvidenceItems();

		if (lastEvidenceItems.size() == 1) {
			return lastEvidenceItems.get(0).getName();
		}

		List<String> evidenceNames = new ArrayList<>();
		for (Item item : lastEvidenceItems) {
			evidenceNames.add(item.getName());
		}

		// Names are separated by a semicolon and a space, so a and b give a; b, and an empty list
		// gives an empty string.
		return String.join("; ", evidenceNames);
	}
}
