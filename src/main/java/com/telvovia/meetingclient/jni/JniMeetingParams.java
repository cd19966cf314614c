/*
 * Holds the join values that JniMeetingClient.connect hands to native code. They are filled in
 * through the Builder and copied into final fields by the private constructor. Each setter stores
 * one value and returns the same builder, so calls can be chained, and build can be called any
 * number of times. Values are stored exactly as given, with no checking or trimming.
 */
package com.telvovia.meetingclient.jni;

/**
 * The join parameters of a meeting, immutable once built. Unset strings are null and unset
 * flags false. The native side reads them all; Java reads only the ones with getters.
 */
public class JniMeetingParams {
    private final String mAppName;
    private final String mToken;
    private final String mPhoneNumber;
    private final String mCallbackPhoneNumber;
    private final String mAccessCode;
    private final String mModeratorPin;
    private final String mSbcUrl;
    private final String mGatewayUrl;
    private final String mPassword;
    private final String mAttendeeName;
    private final String mAttendeeEmail;
    private final boolean mChatEnabled;
    private final boolean mAudioRequired;
    private final boolean mMicrophoneRequired;
    private final boolean mCameraRequired;

    /**
     * Reachable only through Builder.build. Each field is read from the builder once, so later
     * builder changes never reach an object already built.
     */
    private JniMeetingParams(final Builder builder) {
        mAppName = builder.mAppName;
        mToken = builder.mToken;
        mPhoneNumber = builder.mPhoneNumber;
        mCallbackPhoneNumber = builder.mCallbackPhoneNumber;
        mAccessCode = builder.mAccessCode;
        mModeratorPin = builder.mModeratorPin;
        mSbcUrl = builder.mSbcUrl;
        mGatewayUrl = builder.mGatewayUrl;
        mPassword = builder.mPassword;
        mAttendeeName = builder.mAttendeeName;
        mAttendeeEmail = builder.mAttendeeEmail;
        mChatEnabled = builder.mChatEnabled;
        mAudioRequired = builder.mAudioRequired;
        mMicrophoneRequired = builder.mMicrophoneRequired;
        mCameraRequired = builder.mCameraRequired;
    }

    /**
     * Getters return the stored references unchanged, so any value never set comes back as null.
     */
    public String getAccessCode() {
        return mAccessCode;
    }

    public String getModeratorPin() {
        return mModeratorPin;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getAttendeeName() {
        return mAttendeeName;
    }

    public String getAttendeeEmail() {
        return mAttendeeEmail;
    }

    /**
     * The only flag with a getter; the other three flags are read by native code alone.
     */
    public boolean isChatEnabled() {
        return mChatEnabled;
    }

    /**
     * Each build() copies the current values, so a builder can be changed and reused.
     */
    public static class Builder {
        /**
         * These are the values build copies for any setter never called. JniMeetingClient starts
         * from an object built with none set.
         */
        private String mAppName = null;
        private String mToken = null;
        private String mPhoneNumber = null;
        private String mCallbackPhoneNumber = null;
        private String mAccessCode = null;
        private String mModeratorPin = null;
        private String mSbcUrl = null;
        private String mGatewayUrl = null;
        private String mPassword = null;
        private String mAttendeeName = null;
        private String mAttendeeEmail = null;
        private boolean mChatEnabled = false;
        private boolean mAudioRequired = false;
        private boolean mMicrophoneRequired = false;
        private boolean mCameraRequired = false;

        /**
         * Returns a new object on each call. For example, building, setting a different token and
         * building again gives two objects with different tokens, and the first keeps its original
         * one.
         */
        public JniMeetingParams build() {
            return new JniMeetingParams(this);
        }

        /**
         * Like every setter here, it accepts null or empty strings without complaint, and the last
         * call for a field wins.
         */
        public Builder setAppName(final String appName) {
            mAppName = appName;
            return this;
        }

        public Builder setToken(final String token) {
            mToken = token;
            return this;
        }

        public Builder setPhoneNumber(final String phoneNumber) {
            mPhoneNumber = phoneNumber;
            return this;
        }

        public Builder setCallbackPhoneNumber(final String callbackPhoneNumber) {
            mCallbackPhoneNumber = callbackPhoneNumber;
            return this;
        }

        public Builder setAccessCode(final String accessCode) {
            mAccessCode = accessCode;
            return this;
        }

        public Builder setModeratorPin(final String moderatorPin) {
            mModeratorPin = moderatorPin;
            return this;
        }

        public Builder setSbcUrl(final String sbcUrl) {
            mSbcUrl = sbcUrl;
            return this;
        }

        public Builder setGatewayUrl(final String gatewayUrl) {
            mGatewayUrl = gatewayUrl;
            return this;
        }

        /**
         * Stored as given; getPassword later returns this same String reference.
         */
        public Builder setPassword(final String password) {
            mPassword = password;
            return this;
        }

        public Builder setAttendeeName(final String attendeeName) {
            mAttendeeName = attendeeName;
            return this;
        }

        public Builder setAttendeeEmail(final String attendeeEmail) {
            mAttendeeEmail = attendeeEmail;
            return this;
        }

        public Builder setChatEnabled(final boolean chatEnabled) {
            mChatEnabled = chatEnabled;
            return this;
        }

        public Builder setAudioRequired(final boolean audioRequired) {
            mAudioRequired = audioRequired;
            return this;
        }

        public Builder setMicrophoneRequired(final boolean microphoneRequired) {
            mMicrophoneRequired = microphoneRequired;
            return this;
        }

        /**
         * Overwrites any earlier value, like the other setters. Nothing on the Java side reads
         * this flag.
         */
        public Builder setCameraRequired(final boolean cameraRequired) {
            mCameraRequired = cameraRequired;
            return this;
        }
    }
}
