/*
 * Stand-in for an outside state-machine library that the app ships only in obfuscated form
 * (package c.a.a.a); no served package offers this API. j is an edge: an event and the step it
 * leads to.
 */
package c.a.a.a;

import java.util.Collections;

public class j {
    final d event;
    final h target;

    j(d event, h target) {
        this.event = event;
        this.target = target;
    }

    /** Adds edges leaving this edge's target step. */
    public j a(j... next) {
        Collections.addAll(target.edges, next);
        return this;
    }
}
