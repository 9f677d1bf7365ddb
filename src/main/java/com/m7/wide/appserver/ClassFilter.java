/*
 * Predicate that decides by name whether a class is accepted.
 */
package com.m7.wide.appserver;

public interface ClassFilter {
  
  public boolean accept(String className);

}
