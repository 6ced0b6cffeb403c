package es.lannerio.appvisadorcity.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A featured item of the home pager. The image is a web address or a drawable name.
 */
public class Destacat implements Parcelable {

    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("image")
    @Expose
    private String image;

    protected Destacat(Parcel in) {
        text = in.readString();
        url = in.readString();
        image = in.readString();
    }

    public static final Creator<Destacat> CREATOR = new Creator<Destacat>() {
        @Override
        public Destacat createFromParcel(Parcel in) {
            return new Destacat(in);
        }

        @Override
        public Destacat[] newArray(int size) {
            return new Destacat[size];
        }
    };

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(url);
        dest.writeString(image);
    }
}
