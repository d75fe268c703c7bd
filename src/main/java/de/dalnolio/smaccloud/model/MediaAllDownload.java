/*
 * Carries the ids and download status of one file in a batch download, by Parcel between screens
 * and by Gson to the download job. The Parcel path writes and reads the four ints in one fixed
 * order. The Gson path uses the field names as JSON keys, so renaming a field changes the JSON on
 * both the writing and the reading side.
 */
package de.dalnolio.smaccloud.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One item of a "download all" batch. It travels as a Parcelable list in the "downloadlist"
 * extra, and as Gson JSON in the download job's extras.
 */
public class MediaAllDownload implements Parcelable {

    public int mediaId;
    public int channelId;
    public int versionId;
    // The media's isDownloading value when the batch was made.
    public int downloadStatus;

    public MediaAllDownload() {
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(mediaId);
        parcel.writeInt(channelId);
        parcel.writeInt(versionId);
        parcel.writeInt(downloadStatus);
    }

    /**
     * Reads in the order writeToParcel writes; the two methods must change together or every later
     * value shifts.
     */
    protected MediaAllDownload(Parcel parcel) {
        mediaId = parcel.readInt();
        channelId = parcel.readInt();
        versionId = parcel.readInt();
        downloadStatus = parcel.readInt();
    }

    public static final Creator<MediaAllDownload> CREATOR = new Creator<MediaAllDownload>() {
        @Override
        public MediaAllDownload createFromParcel(Parcel parcel) {
            return new MediaAllDownload(parcel);
        }

        @Override
        public MediaAllDownload[] newArray(int size) {
            return new MediaAllDownload[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
