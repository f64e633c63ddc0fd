/*
 * Stand-in for Google Play services (a sign-in service that can't be had here): the members that
 * GoogleLoginActivity calls, so that its code runs. Not Google's code.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {
    public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

    private AccountPicker() {
    }

    /**
     * The picker screen's intent. The picker answers with the chosen account's name under
     * "authAccount".
     */
    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        return new Intent(ACTION_CHOOSE_ACCOUNT);
    }
}
