/*
 * Declares an interface with one method, refresh, taking no arguments and returning nothing.
 */
package com.velvoza.mobile.ux;

public interface Refreshable {

    void refresh();
}
