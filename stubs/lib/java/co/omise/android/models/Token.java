// Stand-in for the Omise Android SDK's Token (co.omise:omise-android 2.x), not the real library: a parcelable card token id (the stand-in never issues one).
package co.omise.android.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Token implements Parcelable {

    public final String id;

    public Token(String id) {
        this.id = id;
    }

    protected Token(Parcel in) {
        id = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Token> CREATOR = new Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel in) {
            return new Token(in);
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };
}
