/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.m7.wide.eclipse.debugger.ui;

class JspWatchExpressionDelegate$1 {}
