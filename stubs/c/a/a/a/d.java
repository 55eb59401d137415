/*
 * Stand-in for an outside state-machine library that the app ships only in obfuscated form
 * (package c.a.a.a); no served package offers this API. d is an event: it makes edges to steps
 * and, when fired on a context, moves the context along the edge for this event that leaves the
 * context's step.
 */
package c.a.a.a;

public class d {
    d() {
    }

    /** Edge on this event to a final step. */
    public j a(h target) {
        target.last = true;
        return new j(this, target);
    }

    /** Edge on this event to an intermediate step. */
    public j b(h target) {
        return new j(this, target);
    }

    /**
     * Fires this event on ctx: when ctx's step has an edge on it, ctx enters the edge's target and
     * the target's handler runs at once. Otherwise (no context, no step, a final step, or no such
     * edge) nothing happens.
     */
    public void b(f ctx) {
        if (ctx == null || ctx.step == null || ctx.step.last)
            return;
        for (j edge : ctx.step.edges) {
            if (edge.event == this) {
                ctx.step = edge.target;
                edge.target.enter(ctx);
                return;
            }
        }
    }
}
