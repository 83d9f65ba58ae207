/*
 * Holds one licence as JAXB reads and writes it: an id, validity dates, a comma-separated string
 * of module codes, system ids and signature fields. Modules are never stored. getModules and the
 * has* queries rebuild them on each call by looking up the codes in a fixed table, which the
 * constructor fills. addModule appends a code to that string. The two formatting methods render
 * the licence either as localized text or as a fixed plain layout.
 */
package com.selmevik.licence;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.utils.general.InternationalizationUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@XmlRootElement
public class Licence implements Serializable, Cloneable {

    private final static transient Logger LOGGER = LogManager.getLogger(Licence.class);

    private transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Object.clone copies fields shallowly, so sysId gets a fresh TreeSet holding the same ids,
     * and the copy's ids can change without touching the original. The dates and the code table
     * stay shared. The copy's ids iterate in natural string order.
     */
    @Override
    public Licence clone() throws CloneNotSupportedException {
        Licence clonedObject = (Licence)super.clone();
        clonedObject.sysId = new TreeSet<>();
        if(this.sysId!=null) {
            for (String id : this.sysId) {
                clonedObject.sysId.add(id);
            }
        }

        return clonedObject;
    }

    /**
     * Transient, so it is null after Java deserialization; getModules checks for that before any
     * lookup.
     */
    private transient Map<String, Module> productCodes;


    @XmlElement
    public String id = null;

    @XmlElement
    public Date startDate = null;

    @XmlElement
    public Date endDate = null;

    /**
     * Stores the code list verbatim without parsing; codes are only resolved later by getModules.
     */
    public void setLegacySoftware(String software) {
        this.software = software;
    }

    /**
     * Starts from an empty string when software is null and adds a comma before every code after
     * the first. Example: adding WORKFLOW/EDISCOVERY/PREMIUM and then SCHEDULER/EDISCOVERY/PREMIUM
     * gives WEP,SEP. Repeats are appended again.
     */
    public void addModule(Module m) {
        if(software == null) software = "";
        if(software.length()>0)  software += ",";
        software += m.getCode();
    }

    public String getSoftware() {
        return software;
    }

    @XmlElement
    private String software = null;

    @XmlElement
    public Set<String> sysId = null;

    @XmlElement
    public String signature = null;

    @XmlElement
    public String signatureV2 = null;

    @XmlElement
    public String licenseInfo = null;

    public Licence() {
        setupProductCodes();
    }

    /**
     * Several codes map to equal modules, such as RFN and WFN, which both give
     * workflow/any/business. A code that is not in this table resolves to nothing.
     */
    private void setupProductCodes() {

        productCodes = new HashMap<>();
        productCodes.put("RFN",         new Module(ModuleType.WORKFLOW,   WorkerClass.ANY,           Edition.BUSINESS));
        productCodes.put("WFN",         new Module(ModuleType.WORKFLOW,   WorkerClass.ANY,           Edition.BUSINESS));
        productCodes.put("SFN",         new Module(ModuleType.SCHEDULER,  WorkerClass.ANY,           Edition.BUSINESS));
        productCodes.put("SFN-UR",      new Module(ModuleType.DASHBOARD,   WorkerClass.ANY,           Edition.BUSINESS));
        productCodes.put("SFN-CL",      new Module(ModuleType.CLOUD,      WorkerClass.ANY,           Edition.BUSINESS));
        productCodes.put("WAE",         new Module(ModuleType.WORKFLOW,   WorkerClass.ANY,           Edition.ENTERPRISE));
        productCodes.put("SAE",         new Module(ModuleType.SCHEDULER,  WorkerClass.ANY,           Edition.ENTERPRISE));
        productCodes.put("DAE",         new Module(ModuleType.DASHBOARD,   WorkerClass.ANY,           Edition.ENTERPRISE));
        productCodes.put("CAE",         new Module(ModuleType.CLOUD,      WorkerClass.ANY,           Edition.ENTERPRISE));

        productCodes.put("WEP",         new Module(ModuleType.WORKFLOW,   WorkerClass.EDISCOVERY,    Edition.PREMIUM));
        productCodes.put("SEP",         new Module(ModuleType.SCHEDULER,  WorkerClass.EDISCOVERY,    Edition.PREMIUM));
        productCodes.put("DEP",         new Module(ModuleType.DASHBOARD,   WorkerClass.EDISCOVERY,    Edition.PREMIUM));
        productCodes.put("CEP",         new Module(ModuleType.CLOUD,      WorkerClass.EDISCOVERY,    Edition.PREMIUM));
        productCodes.put("WEE",          new Module(ModuleType.WORKFLOW,   WorkerClass.EDISCOVERY,    Edition.ENTERPRISE));
        productCodes.put("SEE",          new Module(ModuleType.SCHEDULER,  WorkerClass.EDISCOVERY,    Edition.ENTERPRISE));
        productCodes.put("DEE",          new Module(ModuleType.DASHBOARD,   WorkerClass.EDISCOVERY,    Edition.ENTERPRISE));
        productCodes.put("CEE",          new Module(ModuleType.CLOUD,      WorkerClass.EDISCOVERY,    Edition.ENTERPRISE));
        productCodes.put("WEB",          new Module(ModuleType.WORKFLOW,   WorkerClass.EDISCOVERY,    Edition.BUSINESS));
        productCodes.put("SEB",          new Module(ModuleType.SCHEDULER,  WorkerClass.EDISCOVERY,    Edition.BUSINESS));
        productCodes.put("DEB",          new Module(ModuleType.DASHBOARD,   WorkerClass.EDISCOVERY,    Edition.BUSINESS));
        productCodes.put("CEB",          new Module(ModuleType.CLOUD,      WorkerClass.EDISCOVERY,    Edition.BUSINESS));
        productCodes.put("WEL",          new Module(ModuleType.WORKFLOW,   WorkerClass.EDISCOVERY,    Edition.LAB));
        productCodes.put("SEL",          new Module(ModuleType.SCHEDULER,  WorkerClass.EDISCOVERY,    Edition.LAB));
        productCodes.put("DEL",          new Module(ModuleType.DASHBOARD,   WorkerClass.EDISCOVERY,    Edition.LAB));
        productCodes.put("WIB",          new Module(ModuleType.WORKFLOW,   WorkerClass.INVESTIGATOR,  Edition.BUSINESS));
        productCodes.put("SIB",          new Module(ModuleType.SCHEDULER,  WorkerClass.INVESTIGATOR,  Edition.BUSINESS));
        productCodes.put("DIB",          new Module(ModuleType.DASHBOARD,   WorkerClass.INVESTIGATOR,  Edition.BUSINESS));
        productCodes.put("CIB",          new Module(ModuleType.CLOUD,      WorkerClass.INVESTIGATOR,  Edition.BUSINESS));
        productCodes.put("WIL",          new Module(ModuleType.WORKFLOW,   WorkerClass.INVESTIGATOR,  Edition.LAB));
        productCodes.put("SIL",          new Module(ModuleType.SCHEDULER,  WorkerClass.INVESTIGATOR,  Edition.LAB));
        productCodes.put("DIL",          new Module(ModuleType.DASHBOARD,   WorkerClass.INVESTIGATOR,  Edition.LAB));

    }

