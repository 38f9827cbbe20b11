/*
 * Stand-in for the platform's UserGroupAssignUserReq: users to add to (INCREMENT) or take from
 * (CANCEL) each user group.
 */
package kd.bos.permission.model.perm.req;

import java.util.Map;
import java.util.Set;

import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;

/**
 * Keeps the given group-to-users map, mode, source type and reason; getGroupUsers returns that
 * same map, not a copy.
 */
public class UserGroupAssignUserReq {
    private final Map<Long, Set<Long>> groupUsers;
    private final AssignModEnum mode;
    private final GrpUsrFromTypeEnum fromType;
    private final String reason;

    public UserGroupAssignUserReq(Map<Long, Set<Long>> groupUsers, AssignModEnum mode, GrpUsrFromTypeEnum fromType, String reason) {
        this.groupUsers = groupUsers;
        this.mode = mode;
        this.fromType = fromType;
        this.reason = reason;
    }

    public Map<Long, Set<Long>> getGroupUsers() {
        return groupUsers;
    }

    public AssignModEnum getMode() {
        return mode;
    }

    public GrpUsrFromTypeEnum getFromType() {
        return fromType;
    }

    public String getReason() {
        return reason;
    }
}
