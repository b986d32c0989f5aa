/*
 * Marks a method for code injection with an injection method and an insertion place; CLASS
 * retention keeps the mark in class files but not visible to runtime reflection.
 */
package com.sysafen.enhance.injection.tools;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method into which Enhance code is injected, and where in the method it goes.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Inject {
    InjectionMethod method();

    InsertionLocation insertion();
}
