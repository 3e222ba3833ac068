/*
 * Contract for mapping connection session ids to account names in both directions, covering guest,
 * chosen-name and password registration, lookup, sign-out and account applications.
 */
package renviLio.EIB.ServerEngine;

import renviLio.EIB.Engine.Authentication;

public interface INamingService{
	public String getAccountById(long id);
	public String registerAccount(long id);
	public String registerAccount(String account,long id);
	public String registerAccount(String account, String password,long id);
	public Long getIdByAccount(String account);
	public void signoutAccount(long id);
	public boolean applyAccount(Authentication auth);
}
