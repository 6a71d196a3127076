/*
 * Exercises the loyalty API from PxApiManager against the loyalty stub server, with the same calls
 * the screens make. The setUp method resets the card account and the API before each test, so no
 * signed-in state or token carries over. signIn and recharge wrap the API calls with fixed login
 * and billing data. The tests cover balances after sign-in, a recharge and its history entry, the
 * exceptions for a wrong password and a declined card, and renewal of an expired access token.
 */
package com.jalvivio.client.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.bravara.AppDriver;
import com.bravara.model.CardAccountManager;
import com.bravara.model.PxApiManager;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Transaction;
import com.jalvivio.client.android.api.TransactionHistory;
import com.jalvivio.client.android.api.exception.PxCreditCardDeclinedException;
import com.jalvivio.client.android.api.exception.PxException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import stubs.LoyaltyServer;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class JalvivioAPIImplTest {

    private Context ctx;
    private JalvivioAPI api;

    @Before
    public void setUp() throws Exception {
        // The AppDriver's application serves as the Context for every API call.
        ctx = new AppDriver().app;
        CardAccountManager.getInstance().newInstance();
        PxApiManager.getInstance().resetApi();
        // The API is fetched after the reset, so each test works on the API object the reset
        // produced.
        api = PxApiManager.getInstance().getApi();
    }

    /** Signs in as the login screen does: card template "1", the e-mail as username, the password. */
    private AccountInformation signIn(String username, String password) throws Exception {
        GuestAuthenticationFields fields = new GuestAuthenticationFields();
        fields.setUsername(username);
        fields.setPassword(password);
        // The card template is PxApiManager's cardCode, as the login screen uses it.
        return api.signIn(ctx, PxApiManager.getInstance().cardCode, fields);
    }

    private void recharge(String amount, String cardNumber) throws Exception {
        // Only the amount and the card number vary; the holder, the expiry 12/2030, the code and
        // the address are fixed.
        api.recharge(ctx, amount, false, false, "VISA", "Ann Lee", cardNumber, "12", "2030", "123", null, null,
                "12 Main St", "Springfield", "IL", "62701", "US");
    }

    @Test
    public void signInWithTheLoginFieldsGivesTheAccountAndItsBalances() throws Exception {
        assertTrue(api instanceof JalvivioAPIImpl);

        AccountInformation info = signIn("ann@example.com", "frozen1");

        assertEquals("6001000000000011", info.getPrimaryCard().getPrintedCardNumber());
        // BigDecimal.equals also compares scale, so the expected balance is written as "12.50".
        assertEquals(new BigDecimal("12.50"), info.getStoredValueBalance().getBalance());
        assertEquals(Integer.valueOf(2), info.getTierCode());
        BigDecimal ounces = null;
        for (Balance b : info.getPointBalances()) {
            // Keeps the balance of wallet code 6, the last one if several match. It stays null if
            // none matches, and the compareTo below then throws.
            if (b.getWalletCode() == 6) {
                ounces = b.getBalance();
            }
        }
        // compareTo ignores scale, so 30.5 also matches a balance of 30.50.
        assertEquals(0, new BigDecimal("30.5").compareTo(ounces));
        assertEquals(6, info.getRewardBalances().size());
        assertEquals("6001000000000011", api.getCardNumber());
    }

    @Test
    public void rechargeRaisesTheStoredValueAndShowsInTheHistory() throws Exception {
        signIn("ann@example.com", "frozen1");

        recharge("25.00", "4111111111111111");

        // 12.50 plus 25.00 gives 37.50, both on the server and in the account the API reads back.
        assertEquals(new BigDecimal("37.50"), StubServers.loyalty.storedValue("ann@example.com"));
        assertEquals(new BigDecimal("37.50"), api.getAccountInformation(ctx).getStoredValueBalance().getBalance());
        TransactionHistory history = api.getTransactionHistory(ctx, null);
        // The newest transaction is at index 0 and is the reload just made.
        Transaction newest = history.getTransactions().get(0);
        assertEquals("Mobile Reload", newest.getStoreName());
        assertEquals(Integer.valueOf(1), newest.getDetails().get(0).getWalletCode());
        // The accrued 25 and the 37.50 balance are compared with compareTo, so their scale does
        // not matter.
        assertEquals(0, new BigDecimal("25").compareTo(newest.getDetails().get(0).getAccrued()));
        assertEquals(0, new BigDecimal("37.50").compareTo(newest.getDetails().get(0).getBalance()));
    }

    @Test
    public void wrongPasswordAndDeclinedCardRaiseTheExceptionsTheScreensCatch() throws Exception {
        try {
            signIn("ann@example.com", "not-her-password");
            fail("signed in with a wrong password");
        } catch (PxException e) {
            // the login screen's "Invalid username or password." branch (then the web-account try)
            assertEquals(PxException.class, e.getClass());
        }
        // A failed sign-in leaves no card number on the API.
        assertEquals(null, api.getCardNumber());

        signIn("ann@example.com", "frozen1");
        try {
            recharge("25.00", LoyaltyServer.DECLINED_CARD);
            fail("a declined card was charged");
        } catch (PxCreditCardDeclinedException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(": Insufficient funds"));
        }
        // The declined charge leaves the balance at 12.50 and the account's history at two
        // transactions.
        assertEquals(new BigDecimal("12.50"), StubServers.loyalty.storedValue("ann@example.com"));
        assertEquals(2, StubServers.loyalty.transactions("ann@example.com").size());
    }

    @Test
    public void expiredAccessTokenIsRenewedWithTheStoredRefreshToken() throws Exception {
        signIn("ann@example.com", "frozen1");
        String before = ((JalvivioAPIImpl) api).getAccessToken();
        // After this, the token held by the API is no longer accepted by the stub.
        StubServers.loyalty.expireAccessTokens();
        // a new sign-in with the password would now fail: only the refresh token can renew
        StubServers.loyalty.account("ann@example.com").addProperty("password", "changed-elsewhere");
        // The new balance 3.25 shows that the account was really fetched again after the renewal.
        StubServers.loyalty.account("ann@example.com").addProperty("storedValue", "3.25");

        AccountInformation info = api.getAccountInformation(ctx);

        assertEquals(new BigDecimal("3.25"), info.getStoredValueBalance().getBalance());
        // A different token after the call shows that the API renewed it with the refresh token.
        assertNotEquals(before, ((JalvivioAPIImpl) api).getAccessToken());
    }
}
