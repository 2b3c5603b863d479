package com.zentenia.app_photoeditor;

import android.app.Activity;

/**
 * Another screen of the photo editor, which this screen only opens.
 */
public class ChooseProcessingActivity extends Activity
{
}
