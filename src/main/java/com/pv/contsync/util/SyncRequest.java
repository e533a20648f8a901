/*
 * Carries the settings of one synchronization job between Android components as a Parcelable:
 * paths, a file list, Wi-Fi and charging conditions, server account and behavior flags. Values
 * come from the setters or from a Parcel, and the class does no checking of its own. writeToParcel
 * and the Parcel constructor share one fixed layout: eleven strings, seven booleans stored as
 * text, two ints, then the file list. CREATOR, a SyncRequestCreator, rebuilds instances through
 * the package-private Parcel constructor, so a field added on one side must go in the same
 * position on the other.
 */
package com.pv.contsync.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Synchronization request.
 * 
 */
public final class SyncRequest implements Parcelable {
    /** Alias of the request. */
    private String mAlias;
    /** Description of the request. */
    private String mDescription;
    /** The remote resource. */
    private String mRemotePath;
    /** The local resource. */
    private String mLocalPath;
    /** List of files. */
    private ArrayList<String> mFileList;
    /** Destination of the downloaded file. */
    private String mDestPath;
    /** File name to download. */
    private String mFileName;
    /** File type extension. */
    private String mFileType;
    /** BSSID of the WiFi connection to use. */
    private String mBssid;
    /** SSID of the WiFi connection to use. */
    private String mSsid;
    /** User name of the server. */
    private String mUsername;
    /** Server address. */
    private String mServerAddress;
    /** Wifi only sync. */
    private boolean mWifiOnly;
    /** Charging only sync. */
    private boolean mChargingOnly;
    /** Overwrite the file. */
    private boolean mOverwrite;
    /** Enabled flag. */
    private boolean mEnabled;
    /** Delete remote file after sync. */
    private boolean mDeleteAfter;
    /** Retry count for failed synchronizations, -1 without retry. */
    private int mRetryCount;
    /** Download priority. */
    private int mPriority;
    /** Recursive sync. */
    private boolean mRecursive;
    /** Verbose mode. */
    private boolean mVerbose;

    /** Default constructor. */
    public SyncRequest() {
        // Defaults describe a disabled request with no alias or server: recursive and overwriting,
        // priority 1, no retry (-1) and an empty file list. The remote path and SSID start as
        // empty strings while the other text fields start as null, so readers of these fields must
        // allow for both.
        mEnabled = false;
        mUsername = null;
        mServerAddress = null;
        mRecursive = true;
        mOverwrite = true;
        mPriority = 1;
        mAlias = null;
        mDescription = null;
        mRemotePath = "";
        mLocalPath = null;
        mDestPath = null;
        mFileName = null;
        mFileType = null;
        mWifiOnly = false;
        mChargingOnly = false;
        mBssid = null;
        mSsid = "";

        mEnabled = false;
        mUsername = null;
        mRetryCount = -1;
        mDeleteAfter = false;
        mVerbose = false;
        // A fresh empty list, so getFileList returns a non-null list until setFileList replaces
        // it.
        mFileList = new ArrayList<String>();

    }

    /** Parcelable init. */
    public static final Parcelable.Creator<SyncRequest> CREATOR = new SyncRequestCreator();

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so a mismatch could put values into the wrong fields.
     */
    SyncRequest(final Parcel parcel) {
        mAlias = parcel.readString();
        mDescription = parcel.readString();
        mRemotePath = parcel.readString();
        mLocalPath = parcel.readString();
        mDestPath = parcel.readString();
        mFileName = parcel.readString();
        mFileType = parcel.readString();
        mBssid = parcel.readString();
        mSsid = parcel.readString();
        mUsername = parcel.readString();
        mServerAddress = parcel.readString();
        // Each flag comes back from its text form. new Boolean(String) gives true only for the
        // text true in any letter case, so the values written by writeToParcel round-trip, and a
        // null string reads as false.
        mWifiOnly = new Boolean(parcel.readString());
        mChargingOnly = new Boolean(parcel.readString());
        mEnabled = new Boolean(parcel.readString());
        mRecursive = new Boolean(parcel.readString());
        mOverwrite = new Boolean(parcel.readString());
        mDeleteAfter = new Boolean(parcel.readString());
        mVerbose = new Boolean(parcel.readString());
        // The two ints follow the seven flag strings, retry count first, then priority.
        mRetryCount = parcel.readInt();
        mPriority = parcel.readInt();
        // readStringList fills an existing list, so a new empty one is created first.
        mFileList = new ArrayList<String>();
        parcel.readStringList(mFileList);
    }

    public final void setRemotePath(String remotePath) {
        mRemotePath = remotePath;
    }

    public final String getRemotePath() {
        return mRemotePath;
    }

    public final void setLocalPath(String localPath) {
        mLocalPath = localPath;
    }

