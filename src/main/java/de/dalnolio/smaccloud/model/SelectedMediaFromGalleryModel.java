package de.dalnolio.smaccloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/*
    Upload state of a media item selected from the gallery
 */
public class SelectedMediaFromGalleryModel implements Parcelable {

    /*
        The unique id of the upload
     */
    @SerializedName("UploadUid")
    public String uploadUid;

    /*
        The stored media name
     */
    @SerializedName("MediaName")
    String mediaName;

    /*
        The file path to locate the media
     */
    @SerializedName("MediaBitmapPath")
    String mediaBitmapPath;

    /*
        The file type of the media
     */
    @SerializedName("FileType")
    String fileType;

    /*
        True if the media is compressed, false otherwise
     */
    @SerializedName("CompressMedia")
    boolean compressMedia;

    /*
        True if the merge call is made, false otherwise
     */
    @SerializedName("isMergeCallCompleted")
    boolean mergeCallCompleted;

    /*
        The file path to locate the compressed media
     */
    @SerializedName("CompressMediaPath")
    String compressMediaPath;

    /*
        True if the media upload is completed, false otherwise
     */
    @SerializedName("IsUploadedCompleted")
    boolean uploadedCompleted;

    /*
        True if the media upload sequence is running, false otherwise
     */
    @SerializedName("IsUploadingRunning")
    boolean uploadingRunning;

    /*
        The description of the media
     */
    @SerializedName("MediaDescription")
    String mediaDescription;

    /*
        The progress of uploading the media to server
     */
    @SerializedName("Progress")
    int progress;

    /*
        The current channelId in which media is being uploaded
     */
    @SerializedName("ChannelId")
    int channelId;

    /*
        The current parentId under which media is being uploaded
     */
    @SerializedName("ParentId")
    int parentId;

    /*
        True if the media should be removed from the phone, false otherwise
     */
    @SerializedName("RemoveMediaFromPhone")
    boolean removeMediaFromPhone;
    /*
        The bytes of each chunk uploaded to the server so far
     */
    @SerializedName("downloadedByteChunk")
    long[] uploadedByteChunks;

    /*
        The metadata of the chunks of the media
     */
    @SerializedName("ChunkMetaDataList")
    ArrayList<ChunkMetaData> chunkMetaDataList;


    /**
     * Leaves every field at its Java default: null strings, array and list, false flags and zero
     * ints.
     */
    public SelectedMediaFromGalleryModel() {
    }

    public boolean isCompressMedia() {
        return compressMedia;
    }

    public boolean isMergeCallCompleted() {
        return mergeCallCompleted;
    }

    public String getMediaBitmapPath() {
        return mediaBitmapPath;
    }

    public boolean isUploadedCompleted() {
        return uploadedCompleted;
    }

    public String getMediaName() {
        return mediaName;
    }

    public void setCompressMedia(boolean compressMedia) {
        this.compressMedia = compressMedia;
    }

    public void setMergeCallCompleted(boolean mergeCallCompleted) {
        this.mergeCallCompleted = mergeCallCompleted;
    }

    public void setMediaBitmapPath(String mediaBitmapPath) {
        this.mediaBitmapPath = mediaBitmapPath;
    }

    public void setUploadedCompleted(boolean uploadedCompleted) {
        this.uploadedCompleted = uploadedCompleted;
    }

    public void setMediaName(String mediaName) {
        this.mediaName = mediaName;
    }

    public String getCompressMediaPath() {
        return compressMediaPath;
    }

    public String getFileType() {
        return fileType;
    }

    public int getProgress() {
        return progress;
    }

