/*
 * Stand-in for an outside state-machine library that the app ships only in obfuscated form
 * (package c.a.a.a); no served package offers this API. c_2 is a built flow: it starts a context at
 * its start step, keeps the context last started, and saves it to / restores it from a Bundle
 * under the flow's name, finding the step again by its name.
 */
package c.a.a.a;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class c_2 {
    private final h start;
    private final String name;
    private f current;

    c_2(h start, String name) {
        this.start = start;
        this.name = name;
    }

    /** Starts (or restarts) the flow on ctx: ctx enters the start step and its handler runs. */
    public void b(f ctx) {
        current = ctx;
        ctx.step = start;
        start.enter(ctx);
    }

    /** Starts the flow on a new plain context. */
    public void b() {
        b(new f());
    }

    /** The context last started or restored, null before either. */
    public f a() {
        return current;
    }

    /** Saves the current context with its step's name. */
    public void b(Bundle out) {
        out.putParcelable(name, current);
    }

    /** Restores the context saved by b(Bundle) and finds its step by name; runs no handler. */
    public void a(Bundle in) {
        in.setClassLoader(f.class.getClassLoader());
        current = in.getParcelable(name);
        if (current == null)
            return;
        List<h> seen = new ArrayList<>();
        seen.add(start);
        for (int i = 0; i < seen.size(); i++) {
            h s = seen.get(i);
            if (s.name.equals(current.stepName)) {
                current.step = s;
                return;
            }
            for (j edge : s.edges)
                if (!seen.contains(edge.target))
                    seen.add(edge.target);
        }
    }
}
