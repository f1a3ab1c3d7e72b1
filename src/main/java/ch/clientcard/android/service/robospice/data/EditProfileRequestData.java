/*
 * Carries the token plus the new email or phone, as the /SetProfile body and between screens as a
 * parcel; the parcel holds three strings written and read in the same fixed order.
 */
package ch.clientcard.android.service.robospice.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Body of the /SetProfile call that changes only the email or the phone. It is also handed to the
 * phone and email screens as an intent extra, hence Parcelable.
 */
public class EditProfileRequestData implements Parcelable {

    private String token;
    private String email;
    private String phone;

    public EditProfileRequestData() {
    }

    /**
     * Reads token, email, phone in the order writeToParcel writes them; reordering either side
     * mixes up the values, and null strings pass through as null.
     */
    protected EditProfileRequestData(Parcel in) {
        token = in.readString();
        email = in.readString();
        phone = in.readString();
    }

    /**
     * Android rebuilds the object, or an array of them, from a parcel through this.
     */
    public static final Creator<EditProfileRequestData> CREATOR = new Creator<EditProfileRequestData>() {
        @Override
        public EditProfileRequestData createFromParcel(Parcel in) {
            return new EditProfileRequestData(in);
        }

        @Override
        public EditProfileRequestData[] newArray(int size) {
            return new EditProfileRequestData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(email);
        dest.writeString(phone);
    }

    /**
     * Write-only here; the token is read back only by the parcel code.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
