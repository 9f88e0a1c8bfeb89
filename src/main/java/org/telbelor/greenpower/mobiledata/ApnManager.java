/*
 * Finds the APN entries that carry mobile data and switches them off or on by appending a suffix
 * to, or stripping it from, their type or APN address in the telephony carriers provider. The
 * single instance picks its active entries once, in the constructor: the preferred APN if one is
 * found (premium builds skip this), otherwise the sole known entry, otherwise every non-MMS entry
 * whose numeric matches the SIM operator. Each picked Apn is classified so that addSuffixToApns
 * and removeSuffixFromApns know which field to edit, and each edited Apn is written back through
 * updateApn. isExternalApn tells whether an entry is currently free of the suffix.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.telbelor.greenpower.AppVariant;

public final class ApnManager {
	
	private static ApnManager instance;
	private Context context;
	/**
	 * Filled once by the constructor and never replaced, so it is non-null for the life of the
	 * instance, though it may be empty.
	 */
	private Vector activeApns = null;
	private AppVariant appConfig;
	private TelephonyManager telephonyManager;
	private String logTag = this.getClass().getSimpleName();
	private static final Uri preferApnUri = Uri.parse("content://telephony/carriers/preferapn");
	private static final Uri carriersUri = Uri.parse("content://telephony/carriers");

	/**
	 * Private constructor overrides public default constructor. Enforces Singleton design pattern.
	 */
    private ApnManager(Context ctx) {
    	Log.v(logTag, "APNAdapter()");
    	context = ctx;
    	appConfig = AppVariant.getInstance(ctx);
		telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		activeApns = this.initActiveApns();
	}
    
	/**
	 * Singleton accessor.
	 * @param ctx - context.
	 */
	protected final static ApnManager getInstance(Context ctx) {
		// The first caller's context wins; later contexts are ignored and the active list is not
		// recomputed.
		if (instance == null) {
			instance = new ApnManager(ctx);
		}
		return instance;
	}
	
	public final static boolean isExternalApn(Apn apn) {
		ApnType apnType = apn.getApnType();
   	 	// True means the field named by the classification lacks the suffix; with APN_AND_TYPE
   	 	// both fields must lack it, and UNDEFINED always counts as external.
   	 	return
   	 		(apnType == ApnType.TYPE_ONLY) ? !apn.getType().contains(".GREENPOWER") :
   	 		(apnType == ApnType.APN_ONLY) ? !apn.getApn().contains(".GREENPOWER") : 
   	 		(apnType == ApnType.APN_AND_TYPE) ? !apn.getType().contains(".GREENPOWER") && !apn.getApn().contains(".GREENPOWER") : true;
	}
   
	private String addSuffix(String value, String suffix) {
		String newValue = value;
		Log.v(logTag, "addSuffix value: " + value);
		if (value == null) {
			Log.v(logTag, "Null value");
		}
		else if (value.indexOf(suffix) == -1) {
			// Each comma-separated part gets the suffix, so "default,supl" becomes
			// "default.GREENPOWER,supl.GREENPOWER"; a value already containing it anywhere comes
			// back unchanged, so repeated disables do not stack suffixes.
			String[] parts = value.split(",");
			newValue = "";
			for (int i = 0; i < parts.length; i++) {
				newValue += parts[i] + suffix;
				if (i < (parts.length-1) ) {
					newValue += ",";
				}
			}
		}
		else {
			Log.v(logTag, "value already contains suffix: " + value);
		}
		return newValue;
	}

	private String removeSuffix(String value, String suffix) {
		String newValue = value;
		Log.v(logTag, "removeSuffix value: " + value);
		if (value == null) {
			Log.v(logTag, "Null value");
		}
		else if (value.indexOf(suffix) != -1) {
			// Strips every occurrence, turning "default.GREENPOWER,supl.GREENPOWER" back into
			// "default,supl".
			newValue = value.replaceAll(suffix, "");
		}
		else {
			Log.v(logTag, "value does not already contain suffix: " + value);
		}
		return newValue;
	}
   
    private boolean updateApn(Apn apn) {
    	Log.d(logTag, "updateAPN() to: " + apn);
    	boolean success = false;
    	try {
    		ContentResolver cr = context.getContentResolver();
    		ContentValues values = new ContentValues();
    		// Rows are matched by _id, so an Apn without one is skipped and reported as failure;
    		// success only means update returned without throwing, not that a row changed.
    		if (apn.getId() != null) {
    			values.put("_id", apn.getId());
    			values.put("name", apn.getName());
    			values.put("type", apn.getType());
    			values.put("apn", apn.getApn());
    			cr.update(carriersUri, values, "_id=" + apn.getId(), null);
    			success = true;
    		}
    	}
    	catch (Exception e) {
    		Log.v(logTag, e.getMessage());
    	}
    	return success;
    }
    
  	private Collection queryAllApns() {
   	Collection apns = null;
    	Cursor cursor = null;
    	Log.d(logTag, "getAllAPNs()");
   	 try {
   		 cursor = context.getContentResolver().query(carriersUri, new String[] {"_id", "name", "type", "mcc", "mnc", "numeric", "apn"}, null, null, null);
   		 // Returns null rather than an empty collection when the query yields nothing or fails;
   		 // initActiveApns checks for that.
   		 if (cursor != null && cursor.moveToFirst()) {
   			 apns = new Vector();
   			 do {
   				 Apn apn = new Apn
   			 		(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), ApnType.UNDEFINED);
   				 apns.add(apn);
  			 } while (cursor.moveToNext());
   		 }
   	 } catch (Exception e) {
   		 Log.v(logTag, e.getMessage());
   	 } finally {
   		 if (cursor != null) {
   			 cursor.close();
   		 }
   	 }
   	 return apns;
   }
  	
  	/**
  	 * Establish apnType on an Apn instance.
  	 */
   	private Apn classifyApn(Apn apn) {
   		// Type wins over the APN address when both are present; with both null, the apnType given
   		// at construction is kept.
   		if (apn.getType() != null) {
   			Log.d(logTag, "TYPE_ONLY");
   			apn.setApnType(ApnType.TYPE_ONLY);
		}
   		else if (apn.getApn() != null) {
   			Log.d(logTag, "APN_ONLY");
   			apn.setApnType(ApnType.APN_ONLY);
		}
   		return apn;
   	}
   	
 	private Vector initActiveApns() {
	   Vector configuredApns = new Vector();
	   Apn active = initDefaultApn();
	   if (active != null) {
		   configuredApns.add(active);
	   }
	   else {
		   Collection knownApns = queryAllApns();
		   if (knownApns != null) {
			   Log.d(logTag, "APN list size: " + knownApns.size());
			   // A single known entry is taken even if it is MMS-only or belongs to another
			   // operator.
			   if (knownApns.size() == 1) {
				   Apn oneAPN = (Apn) knownApns.iterator().next();
				   Log.d(logTag, "oneAPN found: " + oneAPN);
				   configuredApns.add(classifyApn(oneAPN));
			   }
			   else {
				   String simOperator = telephonyManager.getSimOperator();
				   Log.d(logTag,"simOperator: " + simOperator);
				   if (simOperator != null) {
					   Iterator it = knownApns.iterator();
					   while (it.hasNext()) {
						   Apn a = (Apn)it.next();
						   // Example: SIM operator "23410" matches numeric " 23410 " after
						   // trimming; an entry of that operator whose type or APN address
						   // mentions "mms" is still left out.
						   if (a.getNumeric() != null && simOperator.trim().equalsIgnoreCase(a.getNumeric().trim())) {
							   if (! ((a.getType() != null && a.getType().contains("mms")) || (a.getApn() != null && a.getApn().contains("mms")) ) ) {
								   Log.d(logTag, "oneAPN found: " + a);
								   configuredApns.add(classifyApn(a));
							   }
						   }
					   }
				   }
			   }
		   }
	   }
	   Log.d(logTag, "initActiveAPN() returns " + configuredApns.size() + " items");
	   return configuredApns;
   }
  	
   private Apn initDefaultApn() {
	   Apn defaultApn = null;
	   // Premium builds skip the preferred APN and always fall through to the carriers-table
	   // search.
	   if (!AppVariant.isPremium()) {
    		Cursor cursor = null;
            try {
            	cursor = context.getContentResolver().query(preferApnUri, new String[] {"_id", "name", "type", "mcc", "mnc", "numeric", "apn"}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                	// Seeded with TYPE_ONLY, so a preferred row with a null type and a null APN
                	// address is still treated as type-based.
                	Apn anApn = new Apn(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), ApnType.TYPE_ONLY);
                	defaultApn = this.classifyApn(anApn);
                }
            } catch (Exception e) {
                Log.e(logTag, "Exception in initDefaultAPN:", e);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
        	}
	   }
	   
	Log.d(logTag, "initDefaultAPN() returns: " + defaultApn);
    return defaultApn;
   }
   
   
	protected final void cleanupApn() {
		Log.i(logTag, "cleanupAPN");
		try {
			// Errors are logged rather than thrown, so the adapter constructors that call this
			// carry on regardless.
			removeSuffixFromApns(this.activeApns);
		} catch (Exception e) {
			Log.w(logTag, "Exception in cleanupAPN: ", e);
		}

	}
   
	protected final boolean removeSuffixFromApns(Collection apns) {
		boolean success = true;
		for (Iterator i = apns.iterator(); i.hasNext();) {
			Apn apn = (Apn) i.next();
			ApnType apnType = apn.getApnType();
   	 		if (apnType == ApnType.TYPE_ONLY) {
   	 			apn.setType(removeSuffix(apn.getType(), ".GREENPOWER"));
   	 		}
   	 		else if (apnType == ApnType.APN_ONLY) {
   	 			apn.setApn(removeSuffix(apn.getApn(), ".GREENPOWER"));
   	 		}
   	 		else if (apnType == ApnType.APN_AND_TYPE) {
   	 			apn.setApn(removeSuffix(apn.getApn(), ".GREENPOWER"));
   	 			apn.setType(removeSuffix(apn.getType(), ".GREENPOWER"));
   	 		}	 		
   	 		// The non-short-circuit & writes every APN even after an earlier failure; the result
   	 		// is true only if all updates succeed, and it is true for an empty collection.
   	 		success = updateApn(apn) & success;
		}
		return success;
	}
	 
   protected final boolean addSuffixToApns(Collection apns) {
		boolean success = true;
		for (Iterator i = apns.iterator(); i.hasNext();) {
			Apn apn = (Apn) i.next();
			ApnType apnType = apn.getApnType();
			if (apnType == ApnType.TYPE_ONLY) {
				apn.setType(addSuffix(apn.getType(), ".GREENPOWER"));
			}
			else if (apnType == ApnType.APN_ONLY) {
				apn.setApn(addSuffix(apn.getApn(), ".GREENPOWER"));
			}
			else if (apnType == ApnType.APN_AND_TYPE) {
				apn.setApn(addSuffix(apn.getApn(), ".GREENPOWER"));
				apn.setType(addSuffix(apn.getType(), ".GREENPOWER"));
			}
			// Same accumulation as removeSuffixFromApns: every APN is attempted, and any failure
			// makes the result false.
			success = updateApn(apn) & success;
		}
		return success;
   	}   

	protected final Vector getActiveApns() {
		return activeApns;
	}

   
}
