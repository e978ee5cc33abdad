/*
 * Fills in and submits the patient's sign-up form, which the screen draws as a list of cells after
 * the backend answers. The helpers open the form from the home screen's sign-up row, type an ID
 * card number into cell 2 and press the button in cell 7. They then read the dialog that shows the
 * result. One test signs successfully, and the other checks the empty and badly formatted ID card
 * cases.
 */
package net.syvovia.medical.wz.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sign-up form the backend sends for "UserSign", filled in and submitted. */
@RunWith(RobolectricTestRunner.class)
public class UserSignActivityTest {

    private static Activity form() throws Exception {
        Activity home = Robolectric.buildActivity(UserHomeActivity.class, Medical.signIn("patient", "123456")).setup().get();
        Medical.tap(home, "签约");
        Activity sign = Robolectric.buildActivity(UserSignActivity.class, Medical.next()).setup().get();
        // The form counts as loaded once all 8 cells are drawn, and the helpers rely on cells 2
        // and 7.
        Medical.waitFor("the form", () -> Medical.rows(sign, R.id.rc_3rd) == 8);
        return sign;
    }

    private static void fill(Activity sign, String idCard) {
        RecyclerView cells = sign.findViewById(R.id.rc_3rd);
        ((EditText) Medical.row(cells, 2).findViewById(R.id.NLabelTextCell_rightLable)).setText(idCard);
    }

    private static String submit(Activity sign) throws Exception {
        RecyclerView cells = sign.findViewById(R.id.rc_3rd);
        // The submit button sits in the last cell, position 7.
        Medical.row(cells, 7).findViewById(R.id.NCenterButtonCell_btnexit).performClick();
        // Both the success result and the check errors come back as a dialog, so the wait ends on
        // any dialog text.
        Medical.waitFor("the answer", () -> Medical.dialogText() != null);
        return Medical.dialogText();
    }

    @Test
    public void signWithTheFirstDoctorAndPackage() throws Exception {
        Medical.server();
        Activity sign = form();
        fill(sign, "110101199003071234");
        String answer = submit(sign);
        // Only the start is compared, and the full dialog text is passed as the failure message.
        assertTrue(answer, answer.startsWith("签约成功\n机构: 市第一人民医院\n医生: 张医生"));
    }

    @Test
    public void cellsAreCheckedBeforeAndAfterSubmitting() throws Exception {
        Medical.server();
        Activity sign = form();
        // Submitting the untouched form fails the empty-value check.
        assertEquals("值不能为空", submit(sign));
        // The first dialog is closed before the second submit waits for its own dialog.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        fill(sign, "12345");
        // A five-digit value is rejected as a badly formatted ID card number.
        assertEquals("身份证号格式不正确\n请重新填写", submit(sign));
    }
}
