/*
 * Empty base type for objects that are exposed to page scripts.
 */
package com.torvirix.common.view;

public class BaseJavascriptBinder {
}
