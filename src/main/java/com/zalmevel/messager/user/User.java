/*
 * Plain mutable holder for part of the fields UserComInfo carries, with no behaviour; the display
 * order is kept as a float.
 */
package com.zalmevel.messager.user;

public class User {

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
    public float dsporder ;
}
