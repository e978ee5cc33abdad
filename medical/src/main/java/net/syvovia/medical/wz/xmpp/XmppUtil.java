package net.syvovia.medical.wz.xmpp;

import android.util.Log;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.stringprep.XmppStringprepException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.http.HttpUtil;

/**
 * XMPP连接与账号注册
 */
public class XmppUtil {

    /**
     * A new, not yet connected connection to HttpUtil.XMPPURL:XMPPPORT (also the XMPP domain),
     * without TLS. Null when the address is not a valid domain or can't be resolved. The address
     * is resolved here rather than by Smack's DNS resolver, which takes an IP address for a name.
     */
    public static XMPPTCPConnection initialConn() {
        try {
            XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(HttpUtil.XMPPURL)
                    .setHostAddress(InetAddress.getByName(HttpUtil.XMPPURL))
                    .setPort(HttpUtil.XMPPPORT)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                    .setSendPresence(true)
                    .build();
            return new XMPPTCPConnection(config);
        } catch (XmppStringprepException | UnknownHostException e) {
            Log.v("ERROR", "XMPP地址错误: " + HttpUtil.XMPPURL);
            return null;
        }
    }

    /**
     * 在XMPP服务器上注册账号（带内注册）
     *
     * @return "SUCCESS" 注册成功，"ACCOUNTEXIST" 账号已存在，"ERROR" 其它失败
     */
    public static String register(AbstractXMPPConnection conn, String username, String pwd, Job job) {
        try {
            AccountManager accountManager = AccountManager.getInstance(conn);
            // 未加密的连接上也允许注册
            accountManager.sensitiveOperationOverInsecureConnection(true);
            // The server's form fields start blank; the job fills the name when the server asks
            // for one.
            Map<String, String> attributes = new HashMap<String, String>();
            for (String attributeName : accountManager.getAccountAttributes()) {
                attributes.put(attributeName, "");
            }
            if (attributes.containsKey("name") && job != null) {
                attributes.put("name", job.getUserName());
            }
            accountManager.createAccount(Localpart.from(username), pwd, attributes);
            return "SUCCESS";
        } catch (XMPPException.XMPPErrorException e) {
            if (e.getXMPPError().getCondition() == XMPPError.Condition.conflict) {
                return "ACCOUNTEXIST";
            }
            Log.v("ERROR", "XMPP注册失败: " + e.getMessage());
            return "ERROR";
        } catch (SmackException | InterruptedException | XmppStringprepException e) {
            Log.v("ERROR", "XMPP注册失败: " + e.getMessage());
            return "ERROR";
        }
    }
}
