/*
 * A source-only annotation for fields that records documentation metadata for a property: its
 * default, its comment, a reference, whether it is dynamic or system-level, and former names.
 */
package com.draririo.albizia;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.FIELD)
public @interface DocProperty
{
  String version() default "<5.1";
  
  String def();
  
  String comment();
  
  String ref() default "N/A";
  
  boolean dynamic() default false;
  
  boolean system() default true;
  
  String[] oldNames() default {};
  
}
