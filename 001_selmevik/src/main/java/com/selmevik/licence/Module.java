/*
 * Value object for one licensable module: its type, worker class and edition. Equality and hashing
 * use only type and edition, while ordering also compares worker class. TreeSet lookups and equals
 * can therefore disagree.
 */
package com.selmevik.licence;

import org.jetbrains.annotations.NotNull;

public class Module implements Comparable {

    private ModuleType moduleType;
    private Edition edition;
    private WorkerClass workerClass;


    public Module(ModuleType moduleType, WorkerClass workerClass, Edition edition) {
        this.moduleType = moduleType;
        this.edition = edition;
        this.workerClass = workerClass;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    public Edition getEdition() {
        return  edition;
    }

    public WorkerClass getWorkerClass() {return workerClass;}

    /**
     * Weights the ordinal differences by 100, 10 and 1. Example: WORKFLOW/EDISCOVERY/PREMIUM
     * against SCHEDULER/EDISCOVERY/BUSINESS gives -1, then -10, then -99, so the workflow module
     * sorts first. An object of another class always compares as -1.
     */
    @Override
    public int compareTo(@NotNull Object obj) {

        if(obj==this)
            return 0;

        if (obj==null || obj.getClass()!= this.getClass()) {
            return -1;
        }

        Module m = (Module)obj;

        int code = this.moduleType.compareTo(m.moduleType);
        code = code*10 + this.workerClass.compareTo(m.workerClass);
        code = code*10 + this.edition.compareTo(m.edition);


        return code;
    }

    @Override
    public boolean equals(Object obj) {

        if(obj==this)
            return true;

        if (obj==null || obj.getClass()!= this.getClass()) {
            return false;
        }

        Module m = (Module)obj;


        return this.moduleType==m.moduleType && this.edition==m.edition;
    }


    @Override
    public int hashCode() {
        int prime = 31;
        int result = 7;

        result =   prime * result + ((moduleType == null) ? 0 : moduleType.hashCode());
        result =   prime * result + ((edition == null) ? 0 : edition.hashCode());


        return result;
    }

    @Override
    public String toString() {

        if(this.workerClass.equals(WorkerClass.ANY))
            return this.moduleType + " " + this.edition;

        return this.moduleType + " " + this.workerClass + " " + this.edition;
    }

    /**
     * First letters of the type, worker class and edition: WORKFLOW, EDISCOVERY, PREMIUM gives
     * WEP, and WORKFLOW, ANY, ENTERPRISE gives WAE.
     */
    public String getCode() {
        return this.moduleType.name().substring(0,1) + this.workerClass.name().substring(0,1)  + this.edition.name().substring(0,1);
    }
}
