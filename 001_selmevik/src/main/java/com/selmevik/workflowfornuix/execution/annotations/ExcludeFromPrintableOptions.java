package com.selmevik.workflowfornuix.execution.annotations;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** annotation that tells printable options to exclude the field from printing */
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ExcludeFromPrintableOptions{}
