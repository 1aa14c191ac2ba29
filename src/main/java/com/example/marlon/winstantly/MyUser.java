/*
 * Plain holder for one user's account fields, with credit and winnings kept as strings and userID
 * as the only int.
 */
package com.example.marlon.winstantly;

public class MyUser {
    int userID;
    String username,account_number,email,status,role,password,credit,winnings,last_activity;
    public MyUser(int userID,String username,String account_number,String email,String status,String role,String credit,String winnings,String last_activity){
        this.userID=userID;
        this.username = username;
        this.account_number=account_number;
        this.email = email;
        this.status = status;
        this.role = role;
        this.credit = credit;
        this.winnings = winnings;
        this.last_activity = last_activity;
        // password is not a constructor parameter; every instance gets this fixed text.
        this.password = "Keep Password";
    }
}
