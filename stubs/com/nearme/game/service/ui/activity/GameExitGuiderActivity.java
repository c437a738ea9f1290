package com.nearme.game.service.ui.activity;

import android.app.Fragment;
import android.os.Bundle;

import com.nearme.game.service.ui.service.ApiPluginService;

/** Stand-in for the game-service plugin's exit guide screen (outside code): answers that the player leaves. */
public class GameExitGuiderActivity extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiPluginService.answer(getActivity(), 1001, "exit");
    }
}
