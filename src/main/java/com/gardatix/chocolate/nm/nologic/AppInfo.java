/*
 * Holds an app's display label and package name in two public, mutable fields.
 */
package com.gardatix.chocolate.nm.nologic;

public final class AppInfo {
    public String label;
    public String packageName;

}
