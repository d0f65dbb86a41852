/*
 * Replacement for the guild SDK's join types: an OPEN guild takes players at once, a VERIFY guild
 * does not. code is the guild type GuildInfo.getType() reports.
 */
package i2;

public enum JoinType {
    OPEN(1), VERIFY(3);

    public final int code;

    JoinType(int code) {
        this.code = code;
    }
}
