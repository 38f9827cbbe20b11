/*
 * Stand-in for the platform's AssignModEnum: add to or take away from an assignment.
 */
package kd.bos.permission.enums;

public enum AssignModEnum {
    ASSIGNMODE_INCREMENT, ASSIGNMODE_CANCEL
}
