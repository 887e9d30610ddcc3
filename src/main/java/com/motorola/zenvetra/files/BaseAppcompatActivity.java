package com.motorola.zenvetra.files;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the file-transfer screens: an AppCompat activity, so that view models and
 * LiveData can observe it as a LifecycleOwner.
 */
public class BaseAppcompatActivity extends AppCompatActivity {
}
