package com.carlosefonseca.common;

import androidx.appcompat.app.AppCompatActivity;

/** The maker's base activity. */
public class CFActivity extends AppCompatActivity {
}
