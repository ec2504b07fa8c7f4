/*
 * Holds one analytics event record as public string fields, each starting as an empty string
 * rather than null, so a record with only a few fields set still has a value in every field.
 */
package com.evlatec.struct;

public class BiStruct
{	
	public String uid ="";		// user profile id
    public String mid ="";		// terminal id
    public String pt ="";		// Opertor
    public String cl = "";		//channel id
    public String ver = "";	//version
    public String dev = "";	//device model
    public String mod = "";	// android os version
    public String l1 = "";		//sub connect
    public String l2 = "";		//real page
    /**
     * CleanMemoryActivity fills this with an event code and then passes the record to
     * BiToJsonUtil.doBI.
     */
    public String et = "";		//event
    public String ei = "";		//commodity ids
    public String li = "";		//program /activity ids
    public String abt = "";	//ab test result
    public String sid = "";		//search id
    public String ext = "";		// else
    public String dl = "";		// downloaded packages
    public String il = "";		// installed packages
    public String ut = "";		// unit's current time
    public String ua = "";		// track ua
    public String os = "";		//device os type
    public String ldfa ="";	//device id (UDID)
    public String mac ="";		//mac address
}
