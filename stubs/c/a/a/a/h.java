/*
 * Stand-in for an outside state-machine library that the app ships only in obfuscated form
 * (package c.a.a.a); no served package offers this API. h is a named step of a flow. It keeps the
 * edges that leave it and the handler run when a context enters it.
 */
package c.a.a.a;

import java.util.ArrayList;
import java.util.List;

public class h {
    final String name;
    final List<j> edges = new ArrayList<>();
    boolean last;
    private g handler;

    h(String name) {
        this.name = name;
    }

    /** Sets the handler run when a context enters this step. */
    public void a(g handler) {
        this.handler = handler;
    }

    void enter(f ctx) {
        if (handler != null)
            handler.a(this, ctx);
    }
}
