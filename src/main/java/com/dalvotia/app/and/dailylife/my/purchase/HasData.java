/*
 * Declares a package-private marker interface with no members.
 */
package com.dalvotia.app.and.dailylife.my.purchase;

interface HasData {
}
