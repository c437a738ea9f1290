package com.nearme.game.service.ui.activity;

import android.app.Fragment;
import android.os.Bundle;

import com.nearme.game.service.ui.service.ApiPluginService;

/** Stand-in for the game-service plugin's login screen (outside code): signs a stand-in account in, answers its token. */
public class LoginActivity extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token = "token-" + System.nanoTime();
        getActivity().getSharedPreferences("account", 0).edit().putString("token", token).commit();
        ApiPluginService.answer(getActivity(), 1001, token);
    }
}
