/*
 * Tests the doctor search screen opened from the connections menu, under Robolectric against the
 * stub BackendServer. field finds the search bar's text box, typing in it triggers a server
 * search, and results appear once the list has an adapter. One test opens a chat from a found
 * doctor, and the other checks that a search that finds nobody clears the earlier results.
 * Connections are closed after each test.
 */
package net.syvovia.medical.wz.activity.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.bean.Job;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DocSearchActivityTest {

    @After
    public void close() {
        DocConnectionActivityTest.closeConnections();
    }

    /** The first text field under the view (the search bar's). */
    static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void searchFindsADoctorAndOpensTheChat() throws Exception {
        BackendServer server = Medical.server();
        DocConnectionActivity connections = DocConnectionActivityTest.openConnections("doctor1");
        shadowOf(connections).clickMenuItem(R.id.searchDoc);
        final DocSearchActivity search = Robolectric.buildActivity(DocSearchActivity.class, Medical.next()).setup().get();
        field(search.findViewById(R.id.search_view)).setText("王");
        final RecyclerView results = search.findViewById(R.id.inGroups);
        Medical.waitFor("the results", () -> results.getAdapter() != null);
        // Searching 王 finds one doctor, and clicking the row opens Doc2DocChatActivity with
        // doctor3's job in doc2UserJobReceived.
        assertEquals(1, results.getAdapter().getItemCount());
        View row = Medical.row(results, 0);
        assertEquals("王医生", Medical.text(row, R.id.tv_name));
        row.performClick();
        Intent chat = Medical.next();
        assertEquals(Doc2DocChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(server.jobId("doctor3"), ((Job) chat.getSerializableExtra("doc2UserJobReceived")).getId());
    }

    /** A refined search that finds nobody empties the list instead of keeping the earlier doctors. */
    @Test
    public void searchThatFindsNobodyEmptiesTheList() throws Exception {
        Medical.server();
        DocConnectionActivity connections = DocConnectionActivityTest.openConnections("doctor1");
        shadowOf(connections).clickMenuItem(R.id.searchDoc);
        final DocSearchActivity search = Robolectric.buildActivity(DocSearchActivity.class, Medical.next()).setup().get();
        EditText text = field(search.findViewById(R.id.search_view));
        text.setText("王");
        final RecyclerView results = search.findViewById(R.id.inGroups);
        Medical.waitFor("the results", () -> results.getAdapter() != null);
        // The narrower text finds nobody; once the load view hides, the list must have no adapter
        // rather than keep the earlier row.
        text.setText("王五");
        Medical.waitFor("the answer", () -> search.findViewById(R.id.ll_load).getVisibility() != View.VISIBLE);
        assertNull(results.getAdapter());
    }
}
