/*
 * Gender values that Gson writes and reads as the lowercase strings male, female and other.
 */
package ch.clientcard.android.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public enum Gender {
    @Expose
    @SerializedName("male")
    MALE,
    @Expose
    @SerializedName("female")
    FEMALE,
    @Expose
    @SerializedName("other")
    OTHER
}
