/*
 * Holds five public int constants and has no behavior.
 */
package kotlin.io.FKj.kzdgkngtxgtegidgofhoieo;

public final class uqpymmsmassmrmaslbqvyurquljsv {

    public static final int LSRKJHXYJG = 1993975354;
    public static final int ODJZGNLWBL = -70207392;
    public static final int VXZQOMDHZJ = 1155194853;
    public static final int VZKHVFECFP = 95647529;
    public static final int WWOGZFRRNR = -847786922;
}
