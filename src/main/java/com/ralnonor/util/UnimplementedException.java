package com.ralnonor.util;

/**
 * Thrown where an operation is not supported.
 */
public class UnimplementedException extends RuntimeException
{
    public UnimplementedException()
    {
        super("Unimplemented");
    }
}
