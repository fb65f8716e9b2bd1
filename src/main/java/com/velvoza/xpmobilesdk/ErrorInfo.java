/*
 * Carries an integer error code, an optional description and an optional string map of extras so
 * callbacks can report a failure. The code is fixed at construction, the description can only be
 * set by the two-argument constructor, and extras can be attached later; getCode and getErrorCode
 * return the same value.
 */
package com.velvoza.xpmobilesdk;

import java.util.HashMap;

/**
 * ErrorInfo is used inside callbacks to return the error code and error string occurred.
 */
public class ErrorInfo
{
    private int code;
    /**
     * Stays null when the one-argument constructor is used, and toString then prints the word
     * null.
     */
    private String description = null;
    private HashMap<String, String> extras = null;

    /**
     * The constructor simply takes the error code and nulls description 
     * @param ec
     */
    public ErrorInfo(int ec)
    {
        code = ec;
    }

    /**
     * The constructor takes the error code and error string. 
     * @param ec
     * @param description
     */
    public ErrorInfo(int ec, String description)
    {
        code = ec;
        this.description = description;
    }

    /**
     * Method returns the error code.
     * @return
     */
    public int getCode()
    {
        return code;
    }

    public int getErrorCode()
    {
        return code;
    }

    /**
     * Method returns the error description
     * @return
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Method can be used to set the extra data with errors
     * @param m - Hashmap containing the extra data
     */
    public void setExtras(HashMap<String, String> m)
    {
        // Keeps the caller's map itself, so later changes to it show through getExtras; setDetails
        // writes the same field, and whichever of the two is called last wins.
        extras = m;
    }

    public void setDetails(HashMap<String, String> m)
    {
        extras = m;
    }
    
    /**
     * Method returns the extra data as HashMap if not null 
     */
    public HashMap<String, String> getExtras()
    {
        return extras;
    }
    /**
     * Method provides simple instruments for debugging
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("ErrorCode: ");
        sb.append(code);
        sb.append("; ");
        sb.append("Description: ");
        sb.append(description);
        
        return sb.toString();
    }
}
