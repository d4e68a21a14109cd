/*
 * Main launcher screen that mirrors the update controller's state on its play, settings and info
 * views. When the view state is restored it registers with UpdateHandler, wires its buttons and
 * draws the current state at once. Later state changes can arrive on any thread and are posted to
 * the UI thread, and the listener is removed again when the view is destroyed. updateState hands
 * each state to a helper, and every helper looks its views up through getView(), so the view must
 * exist when they run.
 */
package online.brinedor.game;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Objects;

public class MainScreenFragment extends Fragment implements UpdateHandler.Listener {
    /**
     * Attached to the play button in onViewStateRestored, so it has to be assigned before then; a
     * later assignment does not reach a button that already exists.
     */
    public View.OnClickListener playButtonListener;

    public MainScreenFragment() {
    }

    @Override
    public void onStateChange(UpdateState state) {
        // Callbacks can arrive after the fragment is detached; with no activity there is no UI
        // thread to post to, so the state is dropped and read again from getCurrentState on the
        // next view restore.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view may be gone by the time this runs.
                if (getView() != null) updateState(state);
            }
        });
    }

    // Обновление состояния кнопки
    public void updateState(UpdateState state) {
        View view =  getView();
        Button playButton = view.findViewById(R.id.playButton);
        TextView infoView = view.findViewById(R.id.updateText);

        Button settingsButton = getView().findViewById(R.id.settingsButton);
        // Settings can be used only when everything is up to date; every other state, an install
        // in progress included, disables the button.
        settingsButton.setEnabled(state == UpdateState.NoUpdates);

        UpdateHandler handler = UpdateHandler.get();

        // Example: PendingDataUpdate reads the sizes stored earlier by onUpdateInfoChange, and
        // needUpdate then decides whether the install button is enabled.
        switch (state)
        {
            case None:
            case CheckApkUpdates:
            case CheckDataUpdates:
                playButton.setEnabled(false);
                playButton.setText("Проверка обновлений...");
                break;

            case NoUpdates:
                onGameReady();
                break;

            case PendingApkUpdate:
                infoView.setText("Установите обновление из Google Play");
                playButton.setText("Установить обновление");
                playButton.setEnabled(true);
                break;

            case PendingDataUpdate:
                float needDownload = handler.getNeedDownload();
                float needSpace = handler.getNeedSpace();
                needUpdate(needDownload, needSpace);
                break;

            // RequestSync changes nothing here, so the views keep whatever the previous state
            // drew.
            case RequestSync:
                break;

            // Only the label changes; the enabled flag stays as the previous state left it.
            case InstallDataUpdate:
                downloadStarted();
                break;

            case UpdateCancelled:
                updateCancelled();
                break;

            case CheckUpdateError:
                infoView.setText("Ошибка получения данных об обновлениях");
                playButton.setText("Повторить запрос");
                playButton.setEnabled(true);
                break;

        };
    }

    @Override
    public void onProgressChange(long progressValue, long progressMaxValue, float downloadSpeed) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup main, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_screen, main, false);
    }

    /**
     * Puts the screen into its checking look without asking UpdateHandler; the next state change
     * overwrites it.
     */
    public void checkUpdates() {
        View view = getView();
        Button playButton = view.findViewById(R.id.playButton);
        TextView infoView = view.findViewById(R.id.updateText);
        infoView.setText("");
        playButton.setText("Проверка обновлений...");
        playButton.setEnabled(false);
    }

    public void updateCancelled() {
        View view =  getView();
        Button playButton = view.findViewById(R.id.playButton);
        TextView infoView = view.findViewById(R.id.updateText);
        infoView.setText("Обновление было прервано");
        playButton.setText("Установить обновление");
        playButton.setEnabled(true);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Pairs with the removal in onDestroyView; the state read at the end covers any change
        // made while the fragment was not listening.
        UpdateHandler.get().addListener(this);
        // The cast assumes the host is a LauncherActivity; the settings click handler calls into
        // it.
        LauncherActivity activity = (LauncherActivity)getActivity();
        UpdateHandler handler = UpdateHandler.get();

        Button settingsButton = getView().findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(view -> activity.openSettings());

        Button siteButton = getView().findViewById(R.id.siteButton);
        siteButton.setOnClickListener(view -> {;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game-site.example")));
        });

        Button playButton = getView().findViewById(R.id.playButton);
        playButton.setOnClickListener(playButtonListener);

        UpdateState state = handler.getCurrentState();
        updateState(state);
    }

    @Override
    public void onDestroyView() {
        UpdateHandler.get().removeListener(this);
        super.onDestroyView();

    }

    // Обновление с указанием потребной памяти
    public void needUpdate(float needDownload, float needSpace) {
        View view =  getView();
        // Free space of the app's external files directory in megabytes, bytes / 1024 / 1024; for
        // example 524288000 bytes gives 500.0. requireNonNull throws if that directory is
        // unavailable.
        float freeSpace = Objects.requireNonNull(getActivity().getExternalFilesDir(null)).getFreeSpace() / 1024.0f / 1024.0f;
        Button playButton = view.findViewById(R.id.playButton);
        TextView infoView = view.findViewById(R.id.updateText);
        // Sizes arrive in megabytes; below 1 they are shown in kilobytes, so 0.25 becomes 256.0 KB
        // while 3.5 stays 3.5 MB.
        String downloadLen = needDownload < 1. ? String.format("Найдено обновление %.1f Кб.", needDownload * 1024.) : String.format("Найдено обновление %.1f Мб.", needDownload);
        infoView.setText(String.format("%s\nНеобходимо свободного места: %.1f Мб.\nНа устройстве доступно: %.1f Мб", downloadLen, needSpace, freeSpace));
        // Only the required space is compared, not the download size; when it does not fit, the
        // button keeps its previous enabled state, which after the checking states is disabled.
        if (needSpace > freeSpace) {
            playButton.setText("Недостаточно места");
        } else {
            playButton.setText("Установить обновление");
            playButton.setEnabled(true);
        }
    }

    // Начало скачивания
    public void downloadStarted() {
        View view =  getView();
        Button playButton = view.findViewById(R.id.playButton);
        playButton.setText("Скачивание файлов...");
    }

    /**
     * Enables settings as well, matching the NoUpdates rule in updateState.
     */
    public void onGameReady() {
        View view =  getView();
        Button playButton = view.findViewById(R.id.playButton);
        Button settingsButton = view.findViewById(R.id.settingsButton);
        playButton.setText("Играть");
        playButton.setEnabled(true);
        settingsButton.setEnabled(true);
    }
}
