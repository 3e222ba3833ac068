/*
 * Keeps three in-memory tables: account to session id, session id to account, and applied accounts
 * to their passwords. Each registration writes both id tables together so lookups work either way,
 * and signoutAccount removes both entries again. Password registration succeeds only for an
 * account first stored by applyAccount.
 */
package renviLio.EIB.ServerEngine;

import renviLio.EIB.Engine.Authentication;

import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NamingService implements INamingService{
	private static final Logger LOGGER = LoggerFactory.getLogger(NamingService.class);
	private Map<String, Long> account2id = new Hashtable<String,Long>();
	private Map<Long, String> id2account = new Hashtable<Long,String>();
	private Map<String, String> account2password = new Hashtable<String,String>();//已申请的帐号及其密码
	@Override
	public String getAccountById(long id) {
		return id2account.get(id);
	}

	@Override
	public String registerAccount(long id) {
		// The generated name is the current millisecond count written as digits; if it is taken,
		// the loop adds one until a free value appears, e.g. "1700" taken gives "1701".
		String account = String.valueOf(System.currentTimeMillis());
		while (account2id.containsKey(account))//同一毫秒内已分配过的帐号被占用时 取下一个数
			account = String.valueOf(Long.parseLong(account) + 1);
		account2id.put(account, id);
		id2account.put(id, account);
		LOGGER.info("注册一个帐号:"+account);
		return account;
	}

	@Override
	public String registerAccount(String account, long id) {
		 try {
	            // A name that is not a decimal int, is below 10000, or is already taken falls back
	            // to a generated name, so the returned account can differ from the one requested.
	            int value = Integer.valueOf(account);
	            if (value < 10000) {
	                return registerAccount(id);
	            } else {
	                if (account2id.containsKey(account)) {
	                    //帐号已被占用时 分配一个新的帐号
	                    return registerAccount(id);
	                } else {
	                    account2id.put(account, id);
	                    id2account.put(id, account);
	                    return account;
	                }
	            }
	        } catch (NumberFormatException e) {
	            return registerAccount(id);
	        }
	}

	@Override
	public String registerAccount(String account, String password, long id) {
		String appliedPassword = account2password.get(account);
		// A null return leaves the id tables unchanged; on success any existing id mapping for
		// this account is overwritten.
		if (appliedPassword == null || !appliedPassword.equals(password))
			return null;//帐号未申请或密码错误
		account2id.put(account, id);
		id2account.put(id, account);
		return account;
	}

	@Override
	public Long getIdByAccount(String account) {
		return account2id.get(account);
	}

	@Override
	public void signoutAccount(long id) {
		String account = getAccountById(id);
		if(account == null){
			LOGGER.debug("session[ID:"+id+"]对应的帐号不存在,表明是未认证的连接");
			return;
		}
		LOGGER.debug("帐号["+account+"]退出登录");
		account2id.remove(account);
		id2account.remove(id);
		
	}

	@Override
	public boolean applyAccount(Authentication auth) {
		if (auth.getAuthType() != Authentication.AT_BASIC)
			return false;
		String[] authInfo = (String[]) auth.getAuthInfo();
		if (account2password.containsKey(authInfo[0]))
			return false;//帐号已被申请
		account2password.put(authInfo[0], authInfo[1]);
		LOGGER.info("申请一个帐号:"+authInfo[0]);
		return true;
	}

}
