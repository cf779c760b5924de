/*
 * Stand-in for ksoap2-android's SoapObject (no registry here serves the library): a named element
 * with its properties in order. Parsed answers are untyped, so their name is "anyType", and an
 * empty element prints as "anyType{}".
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject implements KvmSerializable {
    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.setName(name);
        info.setValue(value);
        return addProperty(info);
    }

    public SoapObject addProperty(PropertyInfo info) {
        properties.add(info);
        return this;
    }

    @Override
    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    @Override
    public int getPropertyCount() {
        return properties.size();
    }

    @Override
    public void getPropertyInfo(int index, PropertyInfo info) {
        info.setName(properties.get(index).getName());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (PropertyInfo info : properties) {
            sb.append(info.getName()).append('=').append(info.getValue()).append("; ");
        }
        return sb.append('}').toString();
    }
}
