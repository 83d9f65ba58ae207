/*
 * Holds a licence descriptor of four nullable fields (system id, worker count, worker class,
 * description) with getters and setters. It orders instances field by field in that sequence, and
 * the first field that differs decides.
 */
package com.selmevik.licence.services;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Nuix license
 */
public class NuixLicense implements Cloneable, Serializable, Comparable
{
  private String sysId;
  private Integer workerCount;
  private WorkerClass workerClass;
  private String description;

  public String getSysId()
  {
    return sysId;
  }
  public void setSysId(String sysId)
  {
    this.sysId = sysId;
  }
  public Integer getWorkerCount()
  {
    return workerCount;
  }
  public void setWorkerCount(Integer workerCount)
  {
    this.workerCount = workerCount;
  }
  public WorkerClass getWorkerClass()
  {
    return workerClass;
  }
  public void setWorkerClass(WorkerClass workerClass)
  {
    this.workerClass = workerClass;
  }
  public String getDescription()
  {
    return description;
  }
  public void setDescription(String description)
  {
    this.description = description;
  }
  @Override
  public int compareTo(@NotNull Object o)
  {
    // An argument that is not a NuixLicense, including null, which also fails instanceof, ranks
    // after this one.
    if (!(o instanceof NuixLicense))
      return -1;

    NuixLicense no = (NuixLicense)o;
    int result = 0;

    // compare sys id
    if (sysId != null || no.sysId != null)
    {
      // Within each field a null value sorts after a non-null one. When both are null the field is
      // skipped and the next field decides.
      if (sysId == null)
        return 1;
      if (no.sysId == null)
        return -1;
      result = sysId.compareTo(no.sysId);
      if (result != 0)
        return result;
    }

    // compare workers
    if (workerCount != null || no.workerCount != null)
    {
      if (workerCount == null)
        return 1;
      if (no.workerCount == null)
        return -1;
      // Integer comparison is numeric, so a licence with 4 workers sorts before one with 16.
      result = workerCount.compareTo(no.workerCount);
      if (result != 0)
        return result;
    }

    // compare worker class
    if (workerClass != null || no.workerClass != null)
    {
      if (workerClass == null)
        return 1;
      if (no.workerClass == null)
        return -1;
      // Enum compareTo follows declaration order in WorkerClass, so CORPORATE sorts before ANY.
      result = workerClass.compareTo(no.workerClass);
      if (result != 0)
        return result;
    }

    // compare description
    if (description != null || no.description != null)
    {
      if (description == null)
        return 1;
      if (no.description == null)
        return -1;
      result = description.compareTo(no.description);
      if (result != 0)
        return result;
    }

    // Reached only when every field is equal, or null on both sides, so result is 0 here.
    return result;
  }
}
