/*
 * Holds one bet-history record as six strings, set only by the constructor and read directly
 * through package-private fields.
 */
package com.example.marlon.winstantly;

public class SingleBetHistory {

    String bet_date, winnings, numbers, amount, type, result;

    /**
     * Arguments are stored one-to-one in the same order as the field list.
     */
    public SingleBetHistory(String bet_date, String winnings, String numbers, String amount, String type, String result) {
        this.bet_date = bet_date;
        this.winnings = winnings;
        this.numbers = numbers;
        this.amount = amount;
        this.type = type;
        this.result = result;
    }

}
