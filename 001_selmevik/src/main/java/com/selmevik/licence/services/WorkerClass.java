/*
 * Lists worker class kinds. Each constant supplies two strings: toNuixString returns a hyphenated
 * identifier form and toString returns a display name. Both methods are abstract on the enum, so
 * every constant must provide its own bodies or the enum does not compile. Declaration order is
 * the order enum compareTo uses, so inserting or moving a constant changes how NuixLicense values
 * sort.
 */
package com.selmevik.licence.services;

/**
 * Nuix Worker Classes
 */
public enum WorkerClass
{
  CORPORATE {
    @Override
    public String toNuixString() {
      return "corporate-ediscovery";
    }

    @Override
    public String toString() {
      return "Nuix Corporate eDiscovery";
    }
  },
  EDISCOVERY_ARX {
    @Override
    public String toNuixString() {
      return "enterprise-arx";
    }

    @Override
    public String toString() {
      return "Nuix eDiscovery ARX";
    }
  },
  PRODUCTION {
    @Override
    public String toNuixString() {
      return "ediscovery-production";
    }

    @Override
    public String toString() {
      return "Nuix eDiscovery Production";
    }
  },
  REVIEW {
    @Override
    public String toNuixString() {
      return "enterprise-reviewer";
    }

    @Override
    public String toString() {
      return "Nuix eDiscovery Reviewer";
    }
  },
  EDISCOVERY {
    @Override
    public String toNuixString() {
      return "enterprise-workstation";
    }

    @Override
    public String toString() {
      return "Nuix eDiscovery Workstation";
    }
  },
  INVESTIGATOR {
    @Override
    public String toNuixString() {
      return "law-enforcement-desktop";
    }

    @Override
    public String toString() {
      return "Nuix Investigation and Response";
    }
  },
  INVESTIGATOR_ARX {
    @Override
    public String toNuixString() {
      return "forensic-arx";
    }

    @Override
    public String toString() {
      return "Nuix Investigation and Response ARX";
    }
  },
  INVESTIGATOR_PLUS_ARX {
    @Override
    public String toNuixString() {
      return "law-enforcement-arx";
    }

    @Override
    public String toString() {
      return "Nuix Law Enforcement Plus ARX";
    }
  },
  INVESTIGATOR_PLUS {
    @Override
    public String toNuixString() {
      return "law-enforcement-investigator-plus";
    }

    @Override
    public String toString() {
      return "Nuix Law Enforcement Plus Workstation";
    }
  },
  ULTIMATE {
    @Override
    public String toNuixString() {
      return "ultimate-workstation";
    }

    @Override
    public String toString() {
      return "Nuix Ultimate Workstation";
    }
  },
  /**
   * ANY has no identifier form of its own and returns the placeholder "n/a" from toNuixString.
   */
  ANY {
    @Override
    public String toNuixString() {
      return "n/a";
    }

    @Override
    public String toString() {
      return "Any";
    }
  },
  /**
   * The lone semicolon ends the constant list so that the abstract members can follow.
   */
  ;

  /**
   * Redeclaring toString as abstract forces each constant to override it instead of inheriting the
   * constant name. Printing a value therefore shows the display text, while Enum.valueOf and
   * name() still use the constant name.
   */
  @Override
  public abstract String toString();
  /**
   * Returns the identifier form, for example "enterprise-workstation" for EDISCOVERY. ANY returns
   * only a placeholder.
   */
  public abstract String toNuixString();
}
