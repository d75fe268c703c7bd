/*
 * Carries a network reply's status code, header map, text body and optional raw bytes, and
 * flattens them into a Parcel so the reply can be passed between Android components. The Parcel
 * constructor rebuilds an instance by reading the fields back in the exact order writeToParcel
 * wrote them.
 */
package de.dalnolio.smaccloud.base;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Response of a network request: status code, headers, the response text
 * and, if needed, the raw response bytes.
 */
public class NetworkResponse implements Parcelable {

    private int statusCode;

    private HashMap<String, String> headers;

    private String response;

    private byte[] rawResponse;

    public NetworkResponse() {}

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.statusCode);
        dest.writeSerializable(this.headers);
        dest.writeString(this.response);
        dest.writeByteArray(this.rawResponse);
    }

    /**
     * Reads must mirror writeToParcel's order (int, serializable, string, byte array); changing
     * one side alone misaligns every later field.
     */
    protected NetworkResponse(Parcel in) {
        this.statusCode = in.readInt();
        this.headers = (HashMap<String, String>) in.readSerializable();
        this.response = in.readString();
        // createByteArray pairs with writeByteArray, returning a new array or null when null was
        // written.
        this.rawResponse = in.createByteArray();
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Android finds this factory by the exact field name CREATOR when unparceling.
     */
    public static final Creator<NetworkResponse> CREATOR = new Creator<NetworkResponse>() {
        @Override
        public NetworkResponse createFromParcel(Parcel source) {
            return new NetworkResponse(source);
        }

        @Override
        public NetworkResponse[] newArray(int size) {
            return new NetworkResponse[size];
        }
    };

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setRawResponse(byte[] rawResponse) {
        this.rawResponse = rawResponse;
    }
}
