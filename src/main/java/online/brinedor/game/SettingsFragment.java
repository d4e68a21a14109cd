/*
 * Settings screen with a game check button and a back button, both of which call into the host
 * LauncherActivity. The check button is enabled only if the update state at inflation time is
 * NoUpdates; it is not updated when the state changes later.
 */
package online.brinedor.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class SettingsFragment extends Fragment {
    public SettingsFragment() {

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LauncherActivity activity = (LauncherActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        Button checkGame = view.findViewById(R.id.checkGame);
        Button cfgBack = view.findViewById(R.id.cfgBack);
        UpdateHandler handler = UpdateHandler.get();

        checkGame.setEnabled(handler.getCurrentState() == UpdateState.NoUpdates);
        checkGame.setOnClickListener(v -> activity.checkGame());
        cfgBack.setOnClickListener(v -> activity.closeSettings());
        return view;
    }
}
