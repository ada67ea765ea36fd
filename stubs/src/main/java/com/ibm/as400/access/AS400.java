/*
 * Stand-in for the IBM Toolbox for Java class com.ibm.as400.access.AS400, with only the members
 * the collector calls. It stands for the IBM i system that this JVM runs on (the stand-in host).
 */
package com.ibm.as400.access;

public class AS400 {
    public AS400() { }
    public void setGuiAvailable(boolean available) { }
    public void setMustUseSockets(boolean mustUseSockets) { }
    public void setUsePasswordCache(boolean usePasswordCache) { }
    /** Native calls are possible only in a JVM that runs on the (stand-in) IBM i. */
    public boolean canUseNativeOptimizations() { return "OS/400".equalsIgnoreCase(System.getProperty("os.name", "")); }
    public void disconnectAllServices() { }
}
