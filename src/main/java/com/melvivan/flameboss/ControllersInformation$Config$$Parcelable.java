/*
 * Converts a ControllersInformation.Config to an Android Parcel and back, using Parceler's
 * IdentityCollection so that an object already handled in the same pass goes out only as a
 * back-reference key. The wrapper holds one Config. writeToParcel hands it to the static write,
 * and CREATOR.createFromParcel calls the static read with a fresh IdentityCollection, then wraps
 * the result. write and read walk the same 24 nullable integer properties in the same fixed order,
 * so a property added, removed or moved must change both methods alike, or every later value lands
 * in the wrong field.
 */
package com.melvivan.flameboss;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Wraps a single Config so Android can pass it as a Parcelable; getParcel from ParcelWrapper
 * unwraps it again.
 */
public class ControllersInformation$Config$$Parcelable implements Parcelable, ParcelWrapper<ControllersInformation.Config> {

	/**
	 * The Config this wrapper carries; the constructor sets it and getParcel returns it unchanged.
	 */
	private ControllersInformation.Config config$$2;

	public ControllersInformation$Config$$Parcelable(ControllersInformation.Config config$$3) {
		config$$2 = config$$3;
	}

	@Override
	public void writeToParcel(Parcel parcel$$0, int flags) {
		// A new IdentityCollection for each top-level write limits back-references to this one
		// Config, just as createFromParcel starts its read with an empty collection.
		write(config$$2, parcel$$0, flags, new IdentityCollection());
	}

