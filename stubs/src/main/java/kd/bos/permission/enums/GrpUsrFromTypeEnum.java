/*
 * Stand-in for the platform's GrpUsrFromTypeEnum: how a user came into a user group.
 */
package kd.bos.permission.enums;

public enum GrpUsrFromTypeEnum {
    HAND_ADD
}
