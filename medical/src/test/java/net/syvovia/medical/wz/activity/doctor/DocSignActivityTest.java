/*
 * Tests signing a patient from the home screen's 签约 cell, using the form the server sends. A name
 * that does not match the phone number is refused with an alert that keeps the screen open. After
 * correcting the name and choosing a service package in the picker, the submit succeeds and
 * closing the success dialog finishes the screen.
 */
package net.syvovia.medical.wz.activity.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.common.overide.PickerScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DocSignActivityTest {

    /** The server's form; a wrong name is refused with an alert, the corrected form signs the patient. */
    @Test
    public void signsAPatient() throws Exception {
        Medical.server();
        Intent intent = Screens.fromHome("doctor1", "签约");
        // The intent from the home cell carries DocSign as its actionName.
        assertEquals("DocSign", intent.getSerializableExtra("actionName"));
        final DocSignActivity sign = Screens.open(DocSignActivity.class, intent);
        // Waits for the last form cell so that every cell exists before the fields are filled.
        Screens.waitForText(sign, "患者身份证号");
        RecyclerView cells = sign.findViewById(R.id.rc_3rd);
        Screens.field(Screens.row(cells, "患者手机号")).setText("13900000001");
        Screens.field(Screens.row(cells, "患者姓名")).setText("王患者");
        Screens.field(Screens.row(cells, "患者身份证号")).setText("110101199003071234");

        Screens.click(sign, "提交签约");
        Medical.waitFor("the refusal", () -> Screens.dialog().contains("患者姓名与手机号不符"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertFalse(sign.isFinishing());

        Screens.field(Screens.row(cells, "患者姓名")).setText("陈患者");
        Screens.click(sign, "基础服务包");
        ((PickerScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.picker)).setSelected(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.mBtn_Submit).performClick();
        Screens.waitForText(sign, "血压监测,血糖监测,用药指导");
        Screens.click(sign, "提交签约");
        Medical.waitFor("the signing", () -> Screens.dialog().contains("签约成功"));
        assertTrue(Screens.dialog().contains("服务包: 慢病服务包"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertTrue(sign.isFinishing());
    }
}
