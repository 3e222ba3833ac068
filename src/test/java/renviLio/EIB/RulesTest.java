/*
 * JUnit tests that need no server or network. They call StatusCodeUtil, EITPLocation,
 * SerializableCodec and NamingService directly and check what each returns for given inputs.
 */
package renviLio.EIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import renviLio.EIB.Engine.Authentication;
import renviLio.EIB.Engine.EITPLocation;
import renviLio.EIB.Engine.SerializableCodec;
import renviLio.EIB.Engine.StatusCodeUtil;
import renviLio.EIB.ServerEngine.NamingService;

/**
 * 不需要网络的规则: 状态码信息, 地址, 编码, 帐号
 */
public class RulesTest {

	@Test
	public void statusCodeMessages() {
		assertEquals("目标不可达", StatusCodeUtil.getMessage(18));
		assertEquals("找不到服务器句柄", StatusCodeUtil.getMessage(14));
		// A code with no message, here 2, gives null.
		assertNull(StatusCodeUtil.getMessage(2));
	}

	@Test
	public void locationNeedsPrefixHostAndPort() {
		EITPLocation location = new EITPLocation("EITP://127.0.0.1:9010");
		assertTrue(location.isValid());
		assertEquals("127.0.0.1", location.getInetSocketAddress().getAddress().getHostAddress());
		assertEquals(9010, location.getInetSocketAddress().getPort());
		assertFalse(new EITPLocation("127.0.0.1:9010").isValid());
		assertFalse(new EITPLocation("EITP://127.0.0.1").isValid());
	}

	@Test
	public void codecPassesStringsAndSerializesOtherObjects() throws Exception {
		SerializableCodec codec = new SerializableCodec();
		String[] strings = { "a", "b" };
		// assertSame shows that a String and a String[] come back from encode and decode as the
		// very same objects, matching the String entries in Order.SERIALIZED_CLASSES. A List, by
		// contrast, becomes a byte[] and decodes to an equal list.
		assertSame("a", codec.decode(codec.encode("a")));
		assertSame(strings, codec.decode(codec.encode(strings)));
		List<Integer> list = Arrays.asList(1, 2);
		Object encoded = codec.encode(list);
		assertTrue(encoded instanceof byte[]);
		assertEquals(list, codec.decode(encoded));
		// Bytes that are not a serialized object decode to null instead of throwing.
		assertNull(codec.decode(new byte[] { 1, 2, 3 }));
	}

	@Test
	public void namingServiceKeepsFreeNumbersFromTenThousand() {
		NamingService namingService = new NamingService();
		// registerAccount gives the requested account when it is free. An account already taken
		// (12345 again), a number under 10000 (9999) or a non-number (abc) each gets some other
		// account instead.
		assertEquals("12345", namingService.registerAccount("12345", 1));
		assertNotEquals("12345", namingService.registerAccount("12345", 2));
		assertNotEquals("9999", namingService.registerAccount("9999", 3));
		assertNotEquals("abc", namingService.registerAccount("abc", 4));
		assertEquals(Long.valueOf(1), namingService.getIdByAccount("12345"));
		// signoutAccount by id clears both the account-to-id and the id-to-account lookups.
		namingService.signoutAccount(1);
		assertNull(namingService.getIdByAccount("12345"));
		assertNull(namingService.getAccountById(1));
		Set<String> guests = new HashSet<String>();
		// Called without a requested account, registerAccount gives each of 100 ids a different
		// account.
		for (long id = 10; id < 110; id++)
			guests.add(namingService.registerAccount(id));
		assertEquals(100, guests.size());
	}

	@Test
	public void namingServiceAppliesEachBasicAccountOnce() {
		NamingService namingService = new NamingService();
		Authentication basic = new Authentication(Authentication.AT_BASIC, new String[] { "55555", "secret" });
		// applyAccount accepts AT_BASIC credentials only, and each account only once.
		// registerAccount with a password returns null until the account has been applied for,
		// then returns the account. After sign-out, a new id can take the account.
		assertFalse(namingService.applyAccount(new Authentication(Authentication.AT_TEMP, "55555")));
		assertNull(namingService.registerAccount("55555", "secret", 1));
		assertTrue(namingService.applyAccount(basic));
		assertFalse(namingService.applyAccount(basic));
		assertEquals("55555", namingService.registerAccount("55555", "secret", 1));
		namingService.signoutAccount(1);
		assertEquals("55555", namingService.registerAccount("55555", "secret", 2));
		assertEquals(Long.valueOf(2), namingService.getIdByAccount("55555"));
	}
}
