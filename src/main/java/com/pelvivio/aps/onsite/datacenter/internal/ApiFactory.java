/*
 * Finds a BaseApi implementation by naming convention and creates it by reflection: for interface
 * p.Foo it loads p.impl.FooImpl and calls its no-argument constructor. For example,
 * UploadSelfieAndSignatureApi resolves to UploadSelfieAndSignatureApiImpl in the impl package.
 */
package com.pelvivio.aps.onsite.datacenter.internal;

import com.pelvivio.aps.onsite.datacenter.BaseApi;

public class ApiFactory {

    public <T extends BaseApi> T create(Class<T> clazz) {
        String packageName = clazz.getPackage().getName();
        String implClassName = packageName + ".impl." + clazz.getSimpleName() + "Impl";

        Class<?> implClass;
        try {
            implClass = Class.forName(implClassName);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("No implementation for " + clazz.getSimpleName());
        }

        try {
            // The cast is unchecked here. A missing class, an abstract class or an inaccessible
            // constructor each surface as a RuntimeException that carries the class name.
            return (T) implClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("Can not instantiate " + implClassName);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("No access for " + implClassName);
        }
    }
}
