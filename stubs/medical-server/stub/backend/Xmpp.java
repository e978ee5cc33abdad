/*
 * Stand-in for the medical app's backend (which can't be had): its XMPP side. It reaches the XMPP
 * server named by xmpp_host / xmpp_port of the class-path resource /server.properties (Debian's
 * prosody, started by tools/prosody.sh; the host is also the XMPP domain) under its own account
 * medical_backend, which it registers in-band and which that configuration makes an admin.
 * Each stored message becomes an XmppMsg JSON body (send_id, alert, type, time) sent as a chat
 * message to each recipient's account, ad5_ + the lower-cased username. As admin it sets an
 * account's password (ad-hoc command change-user-password) and ends an account's sessions.
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.commands.AdHocCommandManager;
import org.jivesoftware.smackx.commands.AdHocCommandNote;
import org.jivesoftware.smackx.commands.RemoteCommand;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import stub.backend.Model.MemberRec;
import stub.backend.Model.MsgRec;

final class Xmpp {
    static final String ACCOUNT = "medical_backend";
    private static final String PASSWORD = "medical_backend";
    private static final String ADMIN = "http://jabber.org/protocol/admin#";

    private final BackendServer server;
    private final String host;
    private final int port;
    private final Gson gson = new GsonBuilder().setDateFormat(Actions.DATE_FORMAT).create();
    /** Notices go out one after another, off the thread that stored the message. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "backend-xmpp");
            t.setDaemon(true);
            return t;
        }
    });
    private XMPPTCPConnection conn;

    Xmpp(BackendServer server) {
        this.server = server;
        Properties p = new Properties();
        try (InputStream in = Xmpp.class.getResourceAsStream("/server.properties")) {
            if (in != null) p.load(in);
        } catch (IOException e) {
            // falls back to the defaults below
        }
        host = p.getProperty("xmpp_host", "127.0.0.1").trim();
        port = Integer.parseInt(p.getProperty("xmpp_port", "5222").trim());
    }

    /** The XMPP account (local part) of an app user. */
    static String account(String username) {
        return "ad5_" + username.toLowerCase(Locale.ROOT);
    }

    /** Tells the recipients of a stored message (the receiver, or the group's other active members). */
    void messageStored(MsgRec m) {
        List<String> to = new ArrayList<>();
        if (m.group == null) {
            to.add(account(m.to.user.username));
        } else {
            for (MemberRec member : m.group.members) {
                if (member.active == 1 && member.job != m.from) to.add(account(member.job.user.username));
            }
        }
        send(to, m.group != null ? m.group.id : m.from.id,
                m.from.user.name + ": " + (m.isAttachment() ? "[文件]" : m.content), 0, m.time);
    }

    /** Sends one XmppMsg body to each account, off the caller's thread. */
    void send(final List<String> accounts, int sendId, String alert, int type, Date time) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("send_id", sendId);
        msg.put("alert", alert);
        msg.put("type", type);
        msg.put("time", time);
        final String body = gson.toJson(msg);
        sender.execute(new Runnable() {
            @Override
            public void run() {
                for (String account : accounts) {
                    try {
                        ChatManager.getInstanceFor(connection()).chatWith(JidCreate.entityBareFrom(account + "@" + host)).send(body);
                        server.log("xmpp to " + account + ": " + body);
                    } catch (Exception e) {
                        server.log("xmpp to " + account + " failed: " + e);
                    }
                }
            }
        });
    }

    /** Sets an account's password on the XMPP server; false when that fails. */
    boolean setPassword(String account, String pwd) {
        Map<String, String> answers = new LinkedHashMap<>();
        answers.put("accountjid", account + "@" + host);
        answers.put("password", pwd);
        return admin("change-user-password", answers);
    }

    /** Ends every session of an account: its clients see their connection closed. */
    boolean endSessions(String account) {
        Map<String, String> answers = new LinkedHashMap<>();
        answers.put("accountjids", account + "@" + host);
        return admin("end-user-session", answers);
    }

    void close() {
        sender.shutdownNow();
        synchronized (this) {
            if (conn != null) conn.disconnect();
            conn = null;
        }
    }

    /** Runs one admin ad-hoc command of the server with the given form answers. */
    private boolean admin(String command, Map<String, String> answers) {
        try {
            RemoteCommand cmd = AdHocCommandManager.getAddHocCommandsManager(connection())
                    .getRemoteCommand(JidCreate.from(host), ADMIN + command);
            cmd.execute();
            Form form = cmd.getForm().createAnswerForm();
            for (Map.Entry<String, String> a : answers.entrySet()) {
                if (form.getField(a.getKey()).getType() == FormField.Type.jid_multi) {
                    form.setAnswer(a.getKey(), Collections.singletonList(a.getValue()));
                } else {
                    form.setAnswer(a.getKey(), a.getValue());
                }
            }
            cmd.complete(form);
            for (AdHocCommandNote note : cmd.getNotes()) {
                if (note.getType() == AdHocCommandNote.Type.error) {
                    server.log("xmpp " + command + " failed: " + note.getValue());
                    return false;
                }
            }
            server.log("xmpp " + command + " " + answers.values().iterator().next());
            return true;
        } catch (Exception e) {
            server.log("xmpp " + command + " failed: " + e);
            return false;
        }
    }

    /** The backend's own session: registered in-band on first use, logged in again after a drop. */
    private synchronized XMPPTCPConnection connection() throws Exception {
        if (conn != null && conn.isAuthenticated()) return conn;
        if (conn != null) conn.disconnect();
        conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(host)
                .setHostAddress(InetAddress.getByName(host))
                .setPort(port)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .build());
        conn.connect();
        AccountManager accounts = AccountManager.getInstance(conn);
        accounts.sensitiveOperationOverInsecureConnection(true);
        try {
            accounts.createAccount(Localpart.from(ACCOUNT), PASSWORD);
        } catch (XMPPException.XMPPErrorException e) {
            if (e.getXMPPError().getCondition() != XMPPError.Condition.conflict) throw e;
        }
        conn.login(ACCOUNT, PASSWORD);
        return conn;
    }
}
