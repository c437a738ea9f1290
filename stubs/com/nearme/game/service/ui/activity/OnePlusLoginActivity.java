package com.nearme.game.service.ui.activity;

/** Stand-in for the game-service plugin's OnePlus login screen (outside code): signs in as LoginActivity does. */
public class OnePlusLoginActivity extends LoginActivity {
}
