/*
 * An immutable record of an available app update: version code and name, download location and
 * expected SHA-256 digest. Equality and the hash code cover all four fields, so two instances that
 * describe the same release compare equal and hash alike.
 */
package app.onboarding;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateInfo {
    public final String downloadUrl;
    public final int versionCode;
    public final String versionName;
    public final String sha256;

    public UpdateInfo(int versionCode, String versionName, String downloadUrl, String sha256) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.downloadUrl = downloadUrl;
        this.sha256 = sha256;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UpdateInfo)) {
            return false;
        }
        UpdateInfo info = (UpdateInfo) other;
        if (this.versionCode != info.versionCode) {
            return false;
        }
        if (!Intrinsics.areEqual(this.versionName, info.versionName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.downloadUrl, info.downloadUrl)) {
            return false;
        }
        return Intrinsics.areEqual(this.sha256, info.sha256);
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-multiplier combination. All three strings are dereferenced here, so
        // each must be non-null for hashCode, unlike in equals.
        int result = Integer.hashCode(this.versionCode) * 31;
        result = (this.versionName.hashCode() + result) * 31;
        result = (this.downloadUrl.hashCode() + result) * 31;
        return this.sha256.hashCode() + result;
    }

    @Override
    public final String toString() {
        // The text starts with "Info(" rather than the class name.
        return "Info(code=" + this.versionCode + ", name=" + this.versionName + ", url=" + this.downloadUrl + ", sha256=" + this.sha256 + ")";
    }
}
