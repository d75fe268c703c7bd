/*
 * RecentItem holds one visit record. populateFromCursor fills it from a database cursor row, and
 * as a Parcelable it is passed between Android components. Gson maps the JSON keys named in the
 * annotations onto the public fields. writeToParcel and the Parcel constructor must handle the
 * same fields in the same order. Dates travel as epoch milliseconds.
 */
package de.dalnolio.smaccloud.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import de.dalnolio.smaccloud.base.Helper;

import java.text.ParseException;
import java.util.Date;

public class RecentItem implements Parcelable {


	@SerializedName("Id")
	public int itemId;
	@SerializedName("Visit")
	public int visit;
	@SerializedName("VisitTimestamp")
	public String visitTimestamp;
	@SerializedName("UserId")
	public int userId;
	@SerializedName("InsertDate")
	public Date insertDate;
	@SerializedName("UpdateDate")
	public Date updateDate;
	@SerializedName("DeleteDate")
	public Date deleteDate;

	public RecentItem()
	{

	}

	/**
	 * The caller supplies the instance to fill, so fields whose columns are null or empty keep
	 * whatever value they already had, which is null on a fresh instance.
	 */
	public static void populateFromCursor(Cursor cursor, RecentItem recentItem) throws ParseException {
		if (cursor != null)
		{
			recentItem.itemId = cursor.getInt(cursor.getColumnIndex("Id"));

			recentItem.visit = cursor.getInt(cursor.getColumnIndex("Visit"));

			recentItem.visitTimestamp = cursor.getString(cursor.getColumnIndex("VisitTimeStamp"));

			recentItem.userId = cursor.getInt(cursor.getColumnIndex("UserId"));

			// Dates not in the default format are reformatted and parsed again
			String insertDateStr = cursor.getString(cursor.getColumnIndex("InsertDate"));
			if (insertDateStr != null && !insertDateStr.isEmpty())
			{
				try {
					// Helper's date format is tried first; only a string that format cannot parse
					// reaches the fallback below.
					recentItem.insertDate = Helper.getDateFormat().parse(insertDateStr);
				} catch (ParseException ex) {
					// The fallback uses the lenient Date(String) constructor, formats the result
					// into Helper's pattern and parses it again. If that string is unreadable too,
					// the constructor throws IllegalArgumentException.
					recentItem.insertDate = Helper.getDateFormat().parse(Helper.formatDate(Helper.getDateFormat().toPattern(), new Date(insertDateStr)));
				}
			}

			String updateDateStr = cursor.getString(cursor.getColumnIndex("UpdateDate"));
			if (updateDateStr != null && !updateDateStr.isEmpty())
			{
				try {
					recentItem.updateDate = Helper.getDateFormat().parse(updateDateStr);
				} catch (ParseException ex) {
					recentItem.updateDate = Helper.getDateFormat().parse(Helper.formatDate(Helper.getDateFormat().toPattern(), new Date(updateDateStr)));
				}
			}

			String deleteDateStr = cursor.getString(cursor.getColumnIndex("DeleteDate"));
			if (deleteDateStr != null && !deleteDateStr.isEmpty())
			{
				try {
					recentItem.deleteDate = Helper.getDateFormat().parse(deleteDateStr);
				} catch (ParseException ex) {
					recentItem.deleteDate = Helper.getDateFormat().parse(Helper.formatDate(Helper.getDateFormat().toPattern(), new Date(deleteDateStr)));
				}
			}
		}
		else
		{
			// A null cursor only marks the item with id -1; every other field stays untouched.
			recentItem.itemId = -1;
		}
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(itemId);
		parcel.writeInt(visit);
		parcel.writeString(visitTimestamp);
		parcel.writeInt(userId);
		// -1 stands for a missing date, and the Parcel constructor maps it back to null.
		parcel.writeLong(insertDate != null ? insertDate.getTime() : -1);
		parcel.writeLong(updateDate != null ? updateDate.getTime() : -1);
		parcel.writeLong(deleteDate != null ? deleteDate.getTime() : -1);
	}

	public static final Creator<RecentItem> CREATOR = new Creator<RecentItem>() {
		public RecentItem createFromParcel(Parcel parcel) {
			return new RecentItem(parcel);
		}

		public RecentItem[] newArray(int size) {
			return new RecentItem[size];
		}
	};

	/**
	 * Reads follow writeToParcel's exact order, so adding a field means changing both methods at
	 * the same position.
	 */
	protected RecentItem(Parcel in) {
		itemId = in.readInt();
		visit = in.readInt();
		visitTimestamp = in.readString();
		userId = in.readInt();

		long insertDateTime = in.readLong();
		insertDate = insertDateTime == -1 ? null : new Date(insertDateTime);

		long updateDateTime = in.readLong();
		updateDate = updateDateTime == -1 ? null : new Date(updateDateTime);

		long deleteDateTime = in.readLong();
		deleteDate = deleteDateTime == -1 ? null : new Date(deleteDateTime);
	}

}
