/*
 * Runs under Robolectric against the stub backend to show that an expired token is renewed
 * transparently. After each expireTokens call, the first request still gets its answer. The badge
 * query leaves a new JWT stored, and the password change arrives with its form fields intact.
 */
package net.syvovia.medical.wz.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HttpJobTest {

    @Test
    public void aStaleTokenIsRenewedAndTheRequestRetriedWithItsBody() throws Exception {
        BackendServer server = Medical.server();
        Job job = (Job) Medical.signIn("doctor1", "123456").getSerializableExtra("job");
        String token = JwtUtil.getJwtToken();

        server.expireTokens();
        assertEquals(0, JsonStringUtil.mainSceneBadgeFromJsonString(HttpMainSceneBadge.query(job.getId())).getSign());
        // A different stored token shows that the renewal ran.
        assertNotEquals(token, JwtUtil.getJwtToken());

        server.expireTokens();
        assertEquals("SUCCESS", HttpJob.updatePwd(job.getId(), "123456", "abcdef"));
        // The server's stored password proves that the retried request resent its body.
        assertEquals("abcdef", server.password("doctor1"));
    }
}
