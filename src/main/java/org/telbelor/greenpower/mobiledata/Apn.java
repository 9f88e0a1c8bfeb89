/*
 * Holds one row of the telephony carriers table (id, name, type, mcc, mnc, numeric and APN
 * address) together with an ApnType that records which field ApnManager rewrites. Only the type,
 * the APN address and apnType can change after construction, through protected setters that
 * ApnManager uses while appending or stripping the suffix before writing the row back.
 */
package org.telbelor.greenpower.mobiledata;

public final class Apn {
	 
	 private String apnId;
	 private String apnName;
	 private String apn; // APN address e.g. data.o2.co.uk
	 private String type; // for provisioning APNs value is "provisioning"
	 private String mcc;  // O2 mobile country code is 234
	 private String mnc; // O2 mobile network code is 10
	 private String numeric;
	 /**
	  * Decides whether the type, the APN address or both get the suffix; UNDEFINED leaves the row
	  * untouched.
	  */
	 private ApnType apnType;
	 
	 
	 
	 protected Apn(String _apn_id, String _name, String _type, String _mcc, String _mnc, String _numeric, String _apn, ApnType _apnType) {
		 this(_name, _type, _mcc, _mnc, _numeric, _apn, _apnType);
		 // Set after delegating because the private constructor takes no id; a null id later makes
		 // ApnManager skip the update of this row.
		 this.apnId = _apn_id;
	 }
	 
	 private Apn(String _name, String _type, String _mcc, String _mnc, String _numeric, String _apn, ApnType _apnType) {
		 this.apnName = _name;
		 this.apn = _apn;
		 this.type = _type;
		 this.mcc = _mcc;
		 this.mnc = _mnc;
		 this.numeric = _numeric;
		 this.apnType = _apnType;
	 }
	 
	 public final String getName() {
		 return this.apnName;
	 }
	 
	protected final void setType(String type) {
		this.type = type;
	}

	protected final void setApnType(ApnType apnType) {
		this.apnType = apnType;
	}
	 
	public final String getType() {
		 return this.type;
	 }
	 
	protected final void setApn(String apn) {
		this.apn = apn;
	}

	public final String getNumeric() {
		 return this.numeric;
	 }
	 
	public final String getId() {
		 return this.apnId;
	 }

	public final String getApn() {
		 return this.apn;
	 }
	 
	public final ApnType getApnType() {
		return this.apnType;
	}
	 
	/**
	 * Obtain APN content displayable in a list box.
	 */
	public final String toString() {
			return
				"APN _id=" + this.apnId +
				", name=" + this.apnName +
				", mType=" + this.type  +
				", mMcc=" + this.mcc +
				", mMnc=" + this.mnc +
				", mNumeric=" + this.numeric +
				", mApn=" + this.apn  +
				"\n";
	}

}
