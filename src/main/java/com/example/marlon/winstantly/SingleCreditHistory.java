/*
 * SendCredit builds these from each server credit entry and from a successful send, dated "Just
 * Now".
 */
package com.example.marlon.winstantly;

public class SingleCreditHistory {

    String date, accountNumber;
    double amount;

    public SingleCreditHistory(String date, String accountNumber, double amount){
        this.date = date;
        this.accountNumber = accountNumber;
        this.amount = amount;
    }
}
