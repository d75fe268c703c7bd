/*
 * Describes one chunk of a chunked file upload: the upload it belongs to, its index out of the
 * total chunk count, the file and chunk sizes, the content type and completed/running flags. Gson
 * maps each field to the JSON key in its annotation. The same fields travel between Android
 * components as a Parcel: writeToParcel writes them in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that order.
 */
package de.dalnolio.smaccloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ChunkMetaData implements Parcelable {

    @SerializedName("UploadUid")
    public String uploadUid;
    @SerializedName("FileName")
    public String fileName;
    @SerializedName("ChunkIndex")
    public int chunkIndex;
    @SerializedName("TotalChunks")
    public int totalChunks;
    @SerializedName("TotalFileSize")
    public long totalFileSize;
    @SerializedName("ContentType")
    public String contentType;
    @SerializedName("IsCompleted")
    public boolean isCompleted;
    @SerializedName("IsRunning")
    public boolean isRunning;
    @SerializedName("ChunkSize")
    public long chunkSize;
    @SerializedName("Org_Id")
    public long orgId;

    public ChunkMetaData() {
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.uploadUid);
        parcel.writeString(this.fileName);
        parcel.writeInt(this.chunkIndex);
        parcel.writeInt(this.totalChunks);
        parcel.writeLong(this.totalFileSize);
        parcel.writeString(this.contentType);
        // Each boolean is written as a single byte, 1 for true and 0 for false, and the reader
        // turns it back with != 0.
        parcel.writeByte(this.isCompleted ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.isRunning ? (byte) 1 : (byte) 0);
        parcel.writeLong(this.chunkSize);
        parcel.writeLong(this.orgId);
    }

    protected ChunkMetaData(Parcel parcel) {
        this.uploadUid = parcel.readString();
        this.fileName = parcel.readString();
        this.chunkIndex = parcel.readInt();
        this.totalChunks = parcel.readInt();
        this.totalFileSize = parcel.readLong();
        this.contentType = parcel.readString();
        this.isCompleted = parcel.readByte() != 0;
        this.isRunning = parcel.readByte() != 0;
        this.chunkSize = parcel.readLong();
        this.orgId = parcel.readLong();
    }

    public static final Creator<ChunkMetaData> CREATOR = new Creator<ChunkMetaData>() {
        @Override
        public ChunkMetaData createFromParcel(Parcel pParcel) {
            return new ChunkMetaData(pParcel);
        }

        @Override
        public ChunkMetaData[] newArray(int pSize) {
            return new ChunkMetaData[pSize];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
