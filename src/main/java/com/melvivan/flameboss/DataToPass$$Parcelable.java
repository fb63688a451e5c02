/*
 * Lets a DataToPass travel in an Android Parcel by writing its fields in a fixed order and reading
 * them back in the same order into a new instance. An IdentityCollection lets an object already
 * written to the same parcel be stored as its key alone and come back as the same instance.
 * Nullable Integers get a marker int first, booleans become 1 or 0, and the nested config goes to
 * its own wrapper. A new DataToPass field travels only if matching steps go into both write and
 * read at the same place in the sequence.
 */
package com.melvivan.flameboss;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class DataToPass$$Parcelable implements Parcelable, ParcelWrapper<DataToPass> {

	private DataToPass dataToPass$$2;

	public DataToPass$$Parcelable(DataToPass dataToPass$$3) {
		dataToPass$$2 = dataToPass$$3;
	}

	@Override
	public void writeToParcel(Parcel parcel$$0, int flags) {
		// Each top-level write starts a fresh identity map, matching the fresh map that CREATOR
		// hands to read.
		write(dataToPass$$2, parcel$$0, flags, new IdentityCollection());
	}

	public static void write(DataToPass dataToPass$$0, Parcel parcel$$1, int flags, IdentityCollection identityMap$$0) {
		int identity$$0 = identityMap$$0.getKey(dataToPass$$0);
		// A key other than -1 means this object was already written to the parcel, so only its key
		// goes out and no fields follow.
		if (identity$$0 != -1) {
			parcel$$1.writeInt(identity$$0);
		} else {
			parcel$$1.writeInt(identityMap$$0.put(dataToPass$$0));
			parcel$$1.writeInt((dataToPass$$0.isAddedController() ? 1 : 0));
			// A null Integer is written as the single marker -1; a value is written as 1 followed
			// by the value, so id 7 becomes 1, 7.
			if (dataToPass$$0.getId() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(dataToPass$$0.getId());
			}
			parcel$$1.writeInt((dataToPass$$0.isCelsius() ? 1 : 0));
			if (dataToPass$$0.getDeviceId() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(dataToPass$$0.getDeviceId());
			}
			if (dataToPass$$0.getHwId() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(dataToPass$$0.getHwId());
			}
			parcel$$1.writeString(dataToPass$$0.getConnectMode());
			parcel$$1.writeString(dataToPass$$0.getActivityTitle());
			parcel$$1.writeString(dataToPass$$0.getUsernameOrEmail());
			parcel$$1.writeString(dataToPass$$0.getPassword());
			parcel$$1.writeString(dataToPass$$0.getUserId());
			parcel$$1.writeString(dataToPass$$0.getUsername());
			parcel$$1.writeString(dataToPass$$0.getAuthToken());
			if (dataToPass$$0.getMinSetTempTdc() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(dataToPass$$0.getMinSetTempTdc());
			}
			if (dataToPass$$0.getMaxSetTempTdc() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(dataToPass$$0.getMaxSetTempTdc());
			}
			ControllersInformation$Config$$Parcelable.write(dataToPass$$0.getConfig(), parcel$$1, flags, identityMap$$0);
			parcel$$1.writeInt((dataToPass$$0.isDevServer() ? 1 : 0));
			if (dataToPass$$0.getProbes() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(dataToPass$$0.getProbes());
			}
			parcel$$1.writeString(dataToPass$$0.getHost());
		}
	}

	@Override
	public DataToPass getParcel() {
		return dataToPass$$2;
	}

	public static final Parcelable.Creator<DataToPass$$Parcelable> CREATOR = new Parcelable.Creator<DataToPass$$Parcelable>() {
		@Override
		public DataToPass$$Parcelable createFromParcel(Parcel parcel$$3) {
			return new DataToPass$$Parcelable(read(parcel$$3, new IdentityCollection()));
		}

		@Override
		public DataToPass$$Parcelable[] newArray(int size) {
			return new DataToPass$$Parcelable[size];
		}
	};

	public static DataToPass read(Parcel parcel$$4, IdentityCollection identityMap$$1) {
		int identity$$1 = parcel$$4.readInt();
		// A key already in the map means the object came earlier in this parcel. A reserved key
		// means that object is still being built, which is the loop case the exception reports.
		if (identityMap$$1.containsKey(identity$$1)) {
			if (identityMap$$1.isReserved(identity$$1)) {
				throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			}
			return (DataToPass) identityMap$$1.get(identity$$1);
		}
		// The new instance is stored under a reserved key before its fields are read. It is stored
		// again under the key taken from the parcel once every field is filled.
		int key$$1 = identityMap$$1.reserve();
		DataToPass dataToPass$$1 = new DataToPass();
		identityMap$$1.put(key$$1, dataToPass$$1);
		dataToPass$$1.setAddedController((parcel$$4.readInt() == 1));
		// A negative marker reads as null and nothing more is read. Otherwise the next int is the
		// value, so -1 gives null and 1, 7 gives 7.
		if (parcel$$4.readInt() < 0) {
			dataToPass$$1.setId(null);
		} else {
			dataToPass$$1.setId(parcel$$4.readInt());
		}
		// Only 1 reads as true; 0 or any other value gives false.
		dataToPass$$1.setCelsius((parcel$$4.readInt() == 1));
		if (parcel$$4.readInt() < 0) {
			dataToPass$$1.setDeviceId(null);
		} else {
			dataToPass$$1.setDeviceId(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			dataToPass$$1.setHwId(null);
		} else {
			dataToPass$$1.setHwId(parcel$$4.readInt());
		}
		dataToPass$$1.setConnectMode(parcel$$4.readString());
		dataToPass$$1.setActivityTitle(parcel$$4.readString());
		dataToPass$$1.setUsernameOrEmail(parcel$$4.readString());
		dataToPass$$1.setPassword(parcel$$4.readString());
		dataToPass$$1.setUserId(parcel$$4.readString());
		dataToPass$$1.setUsername(parcel$$4.readString());
		dataToPass$$1.setAuthToken(parcel$$4.readString());
		if (parcel$$4.readInt() < 0) {
			dataToPass$$1.setMinSetTempTdc(null);
		} else {
			dataToPass$$1.setMinSetTempTdc(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			dataToPass$$1.setMaxSetTempTdc(null);
		} else {
			dataToPass$$1.setMaxSetTempTdc(parcel$$4.readInt());
		}
		// The same identity map is passed on, so the nested object's keys stay in step with write.
		dataToPass$$1.setConfig(ControllersInformation$Config$$Parcelable.read(parcel$$4, identityMap$$1));
		dataToPass$$1.setDevServer((parcel$$4.readInt() == 1));
		if (parcel$$4.readInt() < 0) {
			dataToPass$$1.setProbes(null);
		} else {
			dataToPass$$1.setProbes(parcel$$4.readInt());
		}
		dataToPass$$1.setHost(parcel$$4.readString());
		identityMap$$1.put(identity$$1, dataToPass$$1);
		return dataToPass$$1;
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
