/*
 * Stand-in for the platform's CodeRuleInfo: a numbering rule, a prefix and a zero-padded serial.
 */
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String entity;
    private final String prefix;
    private final int digits;

    public CodeRuleInfo(String entity, String prefix, int digits) {
        this.entity = entity;
        this.prefix = prefix;
        this.digits = digits;
    }

    public String getEntity() {
        return entity;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getDigits() {
        return digits;
    }
}
