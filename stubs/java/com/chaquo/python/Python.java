/*
 * Stand-in for Chaquopy's com.chaquo.python.Python, which needs Android's native libpython and
 * cannot run on the JVM. Only the members the launcher calls (PythonServer) are here; the work
 * is done by Jython (org.python:jython-standalone), a Python 2.7 interpreter for the JVM.
 */
package com.chaquo.python;

import org.python.core.Py;
import org.python.core.PySystemState;
import org.python.core.imp;

import java.util.Properties;

public class Python {
    /** What a platform hands the interpreter at start; AndroidPlatform is the one the launcher uses. */
    public abstract static class Platform {
    }

    private static Python instance;

    private Python() {
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    /** Starts the interpreter; like Chaquopy's, only once per process. */
    public static synchronized void start(Platform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        Properties props = new Properties();
        props.setProperty("python.import.site", "false");
        props.setProperty("python.cachedir.skip", "true");
        props.setProperty("python.console.encoding", "UTF-8");
        PySystemState.initialize(System.getProperties(), props, new String[0]);
        instance = new Python();
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    /** Imports a module (as Python's import statement does) and returns it. */
    public PyObject getModule(String name) {
        return PyObject.wrap(imp.load(name));
    }
}
