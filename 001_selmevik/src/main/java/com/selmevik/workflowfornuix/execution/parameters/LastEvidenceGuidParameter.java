/*
 * Gives the GUIDs of the root items loaded in the latest batch that holds root items. A single
 * GUID is returned bare; otherwise all GUIDs are joined with OR inside parentheses.
 */
package com.selmevik.workflowfornuix.execution.parameters;

import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.util.ArrayList;
import java.util.List;

import nuix.Item;

public class LastEvidenceGuidParameter extends LastEvidenceParameter {
	public LastEvidenceGuidParameter(final String name, final String description, final ExecutionContext executionContext) {
		super(name, description, executionContext);
	}

	@Override
	public String getProtectedValue() throws ParameterException {
		List<Item> lastEvidenceItems = this.getLastEvidenceItems();

		if (lastEvidenceItems.size() == 1) {
			return lastEvidenceItems.get(0).getGuid();
		}

		List<String> evidenceGuids = new ArrayList<>();
		for (Item item : lastEvidenceItems) {
			evidenceGuids.add(item.getGuid());
		}

		// For GUIDs a and b this gives (a OR b); an empty list gives ().
		return "(" + String.join(" OR ", evidenceGuids) + ")";
	}
}
