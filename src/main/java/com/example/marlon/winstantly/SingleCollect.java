/*
 * Holds one collection record as six strings, set only by the constructor.
 */
package com.example.marlon.winstantly;

public class SingleCollect {

    String date, amount, account_number, refno, status, company;

    /**
     * Argument order differs from field order: status and company come before refno, so callers
     * must pass refno last.
     */
    public SingleCollect(String date, String amount, String account_number, String status, String company, String refno){
        this.date = date;
        this.amount = amount;
        this.refno = refno;
        this.account_number = account_number;
        this.status = status;
        this.company = company;
    }
}
