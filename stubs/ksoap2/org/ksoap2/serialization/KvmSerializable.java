/*
 * Stand-in for ksoap2-android's KvmSerializable (no registry here serves the library): an object
 * that is written as an element whose children are its properties, in index order.
 */
package org.ksoap2.serialization;

public interface KvmSerializable {
    Object getProperty(int index);

    int getPropertyCount();

    /** Fills the name of the property at index; the value comes from getProperty. */
    void getPropertyInfo(int index, PropertyInfo info);
}
