/*
 * Lets the user pick when the notes dialog appears: Always, Never or Only For Leads. A tap saves
 * the chosen text in AppPreferences and recolors the rows to mark it. It then syncs device
 * settings through CallUtils and runs the overlay permission check. onAttach stores the context
 * before onCreateView builds prefs from it.
 */
package app.dialer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.rallevo.callyzerbiz.R;

import app.adapter.NotesOptionsAdapter;
import app.call.util.AppPreferences;
import app.call.util.CallUtils;

import java.util.ArrayList;

public class NotesDialogOptionFragment extends Fragment {


    Context context;
    AppPreferences prefs;

    /**
     * Opens the system overlay permission screen for this package when the stored choice is not
     * Never and drawing over other apps is not allowed. For example, Only For Leads without that
     * permission opens the screen, while Never opens nothing.
     */
    private void checkOverlayPermission() {

        if (!prefs.getNotesDialogOption().equals("Never")) {
            if (!Settings.canDrawOverlays(context)) {
                Intent _intent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));

                startActivity(_intent);
            }
        }
    }

    private void selectOption(final ArrayList<String> optionsList, AdapterView<?> parent, View view, int position, long id) {
        // Walks the list's child views by index, which relies on each option row being a laid-out
        // child. The tapped row gets the check mark and primary color; the others get the
        // secondary text color.
        for (int i = 0; i < optionsList.size(); i++) {
            TextView tvTitle = (TextView) parent.getChildAt(i).findViewById(R.id.tv_option);
            ImageView imageView = (ImageView) parent.getChildAt(i).findViewById(R.id.iv_done);
            TextView tvSub = (TextView) parent.getChildAt(i).findViewById(R.id.tv_option_info);

            if (i == position) {
                imageView.setVisibility(View.VISIBLE);
                prefs.saveString("NOTES_DIALOG_OPTION", optionsList.get(position));
                tvTitle.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                tvSub.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));

                // Runs only for the selected row, so settings sync once per tap, after the new
                // choice is saved.
                CallUtils.syncDeviceSettings(context);
            } else {
                imageView.setVisibility(View.GONE);
                tvTitle.setTextColor(ContextCompat.getColor(context, android.R.color.secondary_text_light));
                tvSub.setTextColor(ContextCompat.getColor(context, android.R.color.secondary_text_light));
            }
        }

        // Runs after the loop, once the new choice has been saved and synced.
        checkOverlayPermission();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notes_dialog_option, container, false);
        prefs = new AppPreferences(context);

        final ArrayList<String> optionsList = new ArrayList<>();
        optionsList.add("Always");
        optionsList.add("Never");
        optionsList.add("Only For Leads");

        NotesOptionsAdapter adapter = new NotesOptionsAdapter(getActivity(), optionsList);
        ListView lvCC = (ListView) rootView.findViewById(R.id.lv_notes_dialog_options);
        lvCC.setAdapter(adapter);

        lvCC.setOnItemClickListener((parent, view, position, id) -> selectOption(optionsList, parent, view, position, id));

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so prefs there is built with this context.
        this.context = context;
    }
}
