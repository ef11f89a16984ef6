package com.elnovik.connection;

/**
 * Common part of the community API responses. errorCode is not sent by the server; it is filled
 * from error by ErrorCodeMapper.
 */
public class BaseResponse {
    public boolean success;
    public String  error;
    public int     errorCode;
}
