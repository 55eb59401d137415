/*
 * Stand-in for an outside state-machine library that the app ships only in obfuscated form
 * (package c.a.a.a); no served package offers this API. g is the handler a step runs when a
 * context enters it (callers pass it as a lambda and never name it).
 */
package c.a.a.a;

public interface g {
    void a(h step, f ctx);
}
