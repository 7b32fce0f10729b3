/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.dalvotia.app.and.dailylife.my.show;

public class MyShowItem {
}
