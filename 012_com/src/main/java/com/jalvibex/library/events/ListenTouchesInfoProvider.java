package com.jalvibex.library.events;

import android.app.Activity;
import android.view.View;

public interface ListenTouchesInfoProvider {
    View getListenTouchesDialogView(Activity activity);
}
