/*
 * Replacement for the guild SDK's system message: n the event (GuildServer.SYS_JOIN / SYS_QUIT),
 * o its JSON payload ({"userName":...}).
 */
package i2;

public class g_2 extends f_2 {
    public int n;
    public String o;
}
