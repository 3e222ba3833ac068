/*
 * Holds a node's credentials as a serializable pair: an integer type code, one of the AT_
 * constants, and an untyped payload whose meaning that code selects.
 */
package renviLio.EIB.Engine;

import java.io.Serializable;

/**
 * <b>节点身份认证<b><br>
 * 这里其实可以用org.json.JSONObject替换；
 * 
 */
public class Authentication implements Serializable{
	private static final long serialVersionUID = -5051261874983236550L;
	public static final int AT_NON = 0;   //无认证信息
	public static final int AT_TEMP = 1;  //临时认证凭证
	public static final int AT_BASIC = 2; //基本的认证信息
	private int authType;                //标识authInfo的类型
	/**
	 * Any object is accepted, but because the class is Serializable the payload must itself be
	 * serializable for the whole object to serialize.
	 */
	private Object authInfo;             //认证需要的信息
	public Authentication(int authType, Object authInfo) {
		this.authType = authType;
		this.authInfo = authInfo;
	}
	public int getAuthType() {
		return authType;
	}
	public void setAuthType(int authType) {
		this.authType = authType;
	}
	public Object getAuthInfo() {
		return authInfo;
	}
	public void setAuthInfo(Object authInfo) {
		this.authInfo = authInfo;
	}
	
}