	/**
	 * Writes an int key first; only when the object was not yet in identityMap do its properties
	 * follow. For example, a Config seen for the first time gets the key that put returns, then
	 * getSound() == 5 writes the ints 1 and 5, and a null getSound() writes the single int -1.
	 */
	public static void write(ControllersInformation.Config config$$0, Parcel parcel$$1, int flags, IdentityCollection identityMap$$0) {
		int identity$$0 = identityMap$$0.getKey(config$$0);
		// Already written in this pass: only its key goes out, and read resolves that key from its
		// own map instead of reading fields.
		if (identity$$0 != -1) {
			parcel$$1.writeInt(identity$$0);
		} else {
			// The key goes out before the fields so read can register the new object before
			// filling it.
			parcel$$1.writeInt(identityMap$$0.put(config$$0));
			// Each nullable Integer is written as -1 when null, or as 1 followed by the value, so
			// null stays distinct from every number, including a stored -1.
			if (config$$0.getMeatAlarmActions2() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getMeatAlarmActions2());
			}
			if (config$$0.getMeatAlarmActions1() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getMeatAlarmActions1());
			}
			if (config$$0.getSetTempTdC() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getSetTempTdC());
			}
			if (config$$0.getMeatAlarmActions0() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getMeatAlarmActions0());
			}
			if (config$$0.getSound() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getSound());
			}
			if (config$$0.getFbtMeatAlarmActions3() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getFbtMeatAlarmActions3());
			}
			if (config$$0.getFbtMeatAlarmActions2() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getFbtMeatAlarmActions2());
			}
			if (config$$0.getFbtMeatAlarmActions1() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getFbtMeatAlarmActions1());
			}
			if (config$$0.getFbtMeatAlarmActions0() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getFbtMeatAlarmActions0());
			}
			if (config$$0.getMeatAlarmMinTdc1() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getMeatAlarmMinTdc1());
			}
			if (config$$0.getMeatAlarmMinTdc2() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getMeatAlarmMinTdc2());
			}
			if (config$$0.getMeatAlarmMinTdc0() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getMeatAlarmMinTdc0());
			}
			if (config$$0.getMeatAlarmTempsTdc1() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getMeatAlarmTempsTdc1());
			}
			if (config$$0.getMeatAlarmTempsTdc0() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getMeatAlarmTempsTdc0());
			}
			if (config$$0.getMeatAlarmMinTdc3() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getMeatAlarmMinTdc3());
			}
			if (config$$0.getPitAlarmEn() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getPitAlarmEn());
			}
			if (config$$0.getMeatAlarmMaxTdc0() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getMeatAlarmMaxTdc0());
			}
			if (config$$0.getMeatAlarmTempsTdc2() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getMeatAlarmTempsTdc2());
			}
			if (config$$0.getMeatAlarmMaxTdc2() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getMeatAlarmMaxTdc2());
			}
			if (config$$0.getMeatAlarmMaxTdc1() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getMeatAlarmMaxTdc1());
			}
			if (config$$0.getPitAlarmRangeTdc() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getPitAlarmRangeTdc());
			}
			if (config$$0.getEEPROMFormatVersion() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getEEPROMFormatVersion());
			}
			if (config$$0.getMeatAlarmWarmTdc() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getMeatAlarmWarmTdc());
			}
			if (config$$0.getMeatAlarmMaxTdc3() == null) {
				parcel$$1.writeInt(-1);
			} else {
				parcel$$1.writeInt(1);
				parcel$$1.writeInt(config$$0.getMeatAlarmMaxTdc3());
			}
		}
	}

	/**
	 * After createFromParcel, this returns the object that read rebuilt.
	 */
	@Override
	public ControllersInformation.Config getParcel() {
		return config$$2;
	}

	/**
	 * Android uses this creator to rebuild wrappers; each createFromParcel reads one whole Config
	 * with its own empty identity map.
	 */
	public static final Parcelable.Creator<ControllersInformation$Config$$Parcelable> CREATOR = new Parcelable.Creator<ControllersInformation$Config$$Parcelable>() {
		@Override
		public ControllersInformation$Config$$Parcelable createFromParcel(Parcel parcel$$3) {
			return new ControllersInformation$Config$$Parcelable(read(parcel$$3, new IdentityCollection()));
		}

		@Override
		public ControllersInformation$Config$$Parcelable[] newArray(int size) {
			// Only sizes the array; every slot stays null.
			return new ControllersInformation$Config$$Parcelable[size];
		}
	};

	/**
	 * Reads the layout that write produced. The leading key either names an object already rebuilt
	 * in this pass, or starts a new one whose 24 flag-and-value properties follow.
	 */
	public static ControllersInformation.Config read(Parcel parcel$$4, IdentityCollection identityMap$$1) {
		int identity$$1 = parcel$$4.readInt();
		// A key already present is a back-reference. If that key is still only reserved, its
		// object is not finished, and read throws ParcelerRuntimeException instead of returning
		// it.
		if (identityMap$$1.containsKey(identity$$1)) {
			if (identityMap$$1.isReserved(identity$$1)) {
				throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			}
			return (ControllersInformation.Config) identityMap$$1.get(identity$$1);
		}
		// The new Config is reserved and stored in identityMap before any field is read; once
		// filled, it is stored again under the key taken from the parcel.
		int key$$1 = identityMap$$1.reserve();
		ControllersInformation.Config config$$1 = new ControllersInformation.Config();
		identityMap$$1.put(key$$1, config$$1);
		// Mirrors write: a flag below zero (write uses -1) means null with no value after it;
		// otherwise the next int is the value. Reading one int too many or too few here shifts
		// every later property.
		if (parcel$$4.readInt() < 0) {
			config$$1.setMeatAlarmActions2(null);
		} else {
			config$$1.setMeatAlarmActions2(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setMeatAlarmActions1(null);
		} else {
			config$$1.setMeatAlarmActions1(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setSetTempTdC(null);
		} else {
			config$$1.setSetTempTdC(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setMeatAlarmActions0(null);
		} else {
			config$$1.setMeatAlarmActions0(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setSound(null);
		} else {
			config$$1.setSound(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setFbtMeatAlarmActions3(null);
		} else {
			config$$1.setFbtMeatAlarmActions3(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setFbtMeatAlarmActions2(null);
		} else {
			config$$1.setFbtMeatAlarmActions2(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setFbtMeatAlarmActions1(null);
		} else {
			config$$1.setFbtMeatAlarmActions1(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setFbtMeatAlarmActions0(null);
		} else {
			config$$1.setFbtMeatAlarmActions0(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setMeatAlarmMinTdc1(null);
		} else {
			config$$1.setMeatAlarmMinTdc1(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setMeatAlarmMinTdc2(null);
		} else {
			config$$1.setMeatAlarmMinTdc2(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setMeatAlarmMinTdc0(null);
		} else {
			config$$1.setMeatAlarmMinTdc0(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setMeatAlarmTempsTdc1(null);
		} else {
			config$$1.setMeatAlarmTempsTdc1(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setMeatAlarmTempsTdc0(null);
		} else {
			config$$1.setMeatAlarmTempsTdc0(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setMeatAlarmMinTdc3(null);
		} else {
			config$$1.setMeatAlarmMinTdc3(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setPitAlarmEn(null);
		} else {
			config$$1.setPitAlarmEn(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setMeatAlarmMaxTdc0(null);
		} else {
			config$$1.setMeatAlarmMaxTdc0(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setMeatAlarmTempsTdc2(null);
		} else {
			config$$1.setMeatAlarmTempsTdc2(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setMeatAlarmMaxTdc2(null);
		} else {
			config$$1.setMeatAlarmMaxTdc2(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setMeatAlarmMaxTdc1(null);
		} else {
			config$$1.setMeatAlarmMaxTdc1(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setPitAlarmRangeTdc(null);
		} else {
			config$$1.setPitAlarmRangeTdc(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setEEPROMFormatVersion(null);
		} else {
			config$$1.setEEPROMFormatVersion(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setMeatAlarmWarmTdc(null);
		} else {
			config$$1.setMeatAlarmWarmTdc(parcel$$4.readInt());
		}
		if (parcel$$4.readInt() < 0) {
			config$$1.setMeatAlarmMaxTdc3(null);
		} else {
			config$$1.setMeatAlarmMaxTdc3(parcel$$4.readInt());
		}
		// Records the finished object under the parcel's key, so later back-references with that
		// key return it.
		identityMap$$1.put(identity$$1, config$$1);
		return config$$1;
	}

	/**
	 * 0 tells Android the parcel holds no file descriptors; write only writes ints.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
}
