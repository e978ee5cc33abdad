package net.syvovia.medical.wz.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.doctor.DocHomeActivity;
import net.syvovia.medical.wz.activity.user.UserHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void patientReachesTheirHomeScreen() throws Exception {
        Medical.server();
        Intent home = Medical.signIn("patient", "123456");
        assertEquals(UserHomeActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void doctorReachesTheirHomeScreen() throws Exception {
        Medical.server();
        Intent home = Medical.signIn("doctor1", "123456");
        assertEquals(DocHomeActivity.class.getName(), home.getComponent().getClassName());
    }
}
