/*
 * Holds one payout-collection record as six strings set by the constructor.
 */
package com.example.marlon.winstantly;

public class SinglePayoutCollect {

    String date, amount, accountNumber, refno, status, company;

    /**
     * Callers pass status and company before refno, which differs from the field declaration
     * order.
     */
    public SinglePayoutCollect(String date, String amount, String accountNumber, String status, String company, String refno){
        this.date = date;
        this.amount = amount;
        this.accountNumber = accountNumber;
        this.refno = refno;
        this.status = status;
        this.company = company;
    }
}
