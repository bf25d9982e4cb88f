/*
 * Serializable holder for one day's entries: date text fields plus a list of Notify items. Notify
 * is a non-static inner class, so each instance keeps a reference to its enclosing NotifyDay.
 */
package com.torlalix.aitixing.model;

import java.io.Serializable;
import java.util.ArrayList;

public class NotifyDay implements Serializable {

    public String dateStr;
    public String week;
    public String date;
    public ArrayList<Notify> notifyList;

    public class Notify implements Serializable{
        public int id;
        public String message;
        public String voice;
        public String voiceFile;
        public int voiceLength;
        public String date;
        public String noticeDate;
        public String noticeTime;
        public int level;
        public int status;
        public int noticeDateType;
        public int[] receivers;
    }

}
