/*
 * AccountService always passes the complete account list to saveAccounts, never only the changes.
 */
package app.browser;

import java.io.IOException;
import java.util.List;

interface AccountVault {

    List<StoredAccount> loadAccounts() throws IOException;

    void saveAccounts(List<StoredAccount> accounts) throws IOException;
}
