/*
 * Value holder for one meeting row. The constructor receives a Context but does not keep it. It
 * copies img into photoPath, sid into inviteCode and txid into transactionId, so each pair starts
 * equal; because every field is public, the two can later differ.
 */
package app.core.ui;

import android.content.Context;

/**
 * One row of the "meetings" table as the scheduled visits list shows it. inviteCode, transactionId
 * and photoPath hold the same values as sid, txid and img.
 */
public class ScheduledVisitItem {

    public String txid, name, address, scheduleTime, sid, status;
    public String photoPath, inviteCode, transactionId;

    public ScheduledVisitItem(String txid, String name, String address, String scheduleTime, String img, String sid, String status, Context context) {
        this.txid = txid;
        this.name = name;
        this.address = address;
        this.scheduleTime = scheduleTime;
        this.photoPath = img;
        this.sid = sid;
        this.status = status;
        this.inviteCode = sid;
        this.transactionId = txid;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
