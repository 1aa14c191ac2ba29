/*
 * Holds one bet-status entry as five strings, assigned once in the constructor and exposed as
 * package-private fields.
 */
package com.example.marlon.winstantly;

public class SingleBetStatus {

    String type, numbers, bet, systemNumber, winnings;

    public SingleBetStatus(String type, String numbers, String bet, String systemNumber, String winnings){
        this.type = type;
        this.numbers = numbers;
        this.bet = bet;
        this.systemNumber = systemNumber;
        this.winnings = winnings;
    }
}
