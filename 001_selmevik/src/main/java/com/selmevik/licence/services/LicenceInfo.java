/*
 * Holds the terms of one licence as a serializable bean: identity, enabled flag, validity dates as
 * epoch milliseconds, environment, edition, the enabled modules and the worker licences. clone
 * gives a copy with its own two sets, so adding to or removing from them leaves the source
 * unchanged. toValidationString renders the fields as tab-separated text using enum name() values
 * rather than the display labels. toFormattedString renders a localized multi-line summary through
 * the "WorkflowText" message bundle.
 */
package com.selmevik.licence.services;

import com.selmevik.licence.ModuleType;
import com.selmevik.utils.general.InternationalizationUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LicenceInfo implements Serializable, Cloneable {
    private static final transient Logger LOGGER = LogManager.getLogger(LicenceInfo.class);
    /**
     * Message bundle used only by toFormattedString. Being transient, it is left out of the
     * serialized form.
     */
    private transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    
    private String id;
    private String name;
    private String description;
    private boolean enabled;
    /**
     * The dates are boxed Longs and may be null. toFormattedString passes startDate and endDate to
     * new Date(long), so both must be set before it is called.
     */
    private Long startDate;
    private Long endDate;
    private Long cacheValidityDate;
    private Environment environment;
    private Edition edition;
    private Set<ModuleType> modules;
    private Set<NuixLicense> nuixLicenses;
    private String signature;
    private String organizationId;
    private String organizationName;
    private boolean offline;

    /**
     * super.clone copies every field reference. The two sets are then replaced by new TreeSets
     * that hold the same element objects, so a null set in the source becomes an empty set in the
     * copy. TreeSet keeps its elements in natural order, so ModuleType and NuixLicense must be
     * Comparable, or add throws ClassCastException.
     */
    @Override
    public LicenceInfo clone() {
        LicenceInfo clonedObject = null;
        try {
            clonedObject = (LicenceInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            return clonedObject;
        }

        clonedObject.modules = new TreeSet<>();
        if (this.modules != null) {
            for (ModuleType module : this.modules) {
                clonedObject.modules.add(module);
            }
        }
        clonedObject.nuixLicenses = new TreeSet<>();
        if (this.nuixLicenses != null) {
            for (NuixLicense nuixLicenceSource : this.nuixLicenses) {
                clonedObject.nuixLicenses.add(nuixLicenceSource);
            }
        }
        return clonedObject;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    
    /**
     * Fields are joined with a tab after each one, in a fixed order. A null id, name, description
     * or date prints as "null". environment and edition are dereferenced for name(), and modules
     * and nuixLicenses are iterated, so all four must be non-null. For example, id "A" and name
     * "N" give text that begins "A\tN\t".
     */
    public String toValidationString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.id);
        stringBuilder.append("\t");
        stringBuilder.append(this.name);
        stringBuilder.append("\t");
        stringBuilder.append(this.description);
        stringBuilder.append("\t");
        stringBuilder.append(this.enabled);
        stringBuilder.append("\t");
        stringBuilder.append(this.startDate);
        stringBuilder.append("\t");
        stringBuilder.append(this.endDate);
        stringBuilder.append("\t");
        stringBuilder.append(this.cacheValidityDate);
        stringBuilder.append("\t");
        stringBuilder.append(this.environment.name());
        stringBuilder.append("\t");
        stringBuilder.append(this.edition.name());
        stringBuilder.append("\t");
        // Module names are collected into a TreeSet, so they print sorted and in a form such as
        // "[ALPHA, BETA]", whatever order the source set has.
        TreeSet<String> modulesText = new TreeSet<>();
        for (ModuleType moduleType : this.modules) {
            modulesText.add(moduleType.name());
            stringBuilder.append("\t");
        }
        stringBuilder.append(modulesText);
        
        TreeSet<String> nuixLicensesText = new TreeSet<>();
        for (NuixLicense nuixLicense : this.nuixLicenses) {
            modulesText.add(nuixLicense.getSysId() + nuixLicense.getWorkerClass().name() + nuixLicense.getWorkerCount());
            stringBuilder.append("\t");
        }
        stringBuilder.append(nuixLicensesText);
        return stringBuilder.toString();
    }

    public Long getStartDate() { return startDate; }
    public void setStartDate(Long startDate) { this.startDate = startDate; }

    public Long getEndDate() { return endDate; }
    public void setEndDate(Long endDate) { this.endDate = endDate; }

    public Environment getEnvironment() { return environment; }
    public void setEnvironment(Environment environment) { this.environment = environment; }

    public Edition getEdition() { return edition; }
    public void setEdition(Edition edition) { this.edition = edition; }

    public Set<ModuleType> getModules() { return modules; }
    public void setModules(Set<ModuleType> modules) { this.modules = modules; }

    public Set<NuixLicense> getNuixLicenses() { return nuixLicenses; }
    public void setNuixLicenses(Set<NuixLicense> nuixLicenses) { this.nuixLicenses = nuixLicenses; }

    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    
    /**
     * Builds two comma-separated lists, then fills four message keys, one per output line. The
     * first key receives the name and the two dates as java.util.Date. modules, nuixLicenses,
     * edition, startDate and endDate must all be non-null.
     */
    public String toFormattedString() {
        String modulesText = "";
        for (ModuleType module : getModules()) {
            // The separator is added before every item except the first. For example, two modules
            // A and B give "A, B".
            if (modulesText.length() > 0) modulesText += ", ";
            modulesText += module.toString();
        }
        String workersText = "";
        for (NuixLicense nuixLicense : getNuixLicenses()) {
            if (workersText.length() > 0) workersText += ", ";
            // Each worker licence shows as count/class, for example 4 workers of class X gives
            // "4/X".
            workersText += nuixLicense.getWorkerCount() + "/" + nuixLicense.getWorkerClass().toString();
            // The sysId is appended only when it is longer than one character. So "ABC" turns
            // "4/X" into "4/X/ABC", while "" or "Z" adds nothing.
            if (nuixLicense.getSysId().length() > 1) workersText += "/" + nuixLicense.getSysId();
        }
        return iu.getFormattedString("Licence.Format.NameAndValidityPeriod", getName(), new Date(startDate), new Date(endDate)) + "\n" +
                iu.getFormattedString("Licence.Format.Modules", modulesText) + "\n" +
                iu.getFormattedString("Licence.Format.Edition", edition.toString()) + "\n" +
                iu.getFormattedString("Licence.Format.NuixWorkers", workersText);
    }

    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Long getCacheValidityDate() { return cacheValidityDate; }
    public void setCacheValidityDate(Long cacheValidityDate) { this.cacheValidityDate = cacheValidityDate; }

    public String getOrganizationId() { return organizationId; }
    public void setOrganizationId(String organizationId) { this.organizationId = organizationId; }

    public String getOrganizationName() { return organizationName; }
    public void setOrganizationName(String organizationName) { this.organizationName = organizationName; }
    
    public boolean getOffline() { return offline; }
    public void setOffline(boolean offline) { this.offline = offline; }
}
