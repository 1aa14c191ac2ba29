package com.example.marlon.winstantly;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsersTest extends StandInServer {

    @Test
    public void anAdminListsSearchesAndAddsUsers() throws Exception {
        newUser(0);
        Account player = newUser(12);
        logIn(admin());
        Users screen = open(Users.class);
        ListView list = screen.findViewById(R.id.lvUsers);
        assertEquals("3 user(s)", text(screen, R.id.tvUsersDescription));
        assertEquals(3, list.getCount());

        type(screen, R.id.etUsersSearch, player.accountNumber);
        click(screen, R.id.btnUsersSearch);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(player.email + " $12.00", ((TextView) row.findViewById(R.id.tvListEmailAddress)).getText() + " "
                + ((TextView) row.findViewById(R.id.tvListCredit)).getText());

        type(screen, R.id.etUsername, "Bob");
        type(screen, R.id.etEmailAddress, "bob@winstantly.com");
        ((Spinner) screen.findViewById(R.id.spRole)).setSelection(1);
        click(screen, R.id.btnAddUser);
        assertEquals("The user Bob was added with the account number A4.", text(screen, R.id.tvMessage));
        assertEquals(GameMenu.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        JSONObject bob = post("getUserList", "userID", "1", "search_value", "bob").getJSONArray("users").getJSONObject(0);
        assertEquals("A4 Admin", bob.getString("account_number") + " " + bob.getString("role"));
    }

    @Test
    public void anEmptyNameAndEmailAreRefused() throws Exception {
        logIn(admin());
        Users screen = open(Users.class);
        click(screen, R.id.btnAddUser);
        assertEquals("Username is required\nEmail is required\n", text(screen, R.id.tvMessage));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
