/*
 * Plain data holder for one pop-up info row read from ofPopInfo.
 */
package com.zalmevel.messager.popinfo;

public class Popinfo {
    public int id;
    public String infotitle;
    public String infosubject;
    public String infourl;
}
