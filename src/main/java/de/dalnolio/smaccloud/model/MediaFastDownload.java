/*
 * Tracks progress for one multi-range download of a media item: how many range tasks have finished
 * and how many bytes have arrived so far. Gson maps these fields to JSON keys, and the class
 * passes between Android components as a Parcelable. Reading mirrors writing field by field,
 * including the duplicated byte count.
 */
package de.dalnolio.smaccloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MediaFastDownload implements Parcelable{

    @SerializedName("id")
    public long fastDownloadId;
    @SerializedName("mediaId")
    public int mediaId;
    @SerializedName("finishThread")
    public int finishedThreads;
    @SerializedName("downloadedByte")
    public long downloadedBytes;
    /** Range tasks that ended without their whole range; counted while they run, not parcelled. */
    public int failedThreads;

    public MediaFastDownload() {
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.fastDownloadId);
        parcel.writeInt(this.mediaId);
        parcel.writeInt(this.finishedThreads);
        parcel.writeLong(this.downloadedBytes);
        // downloadedBytes is written a second time here. The constructor reads and drops that long
        // so its read position stays aligned, so changing either side alone throws the parcel out
        // of step.
        parcel.writeLong(this.downloadedBytes);
    }

    protected MediaFastDownload(Parcel parcel) {
        this.fastDownloadId = parcel.readLong();
        this.mediaId = parcel.readInt();
        this.finishedThreads = parcel.readInt();
        this.downloadedBytes = parcel.readLong();
        // second copy of downloadedBytes, skipped
        parcel.readLong();
    }

    public static final Creator<MediaFastDownload> CREATOR = new Creator<MediaFastDownload>() {
        @Override
        public MediaFastDownload createFromParcel(Parcel pParcel) {
            return new MediaFastDownload(pParcel);
        }

        @Override
        public MediaFastDownload[] newArray(int pSize) {
            return new MediaFastDownload[pSize];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
