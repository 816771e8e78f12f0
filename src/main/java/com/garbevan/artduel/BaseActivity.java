package com.garbevan.artduel;

import androidx.activity.ComponentActivity;

// superclass of every screen: a ComponentActivity for getOnBackPressedDispatcher()
public class BaseActivity extends ComponentActivity {
}
