/*
 * An immutable result of one address-book lookup. As AddressBookService builds it, addresses is
 * null whenever error is set, errorCode is 0 on success, and alive is reported in both cases.
 */
package com.velvoza.mobile.addressbook;

import com.velvoza.xpmobilesdk.ErrorInfo;

import java.util.List;

/**
 * The address book's answer for one server: its connection URLs, or an error with the service's
 * error code, and whether the service saw the server alive.
 */
public class AddressBookResult {
    private final List<String> addresses;
    private final ErrorInfo error;
    private final int errorCode;
    private final boolean alive;

    AddressBookResult(List<String> addresses, ErrorInfo error, int errorCode, boolean alive) {
        this.addresses = addresses;
        this.error = error;
        this.errorCode = errorCode;
        this.alive = alive;
    }

    public List<String> getAddresses() { return addresses; }
    public ErrorInfo getError() { return error; }
    public int getErrorCode() { return errorCode; }
    public boolean isAlive() { return alive; }
}
