package com.pririrex.libs.commons.activities;

import android.support.v7.app.AppCompatActivity;

/** Base activity. */
public class BaseActivity extends AppCompatActivity {
}//class BaseActivity
