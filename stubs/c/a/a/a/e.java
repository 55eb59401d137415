/*
 * Stand-in for an outside state-machine library that the app ships only in obfuscated form
 * (package c.a.a.a); no served package offers this API. e makes steps and events and builds a
 * flow that starts at a given step; the flow's name is its key in a saved Bundle.
 */
package c.a.a.a;

import java.util.Collections;

public class e {
    private final h start;
    private final String name;

    private e(h start, String name) {
        this.start = start;
        this.name = name;
    }

    /** A named step. */
    public static h a(String name) {
        return new h(name);
    }

    /** An event. */
    public static d b() {
        return new d();
    }

    /** A builder for the flow called name that starts at start. */
    public static e a(h start, String name) {
        return new e(start, name);
    }

    /** Adds edges leaving the start step. */
    public e a(j... edges) {
        Collections.addAll(start.edges, edges);
        return this;
    }

    /** Builds the flow. */
    public c_2 a() {
        return new c_2(start, name);
    }
}
