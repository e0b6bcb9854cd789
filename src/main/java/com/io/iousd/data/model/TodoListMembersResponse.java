package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;
import com.io.iousd.R;
import com.io.iousd.util.AppLanguage;

import java.util.List;

/**
 * The members of a shared todo list.
 */
@SuppressWarnings("unused")
public class TodoListMembersResponse {

    /** One member of the list. */
    public static class Member {
        /**
         * Not used by label(). This is the member's identifying value as sent.
         */
        @SerializedName("key")
        private String key;

        @SerializedName("device_name")
        private String deviceName;

        /**
         * Defaults to false when absent.
         */
        @SerializedName("me")
        private boolean me;

        @SerializedName("locked")
        private boolean locked;

        @SerializedName("joined_at")
        private String joinedAt;

        @SerializedName("last_seen")
        private String lastSeen;

        public String getDeviceName() {
            return deviceName;
        }

        public String getJoinedAt() {
            return joinedAt;
        }

        public boolean isLocked() {
            return locked;
        }

        public String getKey() {
            return key;
        }

        public boolean isMe() {
            return me;
        }

        public String getLastSeen() {
            return lastSeen;
        }

        /**
         * How this member is labeled: the device name (or a placeholder when
         * none is recorded), with the device icon, or the locked form when the
         * member is shut out.
         */
        public String label() {
            // Both null and empty device names fall back to the localized placeholder.
            String name = deviceName != null && !deviceName.isEmpty()
                    ? deviceName : AppLanguage.str(R.string.no_name);
            // When locked, the localized locked format replaces the fixed prefix entirely.
            return locked ? AppLanguage.str(R.string.member_locked, name)
                    : "\uD83D\uDC64 " + name;
        }
    }

    @SerializedName("success")
    private boolean success;

    @SerializedName("error")
    private String error;

    /**
     * Null, not empty, when the key is missing.
     */
    @SerializedName("members")
    private List<Member> members;

    public boolean isSuccess() {
        return success;
    }

    public List<Member> getMembers() {
        return members;
    }

    public String getError() {
        return error;
    }
}
