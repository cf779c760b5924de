/*
 * Implements a fixed set of four status codes as shared instances, looked up from the text the
 * service returns. Each constructor call registers its instance in a static map keyed by its text.
 * fromValue and fromString return that same registered instance.
 */
package com.selritia.services;

import java.io.ObjectStreamException;
import java.util.HashMap;

public class ResponseStatusCode {

    public static final String _Success = "Success";

    public static final String _AuthenticationError = "AuthenticationError";

    public static final String _BadRequest = "BadRequest";

    public static final String _ServerError = "ServerError";

    /**
     * Declared before the four constants, so static initialization creates the map before their
     * constructors put into it; moved below them, the first put would hit a null map.
     */
    private static HashMap _table_ = new HashMap();

    private String _value_;

    public static final ResponseStatusCode Success = new ResponseStatusCode(_Success);

    public static final ResponseStatusCode AuthenticationError = new ResponseStatusCode(_AuthenticationError);

    public static final ResponseStatusCode BadRequest = new ResponseStatusCode(_BadRequest);

    public static final ResponseStatusCode ServerError = new ResponseStatusCode(_ServerError);

    protected ResponseStatusCode(String value) {
        _value_ = value;
        _table_.put(_value_, this);
    }

    public String getValue() {
        return _value_;
    }

    /**
     * Lookup is exact and case-sensitive: Success returns the shared instance, while success or
     * null throws IllegalArgumentException.
     */
    public static ResponseStatusCode fromValue(String value)
            throws IllegalArgumentException {
        ResponseStatusCode enumeration = (ResponseStatusCode)
                _table_.get(value);
        if (enumeration==null) throw new IllegalArgumentException();
        return enumeration;
    }

    public static ResponseStatusCode fromString(String value)
            throws IllegalArgumentException {
        return fromValue(value);
    }

    /**
     * Equality is identity, so two codes match only when they are the same instance.
     */
    public boolean equals(Object obj) {return (obj == this);}
    public int hashCode() { return toString().hashCode();}
    public String toString() { return _value_;}

    /**
     * Returns the registered instance for this object's value through fromValue, throwing
     * IllegalArgumentException if none is registered.
     */
    public Object readResolve() throws ObjectStreamException {
        return fromValue(_value_);
    }
}
