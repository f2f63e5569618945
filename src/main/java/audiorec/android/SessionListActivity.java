/*
 * Shows a plain list of the stored sessions whose couldResume() holds. Picking one opens
 * SessionActivity and passes that session's id as the "ID" extra.
 */
package audiorec.android;

import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored sessions that can go on; picking one resumes it in SessionActivity.
 */
public class SessionListActivity extends ListActivity {
    @Override
    protected void onResume() {
        super.onResume();
        setTitle("Resume session");
        // The list is rebuilt from disk on every resume, so a session changed in SessionActivity
        // shows its new state on return. Each row's text is the Session's toString().
        List<Session> sessions = new ArrayList<Session>();
        for (Session session : SessionManager.getInstance().getAllSessions().values()) {
            if (session.couldResume()) {
                sessions.add(session);
            }
        }
        setListAdapter(new ArrayAdapter<Session>(this, android.R.layout.simple_list_item_1, sessions));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Session session = (Session) l.getItemAtPosition(position);
        Intent intent = new Intent(this, SessionActivity.class);
        intent.putExtra("ID", session.getSessionId());
        startActivity(intent);
    }
}