    /**
     * Splits software on commas, upper-cases each code and keeps only the codes found in the
     * table, dropping unknown ones without notice. Codes are not trimmed, so " WEP" is dropped.
     * The TreeSet orders and deduplicates by compareTo, so RFN,WFN yields one module. A null or
     * empty string gives an empty set.
     */
    @JsonIgnore
    public Set<Module> getModules() {

        if(productCodes==null) setupProductCodes();

        Set<Module> modules = new TreeSet<>();

        for (String product : getSoftwareModuleCodes()) {

            Module module = productCodes.get(product.toUpperCase());

            if(module!=null)
                modules.add(module);

        }

        return modules;
    }

    /**
     * contains on a TreeSet uses compareTo, which also compares worker class. A module that
     * differs only in worker class is therefore not found, even though equals treats the two as
     * equal.
     */
    public boolean hasModule(Module module) {
        return getModules().contains(module);
    }


    public boolean hasModuleType(ModuleType moduleType) {

        for(Module  module : getModules()) {
            if(module.getModuleType().equals(moduleType))
                return true;
        }
        return false;
    }

    public boolean hasEdition(Edition edition) {

        for(Module  module : getModules()) {
            if(module.getEdition().equals(edition))
                return true;
        }
        return false;
    }

    /**
     * Returns the raw codes with their case and whitespace kept. The HashSet collapses repeats and
     * loses their order.
     */
    @JsonIgnore
    public Set<String> getSoftwareModuleCodes() {

        Set<String> licenceProducts = new HashSet<>();

        if(this.software == null) return licenceProducts;


        for(String product : this.software.split(",")) {
            licenceProducts.add(product);
        }

        return licenceProducts;

    }

    /**
     * Requires a non-null sysId. With sorted set to true, the ids are copied and sorted lexically,
     * so {b, a} gives "a,b" whatever set type holds them. Otherwise the order is the set's own
     * iteration order.
     */
    @JsonIgnore
    public String getSysIdRepresentation(boolean sorted)
    {


        if(sorted) {
            List<String> sortedSysIds = new ArrayList<>();
            sortedSysIds.addAll(this.sysId);
            sortedSysIds.sort(String::compareTo);

            return String.join(",",sortedSysIds);
        }
        else
            return String.join(",", this.sysId);



    }

    /**
     * Every toString call, including the log calls in Serializer, goes through the message bundle.
     */
    @Override
    public String toString()
    {

       return toFormattedString();
    }

    /**
     * Joins the resolved module names with ", " and then adds the raw software string in
     * parentheses, so WAE gives "Workflow Enterprise (WAE)". Unknown codes appear only inside the
     * parentheses. System ids are always shown sorted.
     */
    public String toFormattedString()
    {
    	String modulesText = "";
    	
    	for(Module module : this.getModules()) {
    		if(modulesText.length()>0)
    			modulesText += ", ";
    		
    		modulesText += module.toString();
    	}
    	
    	modulesText += " (" + this.software + ")";

        return  iu.getFormattedString("Licence.Format.NameAndValidityPeriod", new Object[] {this.id,this.startDate,this.endDate}) 
        		+ "\n" +  iu.getFormattedString("Licence.Format.Modules", modulesText)
                + "\n" +  iu.getFormattedString("Licence.Format.Id", this.getSysIdRepresentation(true));    	
    }

    /**
     * Builds a locale-independent layout. Dates are formatted as yyyy-MM-dd in UTC, so the same
     * licence yields the same text whatever the host's time zone. Any change to labels, separators
     * or field order changes the output for every licence. startDate and endDate must be non-null.
     */
    public String  toValidationString(boolean sortedSystemIds) {

        // A new formatter is made per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat utcDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        utcDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        String representation = "ID: " + this.id + ", ";
        representation += "Start Date: " + utcDateFormatter.format(this.startDate) + ", ";
        representation += "Expiry Date: " + utcDateFormatter.format(this.endDate) + " ,";
        representation += "Software: " + this.software + ", ";
        representation += this.getSysIdRepresentation(sortedSystemIds);

        return representation;
    }
}