    public final String getLocalPath() {
        return mLocalPath;
    }

    public final void setDestPath(String destPath) {
        mDestPath = destPath;
    }

    public final String getDestPath() {
        return mDestPath;
    }

    public final void setFileName(String fileName) {
        mFileName = fileName;
    }

    public final String getFileName() {
        return mFileName;
    }

    public final void setFileType(String fileType) {
        mFileType = fileType;
    }

    public final String getFileType() {
        return mFileType;
    }

    public final void setWifiOnly(boolean wifiOnly) {
        mWifiOnly = wifiOnly;
    }

    public final boolean isWifiOnly() {
        return mWifiOnly;
    }

    public final void setChargingOnly(boolean chargingOnly) {
        mChargingOnly = chargingOnly;
    }

    public final boolean isChargingOnly() {
        return mChargingOnly;
    }

    public final void setBssid(String bssid) {
        mBssid = bssid;
    }

    public final String getBssid() {
        return mBssid;
    }

    public final void setSsid(String ssid) {
        mSsid = ssid;
    }

    public final String getSsid() {
        return mSsid;
    }

    public final void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public final boolean isEnabled() {
        return mEnabled;
    }

    public final void setUsername(final String username) {
        mUsername = username;
    }

    public final String getUsername() {
        return mUsername;
    }

    public final void setServerAddress(final String serverAddress) {
        mServerAddress = serverAddress;
    }

    public final String getServerAddress() {
        return mServerAddress;
    }

    public final void setRecursive(boolean recursive) {
        mRecursive = recursive;
    }

    public final boolean isRecursive() {
        return mRecursive;
    }

    /**
     * Returns the same field as isRecursive, so the two getters always agree.
     */
    public final boolean isRecursiveAllowed() {
        return mRecursive;
    }

    public final void setOverwrite(boolean overwrite) {
        mOverwrite = overwrite;
    }

    public final boolean isOverwrite() {
        return mOverwrite;
    }

    /**
     * Same value as isOverwrite.
     */
    public final boolean isOverwriteAllowed() {
        return mOverwrite;
    }

    public final void setPriority(int priority) {
        mPriority = priority;
    }

    public final int getPriority() {
        return mPriority;
    }

    public final void setAlias(String alias) {
        mAlias = alias;
    }

    public final String getAlias() {
        return mAlias;
    }

    public final void setDescription(String description) {
        mDescription = description;
    }

    public final String getDescription() {
        return mDescription;
    }

    public final void setDeleteAfter(boolean deleteAfter) {
        mDeleteAfter = deleteAfter;
    }

    public final boolean isDeleteAfter() {
        return mDeleteAfter;
    }

    /**
     * No range check is made, so any int is stored, including the -1 the default constructor uses.
     */
    public final void setRetryCount(int retryCount) {
        mRetryCount = retryCount;
    }

    public final int getRetryCount() {
        return mRetryCount;
    }

    /** Get the list of files. */
    public final ArrayList<String> getFileList() {
        // Returns the stored list itself, not a copy, so the caller's changes show up in this
        // request and in what writeToParcel writes.
        return mFileList;
    }

    /**
     * Set the list of files.
     * 
     * @param files
     */
    public final void setFileList(ArrayList<String> files) {
        // Keeps the caller's list by reference, so later changes the caller makes to it also
        // change this request.
        this.mFileList = files;
    }

    @Override
    public final int describeContents() {
        // Returns no flags such as CONTENTS_FILE_DESCRIPTOR, because the parcel holds only strings
        // and ints.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // This write order is the layout the Parcel constructor reads back, so the two must change
        // together.
        dest.writeString(mAlias);
        dest.writeString(mDescription);
        dest.writeString(mRemotePath);
        dest.writeString(mLocalPath);
        dest.writeString(mDestPath);
        dest.writeString(mFileName);
        dest.writeString(mFileType);
        dest.writeString(mBssid);
        dest.writeString(mSsid);
        dest.writeString(mUsername);
        dest.writeString(mServerAddress);
        // Booleans go out as the text true or false, which the constructor parses back with new
        // Boolean(String).
        dest.writeString(String.valueOf(mWifiOnly));
        dest.writeString(String.valueOf(mChargingOnly));
        dest.writeString(String.valueOf(mEnabled));
        dest.writeString(String.valueOf(mRecursive));
        dest.writeString(String.valueOf(mOverwrite));
        dest.writeString(String.valueOf(mDeleteAfter));
        dest.writeString(String.valueOf(mVerbose));
        dest.writeInt(mRetryCount);
        dest.writeInt(mPriority);
        // Written last; the constructor reads it into a new ArrayList after the two ints.
        dest.writeStringList(mFileList);
    }
}