    public void setCompressMediaPath(String compressMediaPath) {
        this.compressMediaPath = compressMediaPath;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Returns the array itself, not a copy, so changes the caller makes show up in this model.
     */
    public long[] getUploadedByteChunks() {
        return uploadedByteChunks;
    }

    public void setUploadedByteChunks(long[]uploadedByteChunks) {
        this.uploadedByteChunks = uploadedByteChunks;
    }

    /**
     * The list is handed out the same way, so the caller shares it with this model.
     */
    public ArrayList<ChunkMetaData> getChunkMetaDataList() {
        return chunkMetaDataList;
    }

    public void setChunkMetaDataList(ArrayList<ChunkMetaData> chunkMetaDataList) {
        this.chunkMetaDataList = chunkMetaDataList;
    }

    public int getChannelId() {
        return channelId;
    }

    public int getParentId() {
        return parentId;
    }

    public boolean isRemoveMediaFromPhone() {
        return removeMediaFromPhone;
    }

    public String getMediaDescription() {
        return mediaDescription;
    }

    public boolean isUploadingRunning() {
        return uploadingRunning;
    }

    public String getUploadUid() {
        return uploadUid;
    }

    /**
     * Nothing in the parcel is a file descriptor, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcels carry no field names, so the write order here must stay identical to the read order
     * in the Parcel constructor. A new field has to be added to both at the same position.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(uploadUid);
        parcel.writeString(mediaName);
        parcel.writeString(mediaBitmapPath);
        parcel.writeString(fileType);
        // Each boolean goes out as one byte, 1 for true and 0 for false. The reader treats any
        // nonzero byte as true.
        parcel.writeByte((byte) (uploadedCompleted ? 1 : 0));
        parcel.writeByte((byte) (uploadingRunning ? 1 : 0));
        parcel.writeByte((byte) (mergeCallCompleted ? 1 : 0));
        parcel.writeByte((byte) (compressMedia ? 1 : 0));
        parcel.writeByte((byte) (removeMediaFromPhone ? 1 : 0));
        parcel.writeString(compressMediaPath);
        parcel.writeString(mediaDescription);
        parcel.writeInt(progress);
        parcel.writeInt(channelId);
        parcel.writeInt(parentId);
        // A null array or list is written with a null marker and comes back as null, not as an
        // empty one.
        parcel.writeLongArray(uploadedByteChunks);
        parcel.writeTypedList(this.chunkMetaDataList);
    }

    /**
     * Reached through CREATOR. Reads the fields in exactly the order writeToParcel wrote them.
     */
    protected SelectedMediaFromGalleryModel(Parcel in) {
        uploadUid = in.readString();
        mediaName = in.readString();
        mediaBitmapPath = in.readString();
        fileType = in.readString();
        uploadedCompleted = in.readByte() != 0;
        uploadingRunning = in.readByte() != 0;
        mergeCallCompleted = in.readByte() != 0;
        compressMedia = in.readByte() != 0;
        removeMediaFromPhone = in.readByte() != 0;
        compressMediaPath = in.readString();
        mediaDescription = in.readString();
        progress = in.readInt();
        channelId = in.readInt();
        parentId = in.readInt();
        uploadedByteChunks = in.createLongArray();
        chunkMetaDataList = in.createTypedArrayList(ChunkMetaData.CREATOR);
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setRemoveMediaFromPhone(boolean removeMediaFromPhone) {
        this.removeMediaFromPhone = removeMediaFromPhone;
    }

    public void setMediaDescription(String mediaDescription) {
        this.mediaDescription = mediaDescription;
    }

    public void setUploadingRunning(boolean uploadingRunning) {
        this.uploadingRunning = uploadingRunning;
    }

    public void setUploadUid(String uploadUid) {
        this.uploadUid = uploadUid;
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild the model from a
     * Parcel.
     */
    public static final Creator<SelectedMediaFromGalleryModel> CREATOR = new Creator<SelectedMediaFromGalleryModel>() {
        public SelectedMediaFromGalleryModel createFromParcel(Parcel parcel) {
            return new SelectedMediaFromGalleryModel(parcel);
        }

        public SelectedMediaFromGalleryModel[] newArray(int size) {
            return new SelectedMediaFromGalleryModel[size];
        }
    };
}
