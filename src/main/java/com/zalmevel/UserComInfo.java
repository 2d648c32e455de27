/*
 * Holds one user's directory profile and turns it into a stream and back through
 * ExternalizableUtil. readExternal and writeExternal must stay in step, because each value is read
 * back in the exact order and type it was written. The display order is written as text and parsed
 * back to a float. Fields that writeExternal never writes keep their Java defaults in a copy read
 * from a stream.
 */
package com.zalmevel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import org.jivesoftware.util.cache.ExternalizableUtil;

public class UserComInfo implements Externalizable {

	public int id;
	public String loginid;
	public String lastname;
	public String sex;
	public String subcompany;
	public String department;
	public String telephone;
	public String mobile;
    public String email;
    public String messagerurl;
    public String superior;
    public String jobtitle;
    public String superiorid;
    public int subcompanyid;
    public int departmentid;
    /**
     * UserIQHandle compares this with another user's level to decide whether mobile, email and
     * superior are blanked.
     */
    public int seclevel;
    public String pinyin;
    public Map<String, String> customParameters;
    /**
     * When true, UserIQHandle copies the contact fields of looked-up users without masking.
     */
    public boolean seeAll;
    public long updatePresenceTimestamp;
  public float dsporder ;
    public String dsporderStr ;

    /**
     * Reads the sequence that writeExternal produces: an int, twelve strings, an int, a string,
     * then the display-order text. One read added, dropped or moved shifts every field after it.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = ExternalizableUtil.getInstance().readInt(in);
        loginid = ExternalizableUtil.getInstance().readSafeUTF(in);
		lastname = ExternalizableUtil.getInstance().readSafeUTF(in);
		sex = ExternalizableUtil.getInstance().readSafeUTF(in);
		subcompany = ExternalizableUtil.getInstance().readSafeUTF(in);
		department = ExternalizableUtil.getInstance().readSafeUTF(in);
		telephone = ExternalizableUtil.getInstance().readSafeUTF(in);
		mobile = ExternalizableUtil.getInstance().readSafeUTF(in);
	    email = ExternalizableUtil.getInstance().readSafeUTF(in);
	    messagerurl = ExternalizableUtil.getInstance().readSafeUTF(in);
	    superior = ExternalizableUtil.getInstance().readSafeUTF(in);
	    jobtitle = ExternalizableUtil.getInstance().readSafeUTF(in);
	    superiorid = ExternalizableUtil.getInstance().readSafeUTF(in);
	    subcompanyid = ExternalizableUtil.getInstance().readInt(in);
	    superiorid = ExternalizableUtil.getInstance().readSafeUTF(in);
	    dsporderStr = ExternalizableUtil.getInstance().readSafeUTF(in);
	    // Float.parseFloat reverses the text form, so "2.5" gives 2.5f. Text that is not a number
	    // throws NumberFormatException out of readExternal.
	    dsporder = Float.parseFloat(dsporderStr);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        ExternalizableUtil.getInstance().writeInt(out, id);
        ExternalizableUtil.getInstance().writeSafeUTF(out, loginid);
        ExternalizableUtil.getInstance().writeSafeUTF(out, lastname);
        ExternalizableUtil.getInstance().writeSafeUTF(out, sex);
        ExternalizableUtil.getInstance().writeSafeUTF(out, subcompany);
        ExternalizableUtil.getInstance().writeSafeUTF(out, department);
        ExternalizableUtil.getInstance().writeSafeUTF(out, telephone);
        ExternalizableUtil.getInstance().writeSafeUTF(out, mobile);
        ExternalizableUtil.getInstance().writeSafeUTF(out, email);
        ExternalizableUtil.getInstance().writeSafeUTF(out, messagerurl);
        ExternalizableUtil.getInstance().writeSafeUTF(out, superior);
        ExternalizableUtil.getInstance().writeSafeUTF(out, jobtitle);
        ExternalizableUtil.getInstance().writeSafeUTF(out, superiorid);
        ExternalizableUtil.getInstance().writeInt(out, subcompanyid);
        ExternalizableUtil.getInstance().writeSafeUTF(out, superiorid);
        // display order is serialized as text
        dsporderStr =  dsporder+"";
        ExternalizableUtil.getInstance().writeSafeUTF(out, dsporderStr);
    }
}
