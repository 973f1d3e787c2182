/*
 * Stand-in for Chaquopy's com.chaquo.python.PyObject (see Python.java): a Python object seen
 * from Java, here a Jython object. Only the members the launcher calls.
 */
package com.chaquo.python;

import org.python.core.Py;

public class PyObject {
    private final org.python.core.PyObject obj;

    private PyObject(org.python.core.PyObject obj) {
        this.obj = obj;
    }

    /** Python's None becomes null, as Chaquopy does. */
    static PyObject wrap(org.python.core.PyObject obj) {
        return obj == null || obj == Py.None ? null : new PyObject(obj);
    }

    private static org.python.core.PyObject toPython(Object value) {
        return value instanceof PyObject ? ((PyObject) value).obj : Py.java2py(value);
    }

    /** The attribute [key], or null when there is none. */
    public PyObject get(Object key) {
        return wrap(obj.__findattr__(String.valueOf(key)));
    }

    /** Sets the attribute [key]; returns its earlier value. */
    public PyObject put(String key, Object value) {
        PyObject old = get(key);
        obj.__setattr__(key, toPython(value));
        return old;
    }

    /** Calls the method [name]; a None result is null. Python exceptions surface as PyException. */
    public PyObject callAttr(String name, Object... args) {
        org.python.core.PyObject[] pyArgs = new org.python.core.PyObject[args.length];
        for (int i = 0; i < args.length; i++) pyArgs[i] = toPython(args[i]);
        return wrap(obj.invoke(name, pyArgs));
    }

    /** Python's str(). */
    @Override
    public String toString() {
        return obj.__str__().toString();
    }
}
