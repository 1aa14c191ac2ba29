/*
 * Holds one game entry (type, amount and number as strings); it can be serialized or copied with
 * clone.
 */
package com.example.marlon.winstantly;

import java.io.Serializable;

public class SingleCode implements Serializable, Cloneable {
    String gameType;
    String amount;
    String number;


    public SingleCode(String gameType, String amount, String number){
        this.gameType = gameType;
        this.amount = amount;
        this.number = number;
    }

    /**
     * Shallow copy through Object.clone; because the three fields are immutable Strings, the copy
     * and original may safely share them.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
