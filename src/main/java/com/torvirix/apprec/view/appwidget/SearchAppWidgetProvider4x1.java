/*
 * A wide search widget that uses the base provider's label, action and layout unchanged.
 */
package com.torvirix.apprec.view.appwidget;

public class SearchAppWidgetProvider4x1 extends BaseSearchAppWidgetProvider {

}
