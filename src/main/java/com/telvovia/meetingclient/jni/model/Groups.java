/*
 * Holds at most one entry per role type, as long as entries are only added through
 * updateGroupAttributes.
 */
package com.telvovia.meetingclient.jni.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Group states in the order groups were first reported; an update replaces the group's entry.
 */
public class Groups {
    private final List<GroupAttributes> mGroupsAttributes = new ArrayList<>();

    /**
     * An update replaces the entry in place and keeps its position; a new role type goes to the
     * end.
     */
    public void updateGroupAttributes(final GroupAttributes groupAttributes) {
        for (int i = 0; i < mGroupsAttributes.size(); i++) {
            if (mGroupsAttributes.get(i).mRoleType == groupAttributes.mRoleType) {
                mGroupsAttributes.set(i, groupAttributes);
                return;
            }
        }
        mGroupsAttributes.add(groupAttributes);
    }

    public int getGroupsAttributesCount() {
        return mGroupsAttributes.size();
    }

    public GroupAttributes getGroupAttributesAt(final int index) {
        return mGroupsAttributes.get(index);
    }

    /**
     * Afterwards the next update of any group is added as a new entry.
     */
    public void reset() {
        mGroupsAttributes.clear();
    }
}
