package com.prinorix.network;

/**
 * Error reported by the server in an "error" object.
 */
public class ErrorDetails
{
    private int code;
    private String description;

    public int getCode()
    {
        return code;
    }

    public String getDescription()
    {
        return description;
    }
}
